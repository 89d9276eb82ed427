package com.melsania.database.example;

import java.sql.ResultSet;

import com.melsania.database.jdbcWrapper;

/**
 * Creates a small table through a jdbcWrapper, inserts two rows, updates one, prints them and
 * drops the table. The JDBC URL is the only argument.
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    final jdbcWrapper db = jdbcWrapper.getJdbcWrapper(args[0]);
    if (db == null)
    {
      throw new IllegalArgumentException("Unsupported URL: " + args[0]);
    }
    db.alterTable("CREATE TABLE example_items (id INT PRIMARY KEY, name VARCHAR(40))");
    try
    {
      final String[] types = { "int", "string" };
      db.executeInsert("example_items", new String[] { "id", "name" }, new Object[] { 1, "first" }, types);
      db.executeInsert("example_items", new String[] { "id", "name" }, new Object[] { 2, "second" }, types);
      db.executeUpdate("UPDATE example_items SET name = 'second, updated' WHERE id = 2");

      db.connect();
      final ResultSet rs = db.executeQuery("SELECT id, name FROM example_items ORDER BY id");
      while (rs.next())
      {
        System.out.println(rs.getInt("id") + " " + rs.getString("name"));
      }
      rs.close();
      db.disconnect();
    }
    finally
    {
      db.deleteTable("example_items");
    }
  }
}
