/*
 * Tests PSTMTHelper, which grows a query from text fragments and records a typed value with each
 * one, then binds those values in order into a PreparedStatement on the wrapper's connection.
 * Setup creates pstmt_values with one column per supported type and leaves the wrapper connected,
 * so every bind and query in a test uses that one connection. Teardown disconnects and drops the
 * table. Further tests cover updatable and scrollable binds, binding one helper twice, rejecting
 * an unknown type, clearing, the debug print, and the checks the bit, date and timestamp elements
 * make on their values.
 */
package com.melsania.database.helper.pstmt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.melsania.database.TestDatabases;
import com.melsania.database.jdbcWrapper;
import com.melsania.database.helper.pstmt.datatype.PSTMTBit;
import com.melsania.database.helper.pstmt.datatype.PSTMTDateElement;
import com.melsania.database.helper.pstmt.datatype.PSTMTTimestampElement;

class PSTMTHelperTest
{
  private jdbcWrapper db;

  @BeforeEach
  void createTable()
  {
    db = jdbcWrapper.getJdbcWrapper(TestDatabases.MYSQL);
    db.alterTable("DROP TABLE IF EXISTS pstmt_values");
    assertTrue(db.alterTable("CREATE TABLE pstmt_values (id INT AUTO_INCREMENT PRIMARY KEY, c CHAR(5), v VARCHAR(20),"
        + " lv TEXT, d DATE, ts DATETIME, b BLOB, cl TEXT, i INT, f FLOAT, bt BIT(1), l BIGINT, db DOUBLE)"));
    // The helpers bind on this open connection, and db.executeQuery below also reads through it.
    assertTrue(db.connect());
  }

  @AfterEach
  void dropTable()
  {
    db.disconnect();
    db.deleteTable("pstmt_values");
  }

  /**
   * Each addQueryParameter appends its fragment and records the value with its type constant, so
   * the n-th "?" receives the n-th value. Returns the id that the database generates for the row.
   */
  private int insertRow(String v, int i) throws Exception
  {
    final PSTMTHelper insert = new PSTMTHelper("INSERT INTO pstmt_values (c, v, lv, d, ts, b, cl, i, f, bt, l, db) VALUES (");
    insert.addQueryParameter("?", "ab", PSTMTHelper.CHAR);
    // addStringParameter adds a string value without naming a type constant.
    insert.addStringParameter(", ?", v);
    insert.addQueryParameter(", ?", "long text", PSTMTHelper.LONGVARCHAR);
    insert.addQueryParameter(", ?", Date.valueOf("2026-03-04"), PSTMTHelper.DATE);
    insert.addQueryParameter(", ?", Timestamp.valueOf("2026-03-04 05:06:07"), PSTMTHelper.TIMESTAMP);
    insert.addQueryParameter(", ?", new SerialBlob(new byte[] { 1, 2, 3 }), PSTMTHelper.BLOB);
    insert.addQueryParameter(", ?", new SerialClob("clob text".toCharArray()), PSTMTHelper.CLOB);
    insert.addQueryParameter(", ?", Integer.valueOf(i), PSTMTHelper.INT);
    insert.addQueryParameter(", ?", Float.valueOf(1.5f), PSTMTHelper.FLOAT);
    insert.addQueryParameter(", ?", Boolean.TRUE, PSTMTHelper.BIT);
    insert.addQueryParameter(", ?", Long.valueOf(1L << 40), PSTMTHelper.LONG);
    // The closing placeholder is appended as plain text, and the next call adds only its value;
    // the order stays aligned with the "?" marks.
    insert.appendQueryString(", ?)");
    insert.addQueryParameter(Double.valueOf(2.25), PSTMTHelper.DOUBLE);
    // Naming the id column asks the driver for its generated key, which getGeneratedKeys returns
    // below.
    final PreparedStatement ps = insert.bind(db, new String[] { "id" });
    assertEquals(1, ps.executeUpdate());
    final ResultSet keys = ps.getGeneratedKeys();
    assertTrue(keys.next());
    final int id = keys.getInt(1);
    PSTMTHelper.close(ps);
    return id;
  }

