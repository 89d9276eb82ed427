package com.melsania.database;

import org.apache.log4j.Logger;

/**
 * <p>
 * Provides the shared PoolManagerHandler.
 * </p>
 */

public final class PoolManagerController
{

  /** Static reference to the log4j category */
  protected static final Logger cat = Logger.getLogger( PoolManagerController.class );

  private static PoolManagerHandler handler = new PoolManagerHandler();

  /**
   * Synchronized so that every caller gets the same handler instance.
   */
  public static synchronized PoolManagerHandler getPoolManagerHandler()
  {

    if (handler == null)
    {
      cat.debug("PoolManagerController: Allocating a Pool Manager Handler");
      handler = new PoolManagerHandler();
    }

    return handler;

  }
}
