/*
 * Runs the jdbcWrapper API on the URL in TestDatabases.MYSQL, for which getJdbcWrapper must return
 * a MySQLJdbcWrapper. The size parameter in the URL sets how many connections the pool holds. The
 * tests cover pooled connections, commits and rollbacks, failures that must leave data and
 * auto-commit as they were, typed and string-form writes, REPLACE, LOBs, schema changes, metadata,
 * dialect SQL, prepared and callable statements, and isolation levels. MySQLConnectionPool is also
 * tested on its own: callers waiting, connections from elsewhere being freed, a user that can no
 * longer log in, and a server that cannot be reached. The tables are created again before each
 * test and dropped after it.
 */
package com.melsania.database;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.melsania.database.TestDatabases.*;

class MySQLJdbcWrapperTest
{
  /**
   * A pool of three for most tests. Other tests use one or two connections so that reuse and
   * waiting can be seen.
   */
  private static final String URL = TestDatabases.MYSQL + "&size=3";
  private static final String ITEMS = "mysql_items";
  private static final String[] ITEM_COLUMNS = { "code", "name", "ts", "d", "body", "data" };
  private static final String[] ITEM_TYPES = { "string", "string", "timestamp", "date", "clob", "blob" };
  private static final String ITEM_ROWS = "SELECT code, name FROM mysql_items ORDER BY code";
  private static final Timestamp TS = Timestamp.valueOf("2026-03-04 05:06:07");

  private jdbcWrapper db;

  @BeforeEach
  void createTables()
  {
    db = jdbcWrapper.getJdbcWrapper(URL);
    db.alterTable("DROP TABLE IF EXISTS mysql_items, mysql_kv, mysql_schema, mysql_pk");
    assertTrue(db.alterTable("CREATE TABLE mysql_items (id INT AUTO_INCREMENT PRIMARY KEY, code VARCHAR(10),"
        + " name VARCHAR(40), ts DATETIME, d DATE, body TEXT, data BLOB)"));
    assertTrue(db.alterTable("CREATE TABLE mysql_kv (k VARCHAR(10) PRIMARY KEY, v VARCHAR(40), data BLOB)"));
  }

  @AfterEach
  void dropTables()
  {
    db.disconnect();
    db.alterTable("DROP TABLE IF EXISTS mysql_items, mysql_kv, mysql_schema, mysql_pk");
  }

  private int insertItem(String code, String name, java.sql.Date date) throws Exception
  {
    // Returns the generated id. The date may be null, and the blob is the bytes of the code.
    return db._executeInsert(ITEMS, ITEM_COLUMNS, new Object[] { code, name, TS, date, "clob of " + code, code.getBytes() }, ITEM_TYPES);
  }

  @Test
  void picksTheWrapperAndReusesPooledConnections()
  {
    final jdbcWrapper one = jdbcWrapper.getJdbcWrapper(TestDatabases.MYSQL + "&size=1");
    assertTrue(one instanceof MySQLJdbcWrapper);
    assertTrue(one.connect());
    final Connection first = one.con;
    one.disconnect();
    assertNull(one.con);
    assertTrue(one.connect());
    // With a pool of one, the second connect must hand out the very same connection object.
    assertSame(first, one.con);
    one.disconnect();
  }

  @Test
  void commitsAndRollsBackTransactions() throws Exception
  {
    assertEquals(List.of("A:A", "C:C"), commitAndRollBack(db, "INSERT INTO mysql_items (code, name) VALUES ('%1$s', '%1$s')", ITEM_ROWS));
  }

