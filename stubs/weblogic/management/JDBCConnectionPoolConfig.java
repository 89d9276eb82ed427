/*
 * Stand-in for a WebLogic JDBC connection pool's configuration MBean, which only the server
 * ships. Registered in the LocalHome's MBean server under an ObjectName with the key
 * Type=JDBCConnectionPoolConfig, it gives the pool's Name and JDBC URL.
 */
package weblogic.management;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class JDBCConnectionPoolConfig implements JDBCConnectionPoolConfigMBean
{
  private final String name;
  private final String url;

  public JDBCConnectionPoolConfig(String name, String url)
  {
    this.name = name;
    this.url = url;
  }

  public String getName()
  {
    return name;
  }

  public String getURL()
  {
    return url;
  }

  /**
   * Registers this configuration in the server as the server registers its pools.
   */
  public void register(MBeanServer server) throws Exception
  {
    server.registerMBean(this, new ObjectName("weblogic:Type=JDBCConnectionPoolConfig,Name=" + name));
  }
}
