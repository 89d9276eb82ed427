package com.melsania.database;

import java.sql.Connection;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import oracle.jdbc.pool.OracleOCIConnectionPool;

import org.apache.log4j.Logger;

//-------------------------------------------------------------------------
/**
 * <p>This class is used to manage a cache of connection pools that
 * can be accessed via a single factory method.
 * It also provides for the dynamic setting of all initialising variables.
 * </p>
 */
public class OracleConnectionCache {

  /** Static reference to the log4j category */
  static final Logger cat = Logger.getLogger( OracleConnectionCache.class );

  /** A cache of connection pools keyed by connection details */
  private Hashtable poolCache = null;

  /**
   * Falls back to the default only for null. An empty string is passed through as it is.
   */
  static String nvl(String val, String defaultValue)
  {
    return (val == null) ? defaultValue : val;
  }
  
  /**
   * Creates an empty pool cache.
   */
  OracleConnectionCache()
  {
    poolCache = new Hashtable();
  }

  //-------------------------------------------------------------------------
  /**
   * Parse the connect string and return the URL to connect to,
   * and the user name/password/other attributes. The connection pool attributes are:
   * CONNPOOL_MIN_LIMIT     The minimum number of connections to be created initially
   * CONNPOOL_MAX_LIMIT     The maximum number of connections to be created
   * CONNPOOL_INCREMENT     The number of connections to be added when the pool grows
   * CONNPOOL_TIMEOUT       The inactive timeout value (in seconds) for a pooled connection
   *
   * <p>The OCI connect string is converted to the TNS description form
   * (host, port and SID).</p>
   * @param dbURL String e.g. jdbc:oracle:oci://dbhost.example:1521;databasename=ORCL;min=2;max=15;inc=2;timeOut=3600;user=appuser;password=changeme
   * @return ConnectInfo, or null if the driver type is unknown
   * @exception Exception
   */
  ConnectInfo parseConnectString(String dbURL) throws Exception
  {
    String url = dbURL;
    String userName = "";
    String password = "";

    // A string with no "//" gives indexOf -1, and substring then throws
    // StringIndexOutOfBoundsException.
    String driverUrl = url.substring(0,url.indexOf("//"));
    cat.debug( "DriverURL: " + driverUrl + " loading");

    if (driverUrl.equalsIgnoreCase("jdbc:oracle:oci:"))
    {
      int i = url.indexOf("//");
      int initial = i;
      String oracleURL = "@(description=(address=(host=";
      // The host runs up to the first ':' after "//", and the port runs up to the next ';'. If
      // either separator is missing, substring throws.
      int j = url.indexOf(":",i+2);
      oracleURL+=url.substring(i+2,j)+")(protocol=tcp)(port=";
      i = j + 1;
      j = url.indexOf(";",i);
      oracleURL+=url.substring(i,j)+"))(connect_data=(SID=";
      i = j + 1;
      oracleURL+=jdbcWrapper.decodeParameter(url,"databasename") + ")))";
      url = url.substring(0,initial)+oracleURL;
      userName = jdbcWrapper.decodeParameter(dbURL,"user");
      password = jdbcWrapper.decodeParameter(dbURL,"password");
      Properties pro = setParameters(jdbcWrapper.decodeParameter(dbURL,"min"),jdbcWrapper.decodeParameter(dbURL,"max"),jdbcWrapper.decodeParameter(dbURL,"inc"),jdbcWrapper.decodeParameter(dbURL,"timeOut"));
      return new ConnectInfo( url, userName, password, pro );
    } // Oracle OCI
    else
    {
      cat.error("Unknown type of driver ("+driverUrl+")");
    }
    return null;
  }
  /**
   * Holds the parsed connect details. The cache is keyed by the list of all four details from
   * hashValue, so two connect strings share a pool only when every detail is equal.
   */
  private class ConnectInfo
  {
    public String url = "";
    public String userName = "";
    public String password = "";
    public Properties pro = null;
    ConnectInfo( String inUrl, String inUserName, String inPassword, Properties pro )
    {
      this.url = inUrl;
      this.userName = inUserName;
      this.password = inPassword;
      this.pro = pro;
    }
    public boolean equals( Object rhs )
    {
      if ( !(rhs instanceof ConnectInfo) )
        return false;
      return this.url.equals( ((ConnectInfo)rhs).url ) &&
          this.userName.equals( ((ConnectInfo)rhs).userName ) &&
          this.password.equals( ((ConnectInfo)rhs).password ) &&
          this.pro.equals( ((ConnectInfo)rhs).pro );
    }
    public Object hashValue()
    {
      return java.util.Arrays.asList( this.url, this.userName, this.password, this.pro );
    }
  }