  /**
   * A data source of connections to the test database that refuse every commit.
   */
  private static DataSource refusingCommits()
  {
    // Every call on this data source opens a new real connection to the test database and wraps it
    // in a proxy.
    return (DataSource) Proxy.newProxyInstance(DataSource.class.getClassLoader(), new Class<?>[] { DataSource.class }, (ds, getConnection, none) -> {
      final Connection real = DriverManager.getConnection(TestDatabases.MYSQL);
      return Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, (con, method, args) -> {
        // Only commit is refused. Every other call is passed on to the real connection.
        if (method.getName().equals("commit"))
        {
          throw new SQLException("commit refused");
        }
        try
        {
          return method.invoke(real, args);
        }
        catch (InvocationTargetException e)
        {
          // The reflective wrapper is unwrapped, so callers see the driver's own exception.
          throw e.getCause();
        }
      });
    });
  }

  @Test
  void failedCommitIsReported() throws Exception
  {
    final jdbcWrapper refusing = new MySQLJdbcWrapper(URL, refusingCommits());
    // A plain executeUpdate must report the refused commit as false and still give its connection
    // back.
    assertFalse(refusing.executeUpdate("INSERT INTO mysql_items (code, name) VALUES ('A', 'lost')"));
    assertNull(refusing.con);
    // With connect(false), the update itself succeeds, and both the explicit commit and
    // disconnect(true) then report false.
    assertTrue(refusing.connect(false));
    assertTrue(refusing.executeUpdate("INSERT INTO mysql_items (code, name) VALUES ('B', 'lost')"));
    assertFalse(refusing.commit());
    assertFalse(refusing.disconnect(true));
    assertNull(refusing.con);
    // Read through the normal wrapper, the table shows that neither insert was stored.
    assertEquals(List.of(), rows(db, ITEM_ROWS));
  }

  @Test
  void failedWorkChangesNothing() throws Exception
  {
    insertItem("A", "kept", null);
    // The underscore form throws instead of returning false. Row A stays as it was, so the
    // condition part on code did not take effect either.
    assertThrows(SQLException.class, () -> db._executeInsert(ITEMS, new String[] { "code", "code", "no_such_column" },
        new Object[] { "A", "A", "x" }, new String[] { "where", "string", "string" }));
    assertEquals(List.of("A:kept"), rows(db, ITEM_ROWS));

    assertFalse(db.executeReplace("no_such_table", new String[] { "k" }, new Object[] { "a" }));
    // A replace on a missing table fails and still gives the connection back.
    assertNull(db.con);

    assertTrue(db.connect());
    assertFalse(db.executeUpdate("no_such_table", new String[] { "v", "k" }, new Object[] { "x", "a" }, new String[] { "string", "where" }));
    // The failed update ran on an open connection, and auto-commit is expected to be on again
    // afterwards.
    assertTrue(db.con.getAutoCommit());
    db.disconnect();
  }

  @Test
  void runsPlainSql() throws Exception
  {
    assertTrue(db.executeUpdate("INSERT INTO mysql_items (code, name) VALUES ('A', 'plain')"));
    assertNull(db.con);
    assertEquals(List.of("A:plain"), rows(db, ITEM_ROWS));
    // A statement on a missing table returns false instead of throwing.
    assertFalse(db.executeUpdate("INSERT INTO no_such_table VALUES (1)"));

    assertTrue(db.alterTable("CREATE TABLE mysql_schema (a INT)"));
    assertTrue(db.deleteTable("mysql_schema"));
    assertFalse(db.deleteTable("mysql_schema"));
    db.connect();
    assertNull(db.executeQuery("SELECT * FROM mysql_schema"));
    db.disconnect();
  }

  @Test
  void insertsTypedValuesAndReturnsTheKey() throws Exception
  {
    final int first = insertItem("A", "first", java.sql.Date.valueOf("2026-01-02"));
    final int second = insertItem("B", "second", null);
    assertTrue(first > 0);
    assertEquals(first + 1, second);
    assertNull(value(db, "SELECT d FROM mysql_items WHERE code = 'B'"));
    // The value helper returns the DATETIME column here as a LocalDateTime, so the test compares
    // it with TS converted the same way.
    assertEquals(TS.toLocalDateTime(), value(db, "SELECT ts FROM mysql_items WHERE code = 'A'"));

    // The where entry on code replaces row A with a new row. Its key follows second.
    final int replaced = db._executeInsert(ITEMS, new String[] { "code", "code", "name" }, new Object[] { "A", "A", "replaced" },
        new String[] { "where", "string", "string" });
    assertEquals(second + 1, replaced);
    // whereDate binds a timestamp as the condition. Only row B holds TS in ts, because the
    // replaced A row set no ts. So B is removed and C is written, which leaves A and C.
    db._executeInsert(ITEMS, new String[] { "ts", "code", "name" }, new Object[] { TS, "C", "by date" },
        new String[] { "whereDate", "string", "string" });
    assertEquals(List.of("A:replaced", "C:by date"), rows(db, ITEM_ROWS));
  }

  @Test
  void updatesWithConditionsAndOperators() throws Exception
  {
    final int id = insertItem("A", "first", null);
    insertItem("B", "second", null);

    assertTrue(db.executeUpdate(ITEMS, new String[] { "name", "code" }, new Object[] { "by where", "A" }, new String[] { "string", "where" }));
    assertEquals(List.of("A:by where", "B:second"), rows(db, ITEM_ROWS));
    // where-direct takes the id as text, and only row A changes.
    assertTrue(db.executeUpdate(ITEMS, new String[] { "name", "id" }, new Object[] { "direct", "" + id }, new String[] { "string", "where-direct" }));
    assertEquals(List.of("A:direct", "B:second"), rows(db, ITEM_ROWS));
    // The operator array turns the condition into id > id, which only row B meets.
    assertTrue(db.executeUpdate(ITEMS, new String[] { "name", "id" }, new Object[] { "later", "" + id }, new String[] { "string", "where" },
        new String[] { null, ">" }));
    assertEquals(List.of("A:direct", "B:later"), rows(db, ITEM_ROWS));
    // No row has code Z, so the call returns false.
    assertFalse(db.executeUpdate(ITEMS, new String[] { "name", "code" }, new Object[] { "none", "Z" }, new String[] { "string", "where" }));
  }

  @Test
  void updatesOrInserts() throws Exception
  {
    final String[] columns = { "code", "name", "code" };
    final String[] types = { "string", "string", "where" };
    // No row has code N yet, so the first call inserts it. The second call finds it and updates
    // name.
    assertTrue(db.executeUpdateOrInsert(ITEMS, columns, new Object[] { "N", "inserted", "N" }, types));
    assertEquals(List.of("N:inserted"), rows(db, ITEM_ROWS));
    assertTrue(db.executeUpdateOrInsert(ITEMS, columns, new Object[] { "N", "updated", "N" }, types));
    assertEquals(List.of("N:updated"), rows(db, ITEM_ROWS));
  }

  @Test
  void insertsAndUpdatesInTheStringForm() throws Exception
  {
    // The string form takes a column list and literal values, followed by the clob pair and the
    // timestamp pair.
    db._executeInsert(ITEMS, "code, name", "'S', 'string form'", "body", "clob text", "ts", TS);
    assertEquals("clob text", value(db, "SELECT body FROM mysql_items WHERE code = 'S'"));

    final Timestamp later = Timestamp.valueOf("2026-05-06 07:08:09");
    // The arguments are: the set clause, the clob pair, the timestamp pair, the where clause, then
    // a timestamp condition that matches the inserted row.
    assertTrue(db.executeUpdate(ITEMS, "name = 'updated'", "body", "new clob", "ts", later, "code = 'S'", "ts", TS));
    assertEquals(List.of("S:updated"), rows(db, ITEM_ROWS));
    assertEquals(later.toLocalDateTime(), value(db, "SELECT ts FROM mysql_items WHERE code = 'S'"));
    // Null pairs are accepted. No row matches code Z, so the call returns false.
    assertFalse(db.executeUpdate(ITEMS, "name = 'none'", null, null, null, null, "code = 'Z'", null, null));

    // updateClob is called here without an earlier connect.
    assertTrue(db.updateClob(ITEMS, "body", "clob by update", "code = 'S'"));
    assertEquals("clob by update", value(db, "SELECT body FROM mysql_items WHERE code = 'S'"));
  }

  @Test
  void replacesRows() throws Exception
  {
    assertTrue(db.executeReplace("mysql_kv", new String[] { "k", "v", "data" }, new Object[] { "a", "one", new byte[] { 1 } }));
    // k is the primary key of mysql_kv, so the second call replaces the row for a, blob included.
    assertTrue(db.executeReplace("mysql_kv", new String[] { "k", "v", "data" }, new Object[] { "a", "two", new byte[] { 2 } }));
    assertEquals(List.of("a:two"), rows(db, "SELECT k, v FROM mysql_kv ORDER BY k"));
    // Two columns with one value make the call return false.
    assertFalse(db.executeReplace("mysql_kv", new String[] { "k", "v" }, new Object[] { "b" }));
  }

  @Test
  void readsLobs() throws Exception
  {
    insertItem("A", "lobs", null);
    db.connect();
    final ResultSet rs = db.executeQuery("SELECT body, data FROM mysql_items");
    assertTrue(rs.next());
    assertEquals("clob of A", db.getClobResult(rs, "body"));
    // The text column read as bytes equals the text encoded with the platform default charset.
    assertArrayEquals("clob of A".getBytes(), db.getClobResultAsBinary(rs, "body"));
    assertArrayEquals("A".getBytes(), db.getBlobResult(rs, "data"));
    db.disconnect();

    db.executeUpdate("UPDATE mysql_items SET data = NULL");
    // After the column is set to NULL, the blob helper reads null.
    assertNull(blob(db, "SELECT data FROM mysql_items", "data"));
  }

  @Test
  void changesTheSchema() throws Exception
  {
    // initiateMelsaNiaKeyDefinition gives the id column definition, and the two inserts below fill
    // it with ids 1 and 2.
    final String key = db.initiateMelsaNiaKeyDefinition("mysql_schema", "id");
    assertTrue(db.alterTable("CREATE TABLE mysql_schema (id " + key + ", a INT NOT NULL, b INT NOT NULL)"));
    assertTrue(db.executeUpdate("INSERT INTO mysql_schema (a, b) VALUES (1, 1)"));
    assertTrue(db.executeUpdate("INSERT INTO mysql_schema (a, b) VALUES (1, 1)"));
    assertEquals(2L, ((Number) value(db, "SELECT MAX(id) FROM mysql_schema")).longValue());

    // Two equal (a, b) rows block the unique constraint until the row with id 2 is deleted.
    assertFalse(db.createTableConstraint("mysql_schema", "uq_ab", new String[] { "a", "b" }));
    assertTrue(db.executeUpdate("DELETE FROM mysql_schema WHERE id = 2"));
    assertTrue(db.createTableConstraint("mysql_schema", "uq_ab", new String[] { "a", "b" }));
    // While the constraint exists, a duplicate pair is rejected. Once it is dropped, the same
    // insert goes through.
    assertFalse(db.executeUpdate("INSERT INTO mysql_schema (a, b) VALUES (1, 1)"));
    assertTrue(db.dropTableConstraint("mysql_schema", "uq_ab"));
    assertTrue(db.executeUpdate("INSERT INTO mysql_schema (a, b) VALUES (1, 1)"));

    assertTrue(db.alterTableAddColumn("mysql_schema", "c", "VARCHAR(5)"));
    assertTrue(db.alterTableModifyColumn("mysql_schema", "c", "VARCHAR(50)"));
    // DATABASE() limits the catalogue query to the current database, so tables of the same name in
    // other databases do not count.
    assertEquals(50, ((Number) value(db, "SELECT CHARACTER_MAXIMUM_LENGTH FROM information_schema.COLUMNS"
        + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'mysql_schema' AND COLUMN_NAME = 'c'")).intValue());
    assertTrue(db.alterTableDropColumn("mysql_schema", "c"));
    // Dropping a column that is already gone returns false.
    assertFalse(db.alterTableDropColumn("mysql_schema", "c"));

    assertTrue(db.alterTable("CREATE TABLE mysql_pk (a INT NOT NULL, b INT NOT NULL)"));
    assertTrue(db.createPrimaryKeyForTable("mysql_pk", new String[] { "a", "b" }));
    // A primary key over a and b shows up as two key-usage rows under the constraint name PRIMARY.
    // After dropKey, there are none.
    assertEquals(2L, ((Number) value(db, "SELECT COUNT(*) FROM information_schema.KEY_COLUMN_USAGE"
        + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'mysql_pk' AND CONSTRAINT_NAME = 'PRIMARY'")).longValue());
    assertTrue(db.dropPrimaryKeyOfTable("mysql_pk"));
    assertEquals(0L, ((Number) value(db, "SELECT COUNT(*) FROM information_schema.KEY_COLUMN_USAGE"
        + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = 'mysql_pk' AND CONSTRAINT_NAME = 'PRIMARY'")).longValue());
  }

  @Test
  void readsMetadata() throws Exception
  {
    db.connect();
    ResultSet rs = db.getTableMetaData(ITEMS);
    assertTrue(rs.next());
    assertEquals(ITEMS, rs.getString("TABLE_NAME"));
    rs = db.getPrimaryKeysForTable(ITEMS);
    assertTrue(rs.next());
    assertEquals("id", rs.getString("COLUMN_NAME"));
    rs = db.getIndicesForTable(ITEMS);
    assertTrue(rs.next());
    // The index behind the primary key is named PRIMARY.
    assertEquals("PRIMARY", rs.getString("INDEX_NAME"));
    rs = db.getColumnsOfTable(ITEMS);
    final List<String> columns = new ArrayList<String>();
    while (rs.next())
    {
      columns.add(rs.getString("COLUMN_NAME"));
    }
    // Columns are listed in the order the table was created.
    assertEquals(List.of("id", "code", "name", "ts", "d", "body", "data"), columns);
    db.disconnect();
  }

  @Test
  void buildsDialectSql() throws Exception
  {
    insertItem("A", "a", null);
    insertItem("B", "b", null);
    insertItem("C", "c", null);
    // Unlike the dbo prefix on the other dialect, fnName returns the function name unchanged here.
    assertEquals("UPPER", db.fnName("UPPER"));

    final StringBuffer top = new StringBuffer();
    // selectTopN with code DESC and n = 2 must yield C, then B.
    db.selectTopN(top, new StringBuffer("code FROM mysql_items"), 2, "code DESC");
    assertEquals(List.of("C", "B"), rows(db, top.toString()));

    final StringBuffer and = new StringBuffer("SELECT ");
    db.bitAnd(and, "12", "10");
    // 12 & 10: 1100 and 1010 in binary give 1000, which is 8.
    assertEquals(8L, ((Number) value(db, and.toString())).longValue());
    assertEquals("abcd", value(db, "SELECT " + db.sqlAppend("'ab'", "'cd'")));
  }

  @Test
  void preparesStatementsAndCalls() throws Exception
  {
    final int id = insertItem("A", "a", null);
    db.connect();
    PreparedStatement ps = db.prepareStatement("SELECT name FROM mysql_items WHERE code = ?");
    ps.setString(1, "A");
    ResultSet rs = ps.executeQuery();
    assertTrue(rs.next());
    assertEquals("a", rs.getString(1));
    ps.close();
    // A null statement text must raise SQLException.
    assertThrows(SQLException.class, () -> db._prepareStatement(null));

    // A scroll-insensitive result set allows moving to the last row with last().
    ps = db.prepareStatement("SELECT code FROM mysql_items", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    rs = ps.executeQuery();
    assertTrue(rs.last());
    ps.close();

    // The key column can be named in an array or as a single name. The two inserts return id + 1
    // and id + 2.
    ps = db.prepareStatement("INSERT INTO mysql_items (code) VALUES ('B')", new String[] { "id" });
    ps.executeUpdate();
    assertEquals(id + 1, db.getRowKey(ps));
    ps.close();
    ps = db.prepareStatement("INSERT INTO mysql_items (code) VALUES ('C')", "id");
    ps.executeUpdate();
    assertEquals(id + 2, db.getRowKey(ps));
    ps.close();

    ps = db.updatableStatement("SELECT id, name FROM mysql_items WHERE code = 'A'");
    rs = ps.executeQuery();
    assertTrue(rs.next());
    rs.updateString("name", "through the result set");
    rs.updateRow();
    ps.close();

    db.executeUpdate("DROP PROCEDURE IF EXISTS mysql_twice");
    // The procedure doubles its input, so 21 gives 42 through the registered OUT parameter.
    db.executeUpdate("CREATE PROCEDURE mysql_twice(IN x INT, OUT y INT) SET y = x * 2");
    final CallableStatement call = db.prepareCall("{call mysql_twice(?, ?)}");
    call.setInt(1, 21);
    call.registerOutParameter(2, Types.INTEGER);
    call.execute();
    assertEquals(42, call.getInt(2));
    call.close();
    db.executeUpdate("DROP PROCEDURE mysql_twice");

    // Each setter is checked by reading the level back from the same open connection.
    db.setRepetableReadTransactionIsolation();
    assertEquals(Connection.TRANSACTION_REPEATABLE_READ, db.getTransactionIsolation());
    db.serializeTransaction();
    assertEquals(Connection.TRANSACTION_SERIALIZABLE, db.getTransactionIsolation());
    db.disconnect();
    // Without a connection, prepareStatement returns null.
    assertNull(db.prepareStatement("SELECT 1"));
    // B and C show null because only their codes were inserted.
    assertEquals(List.of("A:through the result set", "B:null", "C:null"), rows(db, ITEM_ROWS));
  }

  @Test
  void poolHandsOutItsSizeAndMakesCallersWait() throws Exception
  {
    final MySQLConnectionPool pool = new MySQLConnectionPool(TestDatabases.MYSQL + "&size=2");
    final Connection a = pool.getConnection();
    final Connection b = pool.getConnection();
    // Both connections are out, so a third caller must wait.
    final CompletableFuture<Connection> waiting = TestDatabases.inBackground(() -> pool.getConnection());
    assertThrows(TimeoutException.class, () -> waiting.get(300, TimeUnit.MILLISECONDS));

    final Connection stranger = DriverManager.getConnection(TestDatabases.MYSQL);
    // Freeing a connection that came from outside the pool must not wake the waiting caller.
    pool.freeConnection(stranger);
    assertThrows(TimeoutException.class, () -> waiting.get(300, TimeUnit.MILLISECONDS));
    stranger.close();

    pool.freeConnection(b);
    // Freeing b hands that same connection to the waiting caller.
    assertSame(b, waiting.get(5, TimeUnit.SECONDS));
    pool.freeConnection(a);
    // Both connections are given back so that the pool ends with everything free.
    pool.freeConnection(b);
  }

  @Test
  void poolKeepsItsSizeWhenAConnectionCannotBeReopened() throws Exception
  {
    final String server = TestDatabases.MYSQL.substring(0, TestDatabases.MYSQL.lastIndexOf('/', TestDatabases.MYSQL.indexOf('?')) + 1);
    // The test user is created through the normal wrapper, so the pool logs in with its own
    // account.
    assertTrue(db.executeUpdate("CREATE USER IF NOT EXISTS melsania_pool IDENTIFIED BY 'pool'"));
    try
    {
      final MySQLConnectionPool pool = new MySQLConnectionPool(server + "?size=1&user=melsania_pool&password=pool");
      final Connection first = pool.getConnection();
      final ResultSet user = first.createStatement().executeQuery("SELECT CURRENT_USER()");
      assertTrue(user.next());
      assertTrue(user.getString(1).startsWith("melsania_pool@"));
      first.close();
      // The closed connection is given back, so the pool has to open a new one on the next
      // request.
      pool.freeConnection(first);
      assertTrue(db.executeUpdate("DROP USER melsania_pool"));
      // With the user dropped, no new connection can be opened and getConnection must throw.
      assertThrows(SQLException.class, () -> pool.getConnection());

      assertTrue(db.executeUpdate("CREATE USER melsania_pool IDENTIFIED BY 'pool'"));
      // Once the user exists again, the pool still has room for one connection, and a request in
      // the background gets an open connection within five seconds.
      final Connection again = TestDatabases.inBackground(() -> pool.getConnection()).get(5, TimeUnit.SECONDS);
      assertFalse(again.isClosed());
      again.close();
    }
    finally
    {
      // The user is removed even when an assertion failed.
      db.executeUpdate("DROP USER IF EXISTS melsania_pool");
    }
  }

  @Test
  void emptyPoolRefuses()
  {
    // Nothing is expected to listen on port 1. connectTimeout caps the attempt at 2000 ms, and the
    // pool must refuse with SQLException instead of waiting.
    final MySQLConnectionPool pool = new MySQLConnectionPool("jdbc:mysql://localhost:1/test?connectTimeout=2000&size=1");
    assertThrows(SQLException.class, () -> pool.getConnection());
  }
}
