/*
 * Stand-in for the WebLogic server's local management home, which can't be had here. It is bound
 * in the naming context as the server binds its home, and hands out the server's MBean server
 * (getMBeanServer, called by WeblogicJdbcWrapper), where the pool configurations are registered.
 */
package weblogic.management;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

public class LocalHome
{
  private final MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();

  public MBeanServer getMBeanServer()
  {
    return mbeanServer;
  }
}
