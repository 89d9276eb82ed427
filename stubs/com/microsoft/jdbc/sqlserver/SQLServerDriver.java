/*
 * Stand-in for the SQL Server 2000 JDBC driver and for the SQL Server behind it, which can't be
 * had here. It works as the 2005 stand-in does, for the 2000 driver's URL prefix.
 */
package com.microsoft.jdbc.sqlserver;

public class SQLServerDriver extends com.microsoft.sqlserver.jdbc.SQLServerDriver
{
  static
  {
    register(new SQLServerDriver());
  }

  protected String getPrefix()
  {
    return "jdbc:microsoft:sqlserver:";
  }
}
