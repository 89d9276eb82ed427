/*
 * Stand-in for the OCI connection pool of Oracle's JDBC driver, which needs the Oracle client's
 * native libraries and an Oracle server; neither can be had here. It holds only what
 * OracleConnectionCache uses, and hands connections on to an H2 in-memory database in Oracle
 * mode, named by the SID of the description URL and kept open between connections. Being compiled
 * with the project, it is loaded ahead of the class of the same name in Oracle's jar.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class OracleOCIConnectionPool
{
  public static final String CONNPOOL_MIN_LIMIT = "connpool_min_limit";
  public static final String CONNPOOL_MAX_LIMIT = "connpool_max_limit";
  public static final String CONNPOOL_INCREMENT = "connpool_increment";
  public static final String CONNPOOL_TIMEOUT = "connpool_timeout";

  private final String user;
  private final String password;
  private final String h2Url;
  private final List<Connection> handedOut = new ArrayList<Connection>();

  public OracleOCIConnectionPool(String user, String password, String url, Properties poolProperties) throws SQLException
  {
    final String key = "(SID=";
    final int start = url.toUpperCase().indexOf(key);
    if (start == -1)
    {
      throw new SQLException("No SID in " + url);
    }
    this.user = user;
    this.password = password;
    this.h2Url = "jdbc:h2:mem:" + url.substring(start + key.length(), url.indexOf(')', start)) + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
  }

  public synchronized Connection getConnection() throws SQLException
  {
    final Connection con = DriverManager.getConnection(h2Url, user, password);
    handedOut.add(con);
    return con;
  }

  /**
   * Closes every connection this pool handed out.
   */
  public synchronized void close() throws SQLException
  {
    for (Connection con : handedOut)
    {
      con.close();
    }
    handedOut.clear();
  }
}
