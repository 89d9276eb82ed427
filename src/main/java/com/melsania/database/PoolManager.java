/*
 * Hands out connections from one ConnectionPool, each wrapped in a PoolConnection together with
 * that pool, and destroys the pool on request. The pool must be set, by constructor or setPool,
 * before getConnection is called.
 */
package com.melsania.database;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 *  manages connection pool
 */

public class PoolManager {

  static final Logger cat = Logger.getLogger( PoolManager.class );

  private ConnectionPool pool = null;

  public PoolManager()
  {
  }

  public PoolManager(ConnectionPool pool)
  {
    setPool(pool);
  }

  public PoolConnection getConnection()
    throws SQLException
  {
    cat.debug( "PoolConnection - getConnection" );
    Connection con = null;
    try
    {
      // Waits here when the pool has no free connection and already holds its total number.
      con = pool.getConnection();
    }
    catch (SQLException e)
    {
      throw new SQLException("PoolManager:getConnection():SQLException " + e.toString());
    }
    return new PoolConnection(con , pool);
  }

  public void destroy()
  {
    try
    {
      // With no pool set, destroy does nothing; any exception from closing is ignored.
      if (pool != null)
        pool.destroy();
    } catch (Exception e)
    {
    }
  }

  protected void setPool(ConnectionPool pool)
  {
    this.pool = pool;
  }

  protected ConnectionPool getPool()
  {
    return pool;
  }

}
