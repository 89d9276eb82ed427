/*
 * Tests the Oracle wrapper through an OCI connect string whose parameters carry the pool sizes and
 * the login. Before each test a fresh ora_items table is built, with its id column type supplied
 * by the wrapper. After each test the wrapper is disconnected and the table and its sequence are
 * dropped. The tests cover wrapper choice, pools cached per connect string, commit and rollback,
 * the dialect SQL the wrapper builds, schema changes, and reading metadata and LOBs. The
 * TestDatabases helpers open and close their own connection around each query, so the tests call
 * connect and disconnect only where they read a result set themselves.
 */
package com.melsania.database;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.melsania.database.TestDatabases.*;

/**
 * OracleJdbcWrapper through the OCI connection cache, on the pool stand-in in stubs/.
 */
class OracleJdbcWrapperTest
{
  /**
   * Pool sizing (min, max, inc, timeOut) and the login are semicolon-separated parameters. The
   * cache test derives other connect strings from this one by text replacement, so "SHOP" and the
   * user and password pair must stay literally as written.
   */
  private static final String URL = "jdbc:oracle:oci://localhost:1521;databasename=SHOP;min=1;max=4;inc=1;timeOut=60;user=app;password=secret";

  private jdbcWrapper db;

  @BeforeEach
  void createTable()
  {
    db = jdbcWrapper.getJdbcWrapper(URL);
    // The drops come first so that a table or sequence left by an aborted run cannot make the
    // CREATE fail; their results are ignored because there is normally nothing to drop.
    db.alterTable("DROP TABLE IF EXISTS ora_items");
    db.alterTable("DROP SEQUENCE IF EXISTS ora_items_SEQ");
    // The tests rely on ora_items_SEQ existing after this step and starting at 1: the inserts draw
    // their ids from ora_items_SEQ.NEXTVAL.
    assertTrue(db.alterTable("CREATE TABLE ora_items (id " + db.initiateMelsaNiaKeyDefinition("ora_items", "id")
        + " PRIMARY KEY, code VARCHAR2(10), body CLOB, data BLOB, flags INT)"));
  }

  @AfterEach
  void dropTable()
  {
    // Any connection a test left open is closed before the drops run through the wrapper.
    db.disconnect();
    db.alterTable("DROP TABLE IF EXISTS ora_items");
    db.alterTable("DROP SEQUENCE IF EXISTS ora_items_SEQ");
  }

  @Test
  void picksTheWrapperAndKeepsOnePoolPerConnectString() throws Exception
  {
    assertTrue(db instanceof OracleJdbcWrapper);
    final OracleConnectionCache cache = new OracleConnectionCache();
    // Pools are keyed by the whole connect string. The same string yields the same pool, while
    // another database name, or merely the swapped user and password, yields a different one.
    assertSame(cache.getConnectionPool(URL), cache.getConnectionPool(URL));
    assertNotSame(cache.getConnectionPool(URL), cache.getConnectionPool(URL.replace("SHOP", "OTHER")));
    assertNotSame(cache.getConnectionPool(URL), cache.getConnectionPool(URL.replace("user=app;password=secret", "user=secret;password=app")));

    // Root logger output is captured with a message-only layout so the warning text can be
    // checked.
    final StringWriter log = new StringWriter();
    final WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
    Logger.getRootLogger().addAppender(appender);
    try
    {
      // The cache does not handle a thin connect string: it returns null and logs a warning.
      assertNull(cache.getConnectionPool("jdbc:oracle:thin://localhost:1521;databasename=SHOP;user=app;password=secret"));
    }
    finally
    {
      // The appender is removed in finally so that later tests do not keep writing into this
      // writer.
      Logger.getRootLogger().removeAppender(appender);
    }
    assertTrue(log.toString().contains("not recognized"));
    // The warning must not echo the password from the connect string.
    assertFalse(log.toString().contains("secret"));
    cache.closeCache();

    final jdbcWrapper thin = jdbcWrapper.getJdbcWrapper("jdbc:oracle:thin://localhost:1521;databasename=SHOP;user=app;password=secret");
    assertTrue(thin instanceof OracleJdbcWrapper);
    // A thin string still yields the Oracle wrapper, but connecting through it fails, and connect
    // reports that as false rather than throwing.
    assertFalse(thin.connect());
  }

  @Test
  void commitsRollsBackAndRunsPlainSql() throws Exception
  {
    // Only A (kept by disconnect(true)) and C (kept by commit) survive the four inserts.
    assertEquals(List.of("A", "C"), commitAndRollBack(db, "INSERT INTO ora_items (id, code) VALUES (ora_items_SEQ.NEXTVAL, '%s')",
        "SELECT code FROM ora_items ORDER BY code"));

    // No connection is open here, yet executeUpdate runs and its change persists, as the next read
    // shows.
    assertTrue(db.executeUpdate("DELETE FROM ora_items WHERE code = 'C'"));
    assertEquals(List.of("A"), rows(db, "SELECT code FROM ora_items ORDER BY code"));
    assertTrue(db.alterTable("CREATE TABLE ora_other (a INT)"));
    // The first deleteTable drops the table and returns true; the second finds nothing to drop and
    // returns false.
    assertTrue(db.deleteTable("ora_other"));
    assertFalse(db.deleteTable("ora_other"));
  }

