/*
 * Runs the jdbcWrapper API on a sqlserver URL, for which getJdbcWrapper must return a
 * MssqlJdbcWrapper. The tests cover pooled connections, transactions, typed and string-form
 * inserts and updates, replace, LOB reads, schema changes, metadata, dialect SQL building and
 * prepared statements. Before each test the tables are dropped and created again, with the key
 * column taken from initiateMelsaNiaKeyDefinition. After each test the wrapper disconnects and
 * drops them. Results are read back through the TestDatabases helpers. Many checks assert that
 * db.con is null, which shows that the wrapper gave its connection back after a call it opened
 * itself.
 */
package com.melsania.database;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.melsania.database.TestDatabases.*;

/**
 * MssqlJdbcWrapper through its pool managers, on the SQL Server stand-in in stubs/.
 */
class MssqlJdbcWrapperTest
{
  private static final String URL = "jdbc:sqlserver://localhost:1433;databaseName=shop;user=app;password=secret";
  private static final String ITEMS = "mssql_items";
  private static final String ITEM_ROWS = "SELECT code, name FROM mssql_items ORDER BY code";
  /**
   * The columns and the type names are paired by position with the values in insertItem. Each type
   * name says how the value at the same index is written: string, timestamp, date, clob, blob or
   * int.
   */
  private static final String[] ITEM_COLUMNS = { "code", "name", "ts", "d", "body", "data", "qty" };
  private static final String[] ITEM_TYPES = { "string", "string", "timestamp", "date", "clob", "blob", "int" };
  private static final Timestamp TS = Timestamp.valueOf("2026-03-04 05:06:07");

  private jdbcWrapper db;

  @BeforeEach
  void createTables()
  {
    db = jdbcWrapper.getJdbcWrapper(URL);
    // The drop result is not asserted, because the tables may not exist yet.
    db.alterTable("DROP TABLE IF EXISTS mssql_items, mssql_kv, mssql_schema");
    // The id column comes from initiateMelsaNiaKeyDefinition. Its generated values are the keys
    // that _executeInsert returns and that later tests compare.
    assertTrue(db.alterTable("CREATE TABLE mssql_items (id " + db.initiateMelsaNiaKeyDefinition(ITEMS, "id")
        + ", code VARCHAR(10), name VARCHAR(40), ts DATETIME, d DATE, body VARCHAR(1000), data VARBINARY(1000), qty INT)"));
    assertTrue(db.alterTable("CREATE TABLE mssql_kv (k VARCHAR(10), v VARCHAR(40), data VARBINARY(100))"));
  }

  @AfterEach
  void dropTables()
  {
    // A test can end while still connected. Disconnecting first gives that connection back before
    // the cleanup statement runs.
    db.disconnect();
    db.alterTable("DROP TABLE IF EXISTS mssql_items, mssql_kv, mssql_schema");
  }

  private int insertItem(String code, String name, java.sql.Date date) throws Exception
  {
    // Returns the generated id of the new row. The blob holds the bytes of the code and qty is
    // always 7, which insertsTypedValuesAndReturnsTheKey reads back.
    return db._executeInsert(ITEMS, ITEM_COLUMNS, new Object[] { code, name, TS, date, "clob of " + code, code.getBytes(), Integer.valueOf(7) },
        ITEM_TYPES);
  }

