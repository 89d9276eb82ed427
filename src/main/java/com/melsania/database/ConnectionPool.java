package com.melsania.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *   This is a pool of database connections. It tests connections taken from the pool
 *   to make sure they are still connected. If not, it creates a new connection.
 *
 */

public class ConnectionPool {

  /**
   * Compound list operations below are guarded by the pool's own monitor, not only by the
   * synchronized list wrappers.
   */
  static final Logger cat = Logger.getLogger( ConnectionPool.class );
  
  private List availableConnections = Collections.synchronizedList( new ArrayList() );

  private List usedConnections = Collections.synchronizedList( new ArrayList() );

  private int totalConnections = 0;

  private int minConnections = 0;

  private String user = null;

  private String password = null;

  private String url = null;

  private String driver = null;

  private String checkQuery = null;

  /**
   *  Creates the pool and opens the minimum number of connections.
   */
  public ConnectionPool( String url,
                         String user,
                         String password,
                         String driver,
                         int totalConnections,
                         int minConnections,
                         String checkQuery )
    throws SQLException, ClassNotFoundException
  {
    this.url = url;
    this.user = user;
    this.password = password;
    this.totalConnections = totalConnections;
    this.driver = driver;
    this.minConnections = minConnections;
    this.checkQuery = checkQuery;
    init();
  }

  //------------------------------------------------
  // Initialise the connections
  //------------------------------------------------


  protected void init()
    throws SQLException
  {
    try
    {
      // Loads the driver class so that DriverManager can find a driver for the URL.
      Class.forName(driver);

      for ( int i = 0;
           i < minConnections;
           i++ )
      {

        // If an open fails partway, the connections already opened stay in the free list and the
        // exception propagates.
        Connection con = createConnection();
        availableConnections.add(con);
      }

    }
    catch ( ClassNotFoundException cex )
    {
      // Wrapped so that callers of init only ever see SQLException.
      throw (new SQLException("ConnectionPool:init()::ClassNotFoundException--" + cex.toString()));
    }
    catch ( SQLException e )
    {
      throw (new SQLException("ConnectionPool:init()::SQLException--" + e.toString()));
    }
  }

  /**
   * Returns a connection. If there are no more connections free,
   * and we have no more total connections allowed, then wait for someone to free it.
   *
   * @return Connection
   * @exception SQLException
   */
  public synchronized Connection getConnection()
    throws SQLException
  {
    cat.debug( "ConnectionPool: getConnection" ); 
    
    Connection con = null;

    // There are three cases: reuse a free connection, open a new one while under the limit, or
    // wait for one to be freed.
    if ( availableConnections.size() > 0 )
    {
      cat.debug( "ConnectionPool: connections available" );
      con = (Connection)availableConnections.get(0);
      availableConnections.remove(0);
      // Moved to the used list before the liveness check, so the catch below can hand this same
      // connection back to the free list through freeConnection.
      usedConnections.add(con);
      try
      {
        if (con.isClosed())
        {
          con = createConnection();
        }
        else
        {
          con = checkConnection(con);
        }
        // A replacement takes the checked connection's place in the used list.
        usedConnections.set(usedConnections.size() - 1, con);
      }
      catch ( SQLException e )
      {
        freeConnection(con);
        throw ( new SQLException("ConnectionPool:getConnection()::Connection Problem -- SQLException: " + e.toString()));
      }
    }
    // allocate connections if no more free ones
    else if ( ( availableConnections.size() +
                usedConnections.size() )
             < totalConnections )
    {
      cat.debug( "ConnectionPool: allocate a new connection" );
      try
      {

        con = createConnection();
        cat.debug("Assigning connection to used pool");
        usedConnections.add(con);
        cat.debug("Assigned connection to used pool");
      }
      catch ( SQLException se )
      {
        throw new SQLException("ConnectionPool:getConnection()::Cannot create new connection -- Exception:" + se.toString());
      }
    }
    // Waiting for a free connection
    else
    {
      try
      {
        cat.debug( "\n\n\n\nConnectionPool: wait for a free connection !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n\n\n\n" );
        // wait releases the monitor until freeConnection calls notifyAll. An interrupt ends the
        // wait with an SQLException and stays set on the thread.
        wait();
      }
      catch ( InterruptedException ie )
      {
        Thread.currentThread().interrupt();
        throw new SQLException("ConnectionPool:getConnection()::Interrupted while waiting for a free connection");
      }
      // This is a reentrant call on the same monitor. All three cases are tried again, and each
      // further wait adds a stack frame.
      con = getConnection();
    }

    return con;
  }

