package com.melsania.database;

/**
 * Where the tests find MariaDB: the system property test.mysql.url (set by the build), by default
 * the local server's database test as root with an empty password.
 */
public final class TestDatabases
{
  public static final String MYSQL = System.getProperty("test.mysql.url", "jdbc:mysql://localhost:3306/test?user=root&password=");

  private TestDatabases()
  {
  }
}