  @Test
  void picksTheWrapperForBothDriversAndReusesPooledConnections() throws Exception
  {
    // The older jdbc:microsoft:sqlserver prefix must also select MssqlJdbcWrapper.
    final jdbcWrapper old = jdbcWrapper.getJdbcWrapper("jdbc:microsoft:sqlserver://localhost:1433;databaseName=shop2k;user=app;password=secret");
    assertTrue(db instanceof MssqlJdbcWrapper);
    assertTrue(old instanceof MssqlJdbcWrapper);
    assertTrue(old.alterTable("CREATE TABLE old_only (a INT)"));
    assertTrue(old.deleteTable("old_only"));

    final Set<Connection> used = new HashSet<Connection>();
    for (int i = 0; i < 20; i++)
    {
      assertTrue(db.connect());
      // unwrap lets the set count physical connections, not the handles the wrapper holds.
      used.add(db.con.unwrap(Connection.class));
      db.disconnect();
      assertNull(db.con);
    }
    // The pool opens ten at start and hands the free ones out in turn: no new connection opens.
    assertEquals(10, used.size());
    // The session count, queried through the same wrapper, also stays at ten.
    assertEquals(10, ((Number) value(db, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")).intValue());
  }

  @Test
  void commitsAndRollsBackTransactions() throws Exception
  {
    // The format string puts the same letter into code and name. The expected rows show that A and
    // C were kept and B was rolled back.
    assertEquals(List.of("A:A", "C:C"), commitAndRollBack(db, "INSERT INTO mssql_items (code, name) VALUES ('%1$s', '%1$s')", ITEM_ROWS));
  }

  @Test
  void runsPlainSql() throws Exception
  {
    assertTrue(db.executeUpdate("INSERT INTO mssql_items (code, name) VALUES ('A', 'plain')"));
    // executeUpdate without an earlier connect is expected to leave no connection behind.
    assertNull(db.con);
    assertEquals(List.of("A:plain"), rows(db, ITEM_ROWS));
    assertTrue(db.alterTable("CREATE TABLE mssql_schema (a INT)"));
    assertTrue(db.deleteTable("mssql_schema"));
    // The second drop fails because the table is already gone.
    assertFalse(db.deleteTable("mssql_schema"));
    db.connect();
    // A query on a missing table yields null rather than an exception.
    assertNull(db.executeQuery("SELECT * FROM mssql_schema"));
    db.disconnect();
  }

  @Test
  void insertsTypedValuesAndReturnsTheKey() throws Exception
  {
    final int first = insertItem("A", "first", java.sql.Date.valueOf("2026-01-02"));
    final int second = insertItem("B", "second", null);
    assertTrue(first > 0);
    // Keys are consecutive, so the second insert gets first + 1.
    assertEquals(first + 1, second);
    // The null date was stored as SQL NULL.
    assertNull(value(db, "SELECT d FROM mssql_items WHERE code = 'B'"));
    assertEquals(java.sql.Date.valueOf("2026-01-02"), value(db, "SELECT d FROM mssql_items WHERE code = 'A'"));
    assertEquals(TS, value(db, "SELECT ts FROM mssql_items WHERE code = 'A'"));
    assertEquals(7, value(db, "SELECT qty FROM mssql_items WHERE code = 'A'"));

    // A type of where marks the column at that index as a condition, so code = 'A' selects the row
    // and the next two entries are written. The returned key is second + 1 rather than first, so a
    // fresh row replaced the old one.
    final int replaced = db._executeInsert(ITEMS, new String[] { "code", "code", "name" }, new Object[] { "A", "A", "replaced" },
        new String[] { "where", "string", "string" });
    assertEquals(second + 1, replaced);
    assertEquals(List.of("A:replaced", "B:second"), rows(db, ITEM_ROWS));
  }

  @Test
  void givesBackTheConnectionOfAFailedInsert() throws Exception
  {
    insertItem("A", "first", null);
    // Both failures, an unknown table and text that is not a date, must return false.
    assertFalse(db.executeInsert("mssql_missing", new String[] { "code" }, new Object[] { "A" }, new String[] { "string" }));
    assertFalse(db.executeInsert(ITEMS, new String[] { "d" }, new Object[] { "not a date" }, new String[] { "date" }));
    // After the failures the connection is given back, and the next connect still succeeds.
    assertNull(db.con);
    assertTrue(db.connect());
    db.disconnect();
    assertTrue(db.executeUpdate(ITEMS, new String[] { "name", "code" }, new Object[] { "committed", "A" }, new String[] { "string", "where" }));
    // A new wrapper for the same URL sees the update, so it was committed.
    assertEquals(List.of("A:committed"), rows(jdbcWrapper.getJdbcWrapper(URL), ITEM_ROWS));
  }

  @Test
  void updatesWithConditionsAndOperators() throws Exception
  {
    final int id = insertItem("A", "first", null);
    insertItem("B", "second", null);
    // The string column is set and the where column forms the condition, so only row A changes.
    assertTrue(db.executeUpdate(ITEMS, new String[] { "name", "code" }, new Object[] { "by where", "A" }, new String[] { "string", "where" }));
    // where-direct takes the id as text. The null value sets ts to NULL on row B, whose id is id +
    // 1.
    assertTrue(db.executeUpdate(ITEMS, new String[] { "ts", "id" }, new Object[] { null, "" + (id + 1) }, new String[] { "timestamp", "where-direct" }));
    assertNull(value(db, "SELECT ts FROM mssql_items WHERE code = 'B'"));
    // The second array gives one operator per column, with null for the column being set. The
    // condition becomes id > id, which matches only row B.
    assertTrue(db.executeUpdate(ITEMS, new String[] { "name", "id" }, new Object[] { "later", "" + id }, new String[] { "string", "where" },
        new String[] { null, ">" }));
    assertEquals(List.of("A:by where", "B:later"), rows(db, ITEM_ROWS));
    // No row has code Z, so nothing is updated and the call returns false.
    assertFalse(db.executeUpdate(ITEMS, new String[] { "name", "code" }, new Object[] { "none", "Z" }, new String[] { "string", "where" }));
  }

  @Test
  void updatesOrInserts() throws Exception
  {
    final String[] columns = { "code", "name", "code" };
    final String[] types = { "string", "string", "where" };
    assertTrue(db.executeUpdateOrInsert(ITEMS, columns, new Object[] { "N", "inserted", "N" }, types));
    // The first call inserted because no row matched. This call finds N and updates it. An
    // all-null operator array acts like passing none.
    assertTrue(db.executeUpdateOrInsert(ITEMS, columns, new Object[] { "N", "updated", "N" }, types, new String[3]));
    assertEquals(List.of("N:updated"), rows(db, ITEM_ROWS));
  }

  @Test
  void insertsAndUpdatesInTheStringForm() throws Exception
  {
    // The string form takes a column list and literal values, then a clob column and its text,
    // then a timestamp column and its value.
    db._executeInsert(ITEMS, "code, name", "'S', 'string form'", "body", "clob text", "ts", TS);
    assertEquals("clob text", value(db, "SELECT body FROM mssql_items WHERE code = 'S'"));
    final Timestamp later = Timestamp.valueOf("2026-05-06 07:08:09");
    // The arguments are: the set clause, a clob pair, a timestamp pair, the where clause and a
    // timestamp condition pair. ts = TS matches the row that was just inserted.
    assertTrue(db.executeUpdate(ITEMS, "name = 'updated'", "body", "new clob", "ts", later, "code = 'S'", "ts", TS));
    assertEquals(later, value(db, "SELECT ts FROM mssql_items WHERE code = 'S'"));
    assertEquals(List.of("S:updated"), rows(db, ITEM_ROWS));
    // Null pairs are allowed. The call returns false because no row has code Z.
    assertFalse(db.executeUpdate(ITEMS, "name = 'none'", null, null, null, null, "code = 'Z'", null, null));

    db.connect();
    // updateClob is called here on an open connection.
    assertTrue(db.updateClob(ITEMS, "body", "clob by update", "code = 'S'"));
    db.disconnect();
    assertEquals("clob by update", value(db, "SELECT body FROM mssql_items WHERE code = 'S'"));
  }

  @Test
  void replacesRowsByDeletingFirst() throws Exception
  {
    assertTrue(db.executeReplace("mssql_kv", new String[] { "k", "v" }, new Object[] { "a", "one" }));
    // Replacing under the same key a overwrites v instead of adding a second row.
    assertTrue(db.executeReplace("mssql_kv", new String[] { "k", "v" }, new Object[] { "a", "two" }));
    assertEquals(List.of("a:two"), rows(db, "SELECT k, v FROM mssql_kv"));
    // One value for two columns makes the call return false.
    assertFalse(db.executeReplace("mssql_kv", new String[] { "k", "v" }, new Object[] { "b" }));

    assertTrue(db.connect());
    // An Integer for the text column v must fail while the wrapper is connected.
    assertFalse(db.executeReplace("mssql_kv", new String[] { "k", "v" }, new Object[] { "a", Integer.valueOf(3) }));
    assertFalse(db.executeUpdate("mssql_missing", new String[] { "v", "k" }, new Object[] { "x", "a" }, new String[] { "string", "where" }));
    // After the failed calls, auto-commit is on again and row a still holds two.
    assertTrue(db.con.getAutoCommit());
    db.disconnect();
    assertEquals(List.of("a:two"), rows(db, "SELECT k, v FROM mssql_kv"));
  }

  @Test
  void readsLobs() throws Exception
  {
    insertItem("A", "lobs", null);
    db.connect();
    final ResultSet rs = db.executeQuery("SELECT body, data FROM mssql_items");
    assertTrue(rs.next());
    assertEquals("clob of A", db.getClobResult(rs, "body"));
    // The clob read as bytes equals the text encoded with the platform default charset.
    assertArrayEquals("clob of A".getBytes(), db.getClobResultAsBinary(rs, "body"));
    assertArrayEquals("A".getBytes(), db.getBlobResult(rs, "data"));
    db.disconnect();

    db.executeUpdate("UPDATE mssql_items SET data = NULL");
    // A NULL blob column reads back as null.
    assertNull(blob(db, "SELECT data FROM mssql_items", "data"));
  }

  @Test
  void changesTheSchema() throws Exception
  {
    assertTrue(db.executeUpdate("INSERT INTO mssql_items (code) VALUES ('A')"));
    assertTrue(db.executeUpdate("INSERT INTO mssql_items (code) VALUES ('A')"));
    // Two rows share code A, so the unique constraint cannot be created.
    assertFalse(db._createTableConstraint(ITEMS, "uq_code", new String[] { "code" }));
    // The condition removes the later duplicate, so the constraint can then be added.
    assertTrue(db.executeUpdate("DELETE FROM mssql_items WHERE name IS NULL AND id > 1"));
    assertTrue(db.createTableConstraint(ITEMS, "uq_code", new String[] { "code" }));
    // While the constraint exists, a duplicate code is rejected. After the constraint is dropped,
    // the same insert succeeds.
    assertFalse(db.executeUpdate("INSERT INTO mssql_items (code) VALUES ('A')"));
    assertTrue(db.dropTableConstraint(ITEMS, "uq_code"));
    assertTrue(db.executeUpdate("INSERT INTO mssql_items (code) VALUES ('A')"));

    assertTrue(db.alterTableAddColumn(ITEMS, "extra", "VARCHAR(5)"));
    assertTrue(db.alterTableModifyColumn(ITEMS, "extra", "VARCHAR(50)"));
    // The column was widened from 5 to 50 characters.
    assertEquals(50, ((Number) value(db, "SELECT CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS"
        + " WHERE TABLE_NAME = 'mssql_items' AND COLUMN_NAME = 'extra'")).intValue());
    assertTrue(db.alterTableDropColumn(ITEMS, "extra"));
    // Dropping a column that is already gone returns false.
    assertFalse(db.alterTableDropColumn(ITEMS, "extra"));

    assertTrue(db.alterTable("CREATE TABLE mssql_schema (a INT NOT NULL, b INT NOT NULL)"));
    assertTrue(db.createPrimaryKeyForTable("mssql_schema", new String[] { "a", "b" }));
    db.connect();
    ResultSet rs = db.getPrimaryKeysForTable("mssql_schema");
    // The two-column key yields two rows, one for each column.
    assertTrue(rs.next() && rs.next());
    db.disconnect();
    assertTrue(db.dropPrimaryKeyOfTable("mssql_schema"));
    db.connect();
    rs = db.getPrimaryKeysForTable("mssql_schema");
    // After the key is dropped, no rows are left.
    assertFalse(rs.next());
    db.disconnect();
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
    assertEquals("id", rs.getString("COLUMN_NAME"));
    rs = db.getColumnsOfTable(ITEMS);
    final List<String> columns = new ArrayList<String>();
    while (rs.next())
    {
      columns.add(rs.getString("COLUMN_NAME"));
    }
    // Columns are listed in the order the table was created.
    assertEquals(List.of("id", "code", "name", "ts", "d", "body", "data", "qty"), columns);
    db.disconnect();
  }

  @Test
  void buildsDialectSql() throws Exception
  {
    insertItem("A", "a", null);
    insertItem("B", "b", null);
    insertItem("C", "c", null);
    // fnName prefixes the function with the dbo schema.
    assertEquals("dbo.UPPER", db.fnName("UPPER"));
    assertNull(db.invokeFunction("UPPER('a')"));

    final StringBuffer top = new StringBuffer();
    // selectTopN writes SELECT TOP n in front of the given text and adds the ORDER BY clause. Code
    // DESC with n = 2 gives C, then B.
    db.selectTopN(top, new StringBuffer("code FROM mssql_items"), 2, "code DESC");
    assertEquals(List.of("C", "B"), rows(db, top.toString()));
    final StringBuffer distinct = new StringBuffer();
    db.selectTopN(distinct, new StringBuffer("DISTINCT qty FROM mssql_items"), 1, null);
    // With DISTINCT, TOP goes after it. Without an order, no ORDER BY is added.
    assertEquals("SELECT DISTINCT TOP 1 qty FROM mssql_items", distinct.toString());
    final StringBuffer star = new StringBuffer();
    db.selectTopN(star, new StringBuffer("*"), 1, null);
    assertEquals("SELECT TOP 1 *", star.toString());

    final StringBuffer and = new StringBuffer();
    db.bitAnd(and, "flags", "4");
    // bitAnd writes the two operands joined by &.
    assertEquals("flags & 4", and.toString());
    assertEquals("abcd", value(db, "SELECT " + db.sqlAppend("'ab'", "'cd'")));
  }

  @Test
  void preparesStatements() throws Exception
  {
    final int id = insertItem("A", "a", null);
    db.connect();
    PreparedStatement ps = db.prepareStatement("SELECT name FROM mssql_items WHERE code = ?");
    ps.setString(1, "A");
    ResultSet rs = ps.executeQuery();
    assertTrue(rs.next());
    assertEquals("a", rs.getString(1));
    ps.close();
    // Naming the key column lets getRowKey read the generated id, which is one more than the row
    // before.
    ps = db.prepareStatement("INSERT INTO mssql_items (code) VALUES ('B')", "id");
    ps.executeUpdate();
    assertEquals(id + 1, db.getRowKey(ps));
    ps.close();
    // updatableStatement gives a result set whose row can be changed with updateRow.
    ps = db.updatableStatement("SELECT id, name FROM mssql_items WHERE code = 'A'");
    rs = ps.executeQuery();
    assertTrue(rs.next());
    rs.updateString("name", "through the result set");
    rs.updateRow();
    ps.close();
    db.disconnect();
    // B shows null because only its code was inserted.
    assertEquals(List.of("A:through the result set", "B:null"), rows(db, ITEM_ROWS));
  }
}