  @Test
  void buildsDialectSql() throws Exception
  {
    for (String code : new String[] { "A", "B", "C" })
    {
      db.executeUpdate("INSERT INTO ora_items (id, code, flags) VALUES (ora_items_SEQ.NEXTVAL, '" + code + "', 12)");
    }
    // invokeFunction evaluates the expression on the open connection and returns its value; an
    // unknown function gives null instead of an exception.
    db.connect();
    assertEquals("ab", db.invokeFunction("LOWER('AB')"));
    assertNull(db.invokeFunction("NO_SUCH_FUNCTION()"));
    db.disconnect();
    assertEquals("UPPER", db.fnName("UPPER"));

    final StringBuffer top = new StringBuffer();
    // The body is passed without SELECT, and selectTopN writes the complete limited query into
    // top; a limit of 2 with code DESC leaves C then B.
    db.selectTopN(top, new StringBuffer("code FROM ora_items"), 2, "code DESC");
    assertEquals(List.of("C", "B"), rows(db, top.toString()));

    final StringBuffer and = new StringBuffer("SELECT ");
    // flags is 12 (binary 1100) and the mask is 10 (1010), so the AND is 1000, which is 8.
    db.bitAnd(and, "flags", "10");
    and.append(" FROM ora_items WHERE code = 'A'");
    assertEquals(8L, ((Number) value(db, and.toString())).longValue());
    // sqlAppend builds the dialect's concatenation of the two expressions, and DUAL supplies the
    // single row.
    assertEquals("abcd", value(db, "SELECT " + db.sqlAppend("'ab'", "'cd'") + " FROM DUAL"));
  }

  @Test
  void changesTheSchema() throws Exception
  {
    // Nothing has drawn from the sequence since setup, so NEXTVAL gives 1.
    assertEquals(1L, ((Number) value(db, "SELECT ora_items_SEQ.NEXTVAL FROM DUAL")).longValue());
    // Dropping the primary key also removes the table's sequence. The lookup uses the upper-case
    // name because unquoted names are stored in upper case.
    assertTrue(db.dropPrimaryKeyOfTable("ora_items"));
    assertNull(value(db, "SELECT SEQUENCE_NAME FROM INFORMATION_SCHEMA.SEQUENCES WHERE SEQUENCE_NAME = 'ORA_ITEMS_SEQ'"));
    db.connect();
    assertFalse(db.getPrimaryKeysForTable("ora_items").next());
    db.disconnect();

    // From here the ids are given literally, because the sequence is gone. The unique constraint
    // rejects the second 'A'; once the constraint is dropped the insert succeeds, and a second
    // drop returns false.
    assertTrue(db.createTableConstraint("ora_items", "uq_code", new String[] { "code" }));
    assertTrue(db.executeUpdate("INSERT INTO ora_items (id, code) VALUES (1, 'A')"));
    assertFalse(db.executeUpdate("INSERT INTO ora_items (id, code) VALUES (2, 'A')"));
    assertTrue(db.dropTableConstraint("ora_items", "uq_code"));
    assertTrue(db.executeUpdate("INSERT INTO ora_items (id, code) VALUES (2, 'A')"));
    assertFalse(db.dropTableConstraint("ora_items", "uq_code"));

    // The column is added, widened from 5 to 50, checked through INFORMATION_SCHEMA, and dropped
    // again.
    assertTrue(db.alterTableAddColumn("ora_items", "extra", "VARCHAR2(5)"));
    assertTrue(db.alterTableModifyColumn("ora_items", "extra", "VARCHAR2(50)"));
    assertEquals(50, ((Number) value(db, "SELECT CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS"
        + " WHERE TABLE_NAME = 'ORA_ITEMS' AND COLUMN_NAME = 'EXTRA'")).intValue());
    assertTrue(db.alterTableDropColumn("ora_items", "extra"));
  }

  @Test
  void readsMetadataAndLobs() throws Exception
  {
    db.connect();
    // The lookup uses the stored upper-case name.
    ResultSet rs = db.getTableMetaData("ORA_ITEMS");
    assertTrue(rs.next());
    assertEquals("ORA_ITEMS", rs.getString("TABLE_NAME"));
    // Both the primary key and the index lookups name ID in their first row.
    rs = db.getPrimaryKeysForTable("ora_items");
    assertTrue(rs.next());
    assertEquals("ID", rs.getString("COLUMN_NAME"));
    rs = db.getIndicesForTable("ora_items");
    assertTrue(rs.next());
    assertEquals("ID", rs.getString("COLUMN_NAME"));
    rs = db.getColumnsOfTable("ora_items");
    final List<String> columns = new ArrayList<String>();
    while (rs.next())
    {
      columns.add(rs.getString("COLUMN_NAME"));
    }
    // Columns come back upper-case, in the order of the table definition.
    assertEquals(List.of("ID", "CODE", "BODY", "DATA", "FLAGS"), columns);
    db.disconnect();

    // The hex literal X'0102' stores the two bytes 1 and 2 in the BLOB.
    db.executeUpdate("INSERT INTO ora_items (id, code, body, data) VALUES (1, 'A', 'clob text', X'0102')");
    db.connect();
    rs = db.executeQuery("SELECT body, data FROM ora_items");
    assertTrue(rs.next());
    assertEquals("clob text", db.getClobResult(rs, "body"));
    assertArrayEquals(new byte[] { 1, 2 }, db.getBlobResult(rs, "data"));
    // For this CLOB column getClobResultAsBinary gives null.
    assertNull(db.getClobResultAsBinary(rs, "body"));
    db.disconnect();
    db.executeUpdate("UPDATE ora_items SET data = NULL");
    // A NULL BLOB reads back as null, not as an empty array.
    assertNull(blob(db, "SELECT data FROM ora_items", "data"));
    // executeReplace returns false for this table and values.
    assertFalse(db.executeReplace("ora_items", new String[] { "code" }, new Object[] { "B" }));
  }
}
