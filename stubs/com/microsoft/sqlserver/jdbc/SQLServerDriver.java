/*
 * Stand-in for the SQL Server JDBC driver (2005 and later) and for the SQL Server behind it, which
 * can't be had here. It takes only URLs of its own prefix and hands each connection on to an H2
 * in-memory database in MSSQLServer mode, named by the URL's databaseName and kept open between
 * connections. Identifiers keep their case and match without it, as under SQL Server's default
 * collation.
 */
package com.microsoft.sqlserver.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SQLServerDriver implements Driver
{
  static
  {
    register(new SQLServerDriver());
  }

  protected static void register(Driver driver)
  {
    try
    {
      DriverManager.registerDriver(driver);
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  protected String getPrefix()
  {
    return "jdbc:sqlserver:";
  }

  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(getPrefix());
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
    {
      return null;
    }
    final String key = "databasename=";
    final int start = url.toLowerCase().indexOf(key);
    if (start == -1)
    {
      throw new SQLException("No databaseName in " + url);
    }
    final int end = url.indexOf(';', start);
    final String database = url.substring(start + key.length(), end == -1 ? url.length() : end);
    return DriverManager.getConnection("jdbc:h2:mem:" + database + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1", info);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