  //-------------------------------------------------------------------------
  /**
   * closePool
   *
   * @param url String
   * @exception Exception
   */
  void closePool( String url ) throws Exception
  {
    ConnectInfo connInfo = parseConnectString( url );
    if ( connInfo != null )
    {
      // Closing a pool that is not cached does nothing. Only an unrecognised connect string
      // throws.
      if ( poolCache.get( connInfo.hashValue() ) != null )
      {
        OracleOCIConnectionPool connPool = (OracleOCIConnectionPool) poolCache.get( connInfo.hashValue() );
        connPool.close();
        poolCache.remove( connInfo.hashValue() );
      }
    }
    else
    {
      throw new Exception( "closePool: Connection String not recognized" );
    }
  }

  //-------------------------------------------------------------------------
  /**
   * closeCache, close the connection pools and destroy the cache
   *
   * @exception Exception
   */
  void closeCache() throws Exception
  {
    Collection allConnPools = poolCache.values();
    Iterator it = allConnPools.iterator();
    OracleOCIConnectionPool connPool;
    while ( it.hasNext() )
    {
      connPool = (OracleOCIConnectionPool) it.next();
      // Every cached pool is closed before the map is emptied. A failing close throws and leaves
      // the cache uncleared.
      connPool.close();
    }
    poolCache.clear();
  }

  //-------------------------------------------------------------------------
  /**
   * setParameters
   *
   *
   * @param min Mininum number of connctions to create
   * @param max Maximum number of connections to create
   * @param increment Number of new connections to create when pool grows
   * @param timeOut Inactive timeout value for a pooled connection
* @exception Exception
   * @return Properties
   */
  Properties setParameters(String min, String max, String increment, String timeOut) throws Exception
  {
    Properties connectionProperties = new Properties();

    // Defaults apply only to absent values: min 10, max 50, increment 10, timeout 300 seconds.
    connectionProperties.put(OracleOCIConnectionPool.CONNPOOL_MIN_LIMIT, nvl(min,"10"));
    connectionProperties.put(OracleOCIConnectionPool.CONNPOOL_MAX_LIMIT, nvl(max,"50"));
    connectionProperties.put(OracleOCIConnectionPool.CONNPOOL_INCREMENT, nvl(increment,"10"));
    connectionProperties.put(OracleOCIConnectionPool.CONNPOOL_TIMEOUT, nvl(timeOut,"300"));
    return connectionProperties;
  }

  //-------------------------------------------------------------------------
  /**
   * getConnectionPool, get a new or existing connection pool
   *
   * @param url the connect string
   * @return the pool, or null if the connect string is not recognized
   */
  OracleOCIConnectionPool getConnectionPool(String url) throws Exception
  {
    cat.debug("getConnectionPool");
    // The string is parsed on every call, so a lookup costs the same as a create. Identical
    // strings map to the same key.
    ConnectInfo connInfo = parseConnectString(url);
    OracleOCIConnectionPool cachedConnPool = null;
    if (connInfo != null)
    {
      cachedConnPool = (OracleOCIConnectionPool) poolCache.get( connInfo.hashValue() );
      if ( cachedConnPool == null )
      {
        cat.debug( "New Connection Pool to be created " );
        OracleOCIConnectionPool newConnPool = new OracleOCIConnectionPool( connInfo.userName,
                                                                           connInfo.password,
                                                                           connInfo.url,
                                                                           connInfo.pro );
        
        // Stored under the same hashValue key that closePool uses, so closePool needs the same
        // connect string.
        poolCache.put( connInfo.hashValue(), newConnPool );
        cachedConnPool = newConnPool;
      }
    }
    else
    {
      // The connect string is not logged, as it holds the password.
      cat.error( "getConnectionPool: Connection String not recognized" );
    }
    cat.debug( "Pool Cache size " + poolCache.size() );
    return cachedConnPool;
  }

  /**
   * Returns null, after logging, when the connect string is not recognised.
   */
  Connection getCachedConnection( String url ) throws Exception
  {
    OracleOCIConnectionPool connPool = getConnectionPool( url );
    Connection returnConn = null;
    
    if ( connPool == null )
      cat.error( "getCachedConnection: Connection pool error" );
    else
    {
      cat.debug( "Getting Pooled Connection" );
      returnConn = connPool.getConnection();
    }
    return returnConn;
  }
}
