package com.melsania.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.apache.log4j.Logger;

public class MySQLConnectionPool
{
  private static Logger cat = Logger.getLogger(MySQLConnectionPool.class);
  private static boolean debug = cat.isDebugEnabled();

  private Vector freeConnections = new Vector();
  private Vector inuseConnections = new Vector();

  private Semaphore free = new Semaphore(0);

  private int poolSize = 0;
  private int totalOpen = 0;

  private String DbURL = null;

  public MySQLConnectionPool(String DbURL)
  {
    // check to see if there is a size= variable set
    String val = null;
    try
    {

      String parameterName = "size";
      String url = DbURL;
      int start = url.toUpperCase().indexOf(parameterName.toUpperCase() + "=");
      // When start is -1, indexOf treats the negative start as 0. The result is unused in that
      // case. The value ends at the next ';' or '&', whichever comes first.
      int end = url.indexOf(';',start);
      int amp = url.indexOf('&',start);
      if (amp != -1 && (end == -1 || amp < end))
        end = amp;
      if (start != -1)
      {
        DbURL =  url.substring(0, start);
        if (end == -1)
        {
          val =  url.substring(start+parameterName.length()+1);
        }
        else
        {
          val = url.substring(start+parameterName.length()+1, end);
          // The parameters after size= are kept.
          DbURL = url.substring(0, start) + url.substring(end+1);
        }
      }
      // With no size= present, val is null and parseInt throws NumberFormatException, so the pool
      // size falls back to 2.
      poolSize = Integer.parseInt(val);
    }
    catch(NumberFormatException e)
    {
      cat.info("Unable to parse MySQL connection pool size '" + val + "' in URL " + DbURL + ". Defaulting to 2.");
      poolSize = 2;
    }
    finally
    {
      // The finally block stores the URL whether or not the size parsed.
      this.DbURL = DbURL; // either DbURL with size parameter stripped or as given
    }

    Connection conn;
    // Failed opens are skipped. totalOpen can therefore be below poolSize, and if it is 0,
    // getConnection refuses to hand anything out.
    for(int i = 0; i < poolSize; i++)
    {
      conn = openConnection(DbURL);
      if(conn != null)
      {
        freeConnections.add(conn);
        // One Signal per connection added to the free list. getConnection calls Wait before every
        // removal.
        free.Signal();
        totalOpen++;
      }
      else if(debug)
        cat.debug("Unable to open database connection to " + DbURL);
    }

  }

//--------------------------------------------------------------------------------------------
  /**
   * openConnection: open and return a single database connection
   *
   * @return Connection
   */
  //--------------------------------------------------------------------------------------------
  public Connection openConnection(String url)
  {
    try
    {
      // Any failure is logged and yields null rather than an exception.
      Class.forName("com.mysql.jdbc.Driver");
      return DriverManager.getConnection(url);
    }
    catch(Exception e)
    {
      cat.error("Unable to establish DB connection " + DbURL, e);
    }

    return null;

  }

    //------------------------------------------------
  // Check the connection that is passed in to make sure
  // it is connected.
  //------------------------------------------------
  private Connection checkConnection( Connection con )
    throws SQLException
  {
    Statement st = null;
    try
    {
      st = con.createStatement();
      // If the probe query fails, the connection is treated as stale and a replacement is opened.
      // The replacement is null if that open fails.
      st.executeQuery("select 1");
      return con;
    }
    catch ( SQLException sqle )
    {
      try
      {
        if(debug)
          cat.debug( "ConnectionPool connection is stale - checkConnection needs to create a new connection" );
        try { con.close(); } catch (SQLException ce) {}
        return openConnection(DbURL);
      }
      catch ( Exception e )
      {
        throw new SQLException("ConnectionPool:checkConnection()::BAD CONNECTION COULD NOT BE FIXED");
      }
    }
    finally
    {
       try
       {
         if (st !=  null)
           st.close();
       }      catch (Exception ex)
      {
        if(debug)
          cat.debug("Exception closing the statement", ex);
      }
    }
  }

//--------------------------------------------------------------------------------------------
  /**
   * getConnection: wait for a free connection and check it out of the pool
   *
   * @return Connection
   */
  //--------------------------------------------------------------------------------------------
  public Connection getConnection() throws SQLException
  {
    if (totalOpen == 0)
      throw(new SQLException("Attempting to allocate connection from empty pool - please check that the database URL is correct!"));

    if(debug)
      cat.debug("Blocking, waiting for connection to database @ " + DbURL);

    // Wait is called outside the monitor so a blocked caller does not hold the lock that
    // freeConnection needs to return a connection.
    free.Wait();
    synchronized (this)
    {
      if(debug)
        cat.debug("Checking out connection from pool of " + freeConnections.size());
      Connection conn = (Connection)freeConnections.remove(0);
      Connection pooled = conn;
      try
      {
        if (conn.isClosed())
        {
          cat.debug("Connection is closed - allocate a new one");
          conn = openConnection(DbURL);
        }
        else
        {
          conn = checkConnection(conn);
        }
        if (conn == null)
          throw new SQLException("the connection could not be opened again");

        inuseConnections.add(conn);
        return conn;
      }
      catch (SQLException e)
      {
        // The pooled connection goes back to the free list, so that the pool keeps its size.
        freeConnections.add(pooled);
        free.Signal();
        throw(new SQLException("Error checking out connection from pool: " +  e.getMessage()));
      }
    }
  }
  //--------------------------------------------------------------------------------------------
  /**
   * freeConnection: return a connection to the pool
   *
   * @param conn the connection
   */
  //--------------------------------------------------------------------------------------------
  public synchronized void freeConnection(Connection conn)
  {
    if(debug)
      cat.debug("Free Connection in use size = " + inuseConnections.size());

    // A connection that is not in the in-use list doesn't belong to this pool
    // and is not checked back in.
    if(!inuseConnections.remove(conn))
    {
      cat.error("This connection " + conn + " does not belong to this pool - not checking in");
    }
    else
    {
      freeConnections.add(conn);

      free.Signal();
      if(debug)
        cat.debug("Free pool is size = " + freeConnections.size());
    }
  }


}