  @Test
  void bindsEveryTypeThroughTheWrapperAndReadsItBack() throws Exception
  {
    final int id = insertRow("text", 42);

    final PSTMTHelper select = new PSTMTHelper("SELECT * FROM pstmt_values WHERE id = ?");
    // The "?" is already in the constructor's text, so only the value is added.
    select.addQueryParameter(Integer.valueOf(id), PSTMTHelper.INT);
    final PreparedStatement ps = select.bind(db);
    final ResultSet rs = ps.executeQuery();
    assertTrue(rs.next());
    assertEquals("ab", rs.getString("c"));
    assertEquals("text", rs.getString("v"));
    assertEquals("long text", rs.getString("lv"));
    assertEquals(Date.valueOf("2026-03-04"), rs.getDate("d"));
    assertEquals(Timestamp.valueOf("2026-03-04 05:06:07"), rs.getTimestamp("ts"));
    assertArrayEquals(new byte[] { 1, 2, 3 }, rs.getBytes("b"));
    assertEquals("clob text", rs.getString("cl"));
    assertEquals(42, rs.getInt("i"));
    // 1.5 and 2.25 are exact in binary floating point, so exact equality holds after the round
    // trip.
    assertEquals(1.5f, rs.getFloat("f"));
    assertTrue(rs.getBoolean("bt"));
    // 1L << 40 is 1099511627776, beyond the int range, which is why the value goes into the BIGINT
    // column.
    assertEquals(1L << 40, rs.getLong("l"));
    assertEquals(2.25, rs.getDouble("db"));
    PSTMTHelper.close(rs);
    PSTMTHelper.close(ps);
  }

