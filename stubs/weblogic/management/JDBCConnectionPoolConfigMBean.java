/*
 * Stand-in for the management interface of a WebLogic JDBC connection pool's configuration,
 * which only the server ships: the Name and URL attributes that WeblogicJdbcWrapper reads.
 */
package weblogic.management;

public interface JDBCConnectionPoolConfigMBean
{
  String getName();

  String getURL();
}