  public synchronized void freeConnection( Connection con )
  {
    cat.debug( "ConnectionPool: freeConnection" );
    int index = usedConnections.indexOf(con);
    cat.debug( "ConnectionPool: freeConnection - index = " + index );
    // A connection that is not in the used list is ignored, and no waiter is woken.
    if ( index >= 0 )
    {
      availableConnections.add(con);
      usedConnections.remove(index);

      // Every waiter wakes. Only one can take the freed connection; the rest fall through to
      // waiting again.
      notifyAll();
    }
  }

  //-------------------------------------------
  // Internal functions
  //-------------------------------------------

  protected Connection createConnection()
    throws SQLException
  {
    cat.debug( "ConnectionPool  - create connection" );
    Connection con = null;
    try
    {
      con = DriverManager.getConnection(url, user, password);
    }
    catch ( SQLException e )
    {
      throw new SQLException("ConnectionPool:createConnection::SQLException "  + e.toString());
    }
    return con;
  }


  // Prepares the check query, if one is set. When that fails, the connection is closed and a new
  // one opened.
  protected Connection checkConnection( Connection con )
    throws SQLException
  {
    // A null or empty checkQuery skips the check, and the connection is returned as it is.
    if (isNull(checkQuery))
      return con;
    PreparedStatement st = null;
    try
    {
      // The query is only prepared, never executed. A failure to prepare counts as a dead
      // connection.
      st = con.prepareStatement(checkQuery);
    }
    catch ( SQLException sqle )
    {
      try
      {
        cat.debug( "ConnectionPool - checkConnection needs to create a connection" );
        try { con.close(); } catch ( SQLException ce ) {}
        con = createConnection();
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
         if (st != null)
           st.close();
       }
       catch (Exception ex)
       {
       }
    }
    return con;
  }


  /**
   * checkUsedConnections - looks for closed connections in the used list
   * and replaces them with new available ones.
   *  We will not allow closed connections to be re-used.
   */

  public synchronized boolean checkUsedConnections()
    throws SQLException
  {
    boolean ret = false;
    try
    {
      Connection con;
      // Closed connections are not reused. Each one is swapped for a freshly opened connection in
      // the free list, so the total count stays the same.
      for (int i = 0; i < usedConnections.size(); i++)
      {
        con = (Connection)usedConnections.get(i);
        if (con.isClosed())
        {
          con = createConnection();
          availableConnections.add(con);
          usedConnections.remove(i);
          // Steps back so the element that shifted into slot i after the remove is not skipped.
          i--;
          ret = true;
        }
      }
    }
    catch (SQLException e)
    {
       throw(new SQLException("ConnectionPool:checkUsedConnections::Exception " + e.toString()));
    }
    return ret;
  }

  public synchronized void closeAvailableConnections()
  {
    closeConnections(availableConnections);
  }

  public synchronized void closeUsedConnections()
  {
    closeConnections(usedConnections);
  }

  public synchronized void closeAllConnections()
  {
    closeAvailableConnections();
    closeConnections( usedConnections );
  }

  /**
   * After this both lists are empty, so a later getConnection opens new connections up to
   * totalConnections.
   */
  public synchronized void destroy()
  {
    closeAllConnections();
    availableConnections.clear();
    usedConnections.clear();
  }

  protected void closeConnections( List aList )
  {
    Connection con;
    // Close errors are ignored so one failing connection does not stop the rest from being closed.
    for (int i = 0; i < aList.size(); i++)
    {
      con = (Connection)aList.get(i);
      try
      {
        con.close();
      }
      catch ( Exception e ) {}
    }

  }

  protected boolean isNull(String s)
  {
    // True for null or for an empty string.
    if (s == null || s.equals("") || s.length() < 1)
      return true;
    return false;
  }

  protected void finalize()
  {
    destroy();
  }
}