  @Test
  void bindsUpdatableAndScrollableStatements() throws Exception
  {
    final int id = insertRow("before", 1);
    insertRow("other", 2);

    final PSTMTHelper select = new PSTMTHelper("SELECT id, v FROM pstmt_values WHERE id = ?");
    select.addQueryParameter(Integer.valueOf(id), PSTMTHelper.INT);
    // With true, bind gives an updatable result set, so updateRow writes "after" into the stored
    // row.
    PreparedStatement ps = select.bind(db, true);
    ResultSet rs = ps.executeQuery();
    assertTrue(rs.next());
    rs.updateString("v", "after");
    rs.updateRow();
    PSTMTHelper.close(rs);
    PSTMTHelper.close(ps);

    final PSTMTHelper all = new PSTMTHelper("SELECT v FROM pstmt_values WHERE i > ? ORDER BY id");
    all.addQueryParameter(Integer.valueOf(0), PSTMTHelper.INT);
    // The explicit type and concurrency make the result scrollable, so last() and first() can move
    // both ways over the two rows (i is 1 and 2, both above 0).
    ps = all.bind(db, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    rs = ps.executeQuery();
    assertTrue(rs.last());
    assertEquals("other", rs.getString(1));
    assertTrue(rs.first());
    assertEquals("after", rs.getString(1));
    PSTMTHelper.close(rs);
    PSTMTHelper.close(ps);
  }

  @Test
  void longTextIsSentEachTimeItIsBound() throws Exception
  {
    final PSTMTHelper insert = new PSTMTHelper("INSERT INTO pstmt_values (lv) VALUES (?)");
    insert.addQueryParameter("long text", PSTMTHelper.LONGVARCHAR);
    for (int i = 0; i < 2; i++)
    {
      // Binding the same helper a second time must send the full text again, so that both inserted
      // rows hold it.
      final PreparedStatement ps = insert.bind(db);
      assertEquals(1, ps.executeUpdate());
      PSTMTHelper.close(ps);
    }
    final ResultSet rs = db.executeQuery("SELECT lv FROM pstmt_values");
    for (int i = 0; i < 2; i++)
    {
      assertTrue(rs.next());
      assertEquals("long text", rs.getString(1));
    }
  }

  @Test
  void unknownTypeLeavesTheQueryAndClearResetsIt() throws Exception
  {
    final PSTMTHelper helper = new PSTMTHelper("SELECT v FROM pstmt_values WHERE i = ");
    // The unknown type constant 99 throws, and the fragment "?" is not appended, as the next
    // assert shows.
    assertThrows(IllegalArgumentException.class, () -> helper.addQueryParameter("?", "x", 99));
    assertEquals("SELECT v FROM pstmt_values WHERE i = ", helper.getQuery().toString());

    helper.addQueryParameter("?", Integer.valueOf(1), PSTMTHelper.INT);
    // clear empties the query text and the recorded values, so SELECT 7 then binds with no
    // leftover parameter.
    helper.clear();
    assertEquals("", helper.getQuery().toString());
    helper.appendQueryString("SELECT 7");
    final PreparedStatement ps = helper.bind(db);
    final ResultSet rs = ps.executeQuery();
    assertTrue(rs.next());
    assertEquals(7, rs.getInt(1));
    PSTMTHelper.close(rs);
    PSTMTHelper.close(ps);

    // close accepts null for either kind of argument without throwing.
    PSTMTHelper.close((Statement) null);
    PSTMTHelper.close((ResultSet) null);
  }

  @Test
  void printLogsTheQueryWithItsValues()
  {
    // print logs through this class's logger at DEBUG. The level is raised for the test and
    // restored in finally.
    final Logger log = Logger.getLogger(PSTMTHelper.class);
    final StringWriter out = new StringWriter();
    final WriterAppender appender = new WriterAppender(new PatternLayout("%m"), out);
    final Level level = log.getLevel();
    log.addAppender(appender);
    log.setLevel(Level.DEBUG);
    try
    {
      final PSTMTHelper helper = new PSTMTHelper("a=");
      // One fragment may hold several "?" marks. print fills them in order: 5 first, then the null
      // VARCHAR value, giving "a=5 and b=null".
      helper.addQueryParameter("? and b=?", Integer.valueOf(5), PSTMTHelper.INT);
      helper.addQueryParameter(null, PSTMTHelper.VARCHAR);
      helper.print();
    }
    finally
    {
      log.removeAppender(appender);
      log.setLevel(level);
    }
    assertEquals("a=5 and b=null", out.toString());
  }

  @Test
  void elementsCheckTheirValues()
  {
    // A bit element takes only a Boolean: a String or null throws, and TRUE renders as "1".
    assertThrows(IllegalArgumentException.class, () -> new PSTMTBit().getInstance("true"));
    assertThrows(IllegalArgumentException.class, () -> new PSTMTBit().setValue(null));
    assertEquals("1", new PSTMTBit().getInstance(Boolean.TRUE).toString());

    final Calendar calendar = Calendar.getInstance();
    // 86400000 ms is one day after the epoch. A java.util.Date, a Long count of milliseconds and a
    // Calendar all become that same instant in both the date and the timestamp elements.
    calendar.setTimeInMillis(86400000L);
    final Object[] accepted = { new java.util.Date(86400000L), Long.valueOf(86400000L), calendar };
    for (Object value : accepted)
    {
      assertEquals(new Date(86400000L), new PSTMTDateElement().getInstance(value).getValue());
      assertEquals(new Timestamp(86400000L), new PSTMTTimestampElement().getInstance(value).getValue());
      // setValue on an existing element applies the same conversion and replaces the earlier
      // value.
      final PSTMTDateElement date = new PSTMTDateElement(new Date(0L));
      date.setValue(value);
      assertEquals(new Date(86400000L), date.getValue());
    }
    // A date string is not parsed; every entry point rejects it.
    assertThrows(IllegalArgumentException.class, () -> new PSTMTDateElement().setValue("1970-01-02"));
    assertThrows(IllegalArgumentException.class, () -> new PSTMTDateElement().getInstance("1970-01-02"));
    assertThrows(IllegalArgumentException.class, () -> new PSTMTTimestampElement().getInstance("1970-01-02"));
  }
}
