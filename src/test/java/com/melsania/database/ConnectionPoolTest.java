/*
 * Checks the pool managers that PoolManagerController hands out, using named in-memory H2
 * databases. Each test asks the shared handler for a manager under its own name, takes and closes
 * connections, and unwraps them to see whether the pool reused, replaced or closed the physical
 * connection behind them. Session counts read straight from the database show how many connections
 * the pool really opened. The handler is static, so managers outlive single tests, and each test
 * keeps apart by using its own manager name and database.
 */
package com.melsania.database;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class ConnectionPoolTest
{
  /**
   * One handler serves the whole class. getPoolManager gives back the existing manager for a name
   * it already knows, so every test needs a name of its own.
   */
  private static final PoolManagerHandler handler = PoolManagerController.getPoolManagerHandler();

  private static Properties props(String database, String total, String min, String checkQuery)
  {
    final Properties props = new Properties();
    // DB_CLOSE_DELAY=-1 keeps each in-memory database alive after its last connection closes, so
    // openSessions and the pool still see the same data.
    props.setProperty(PoolManagerHandler.DBURL, "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1");
    props.setProperty(PoolManagerHandler.USER, "sa");
    props.setProperty(PoolManagerHandler.PASSWORD, "");
    props.setProperty(PoolManagerHandler.DRIVER, "org.h2.Driver");
    // A null total leaves TOTAL unset, which badSettingsGiveSQLException relies on to test a
    // missing setting.
    if (total != null)
    {
      props.setProperty(PoolManagerHandler.TOTAL, total);
    }
    props.setProperty(PoolManagerHandler.MIN, min);
    props.setProperty(PoolManagerHandler.CHECKQUERY, checkQuery);
    return props;
  }

  /** Connections open to the database, not counting the one asking. */
  private static int openSessions(String database) throws SQLException
  {
    try (Connection con = DriverManager.getConnection("jdbc:h2:mem:" + database, "sa", ""))
    {
      final ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
      rs.next();
      // The probe connection counts itself, so one is taken off. For example, a pool holding two
      // connections shows three sessions, and this returns two.
      return rs.getInt(1) - 1;
    }
  }

  private static Connection raw(Connection pooled) throws SQLException
  {
    // Identity checks compare the connections returned by unwrap, so they see the physical
    // connection behind whatever object the pool hands out.
    return pooled.unwrap(Connection.class);
  }

  @Test
  void closedConnectionGoesBackToItsPool() throws Exception
  {
    final PoolManager manager = handler.getPoolManager("back", props("back", "1", "1", "SELECT 1"));
    final Connection first = manager.getConnection();
    final Connection raw = raw(first);
    first.close();
    // Closing the pooled handle must leave the physical connection open. With a total of 1, the
    // next request must then get that same connection back.
    assertFalse(raw.isClosed());
    final Connection second = manager.getConnection();
    assertSame(raw, raw(second));
    second.close();
  }

  @Test
  void opensTheMinimumAndGrowsToTheTotal() throws Exception
  {
    final PoolManager manager = handler.getPoolManager("grow", props("grow", "3", "2", ""));
    assertEquals(2, openSessions("grow"));
    // A second request under a known name returns the first manager, even though its properties
    // point to another database.
    assertSame(manager, handler.getPoolManager("grow", props("other", "1", "1", "")));

    final Connection a = manager.getConnection();
    final Connection b = manager.getConnection();
    final Connection c = manager.getConnection();
    // Two connections were opened at the minimum, and the third getConnection must grow the pool
    // to its total of three.
    assertEquals(3, openSessions("grow"));
    assertNotSame(raw(a), raw(b));
    assertNotSame(raw(b), raw(c));
    a.close();
    b.close();
    c.close();
  }

  @Test
  void callerWaitsUntilAConnectionIsFreed() throws Exception
  {
    final PoolManager manager = handler.getPoolManager("wait", props("wait", "1", "0", ""));
    final Connection held = manager.getConnection();
    final CompletableFuture<Connection> waiting = TestDatabases.inBackground(() -> manager.getConnection());
    // With a total of 1, the background caller must still be blocked after 300 ms. Closing held
    // must wake it with the same physical connection.
    assertThrows(TimeoutException.class, () -> waiting.get(300, TimeUnit.MILLISECONDS));
    held.close();
    assertSame(raw(held), raw(waiting.get(5, TimeUnit.SECONDS)));
  }

  @Test
  void replacesConnectionsClosedBehindThePoolsBack() throws Exception
  {
    final PoolManager manager = handler.getPoolManager("stale", props("stale", "1", "1", "SELECT 1"));
    Connection pooled = manager.getConnection();
    final Connection closedOnReturn = raw(pooled);
    // Here the physical connection is closed while it sits idle in the pool. The next
    // getConnection must then give a different, open one.
    closedOnReturn.close();
    pooled.close();
    pooled = manager.getConnection();
    assertNotSame(closedOnReturn, raw(pooled));
    assertFalse(pooled.isClosed());

    final Connection closedInUse = raw(pooled);
    closedInUse.close();
    // Here it is closed while in use. checkUsedConnections is expected to report that, and the
    // following request must get a replacement.
    assertTrue(manager.getPool().checkUsedConnections());
    pooled = manager.getConnection();
    assertNotSame(closedInUse, raw(pooled));
    assertFalse(pooled.isClosed());
  }

  @Test
  void failingCheckQueryGivesAFreshConnection() throws Exception
  {
    final PoolManager manager = handler.getPoolManager("check", props("check", "1", "1", "SELECT * FROM no_such_table"));
    final Connection first = manager.getConnection();
    final Connection raw = raw(first);
    first.close();
    // The check query fails on every connection, so the connection handed back must be a new one.
    // The call runs in the background with a timeout, so a hang fails the test instead of stopping
    // it.
    assertNotSame(raw, raw(TestDatabases.inBackground(() -> manager.getConnection()).get(5, TimeUnit.SECONDS)));
  }

  @Test
  void destroyClosesAllConnections() throws Exception
  {
    final PoolManager manager = handler.getPoolManager("destroy", props("destroy", "2", "1", ""));
    final Connection used = raw(manager.getConnection());
    final Connection free = raw(manager.getConnection());
    // One connection is handed back directly to the pool, so destroy is checked on a free
    // connection as well as on a used one.
    manager.getPool().freeConnection(free);
    handler.destroy("destroy");
    assertTrue(used.isClosed());
    assertTrue(free.isClosed());
    // After destroy, the name is free again and yields a new manager.
    assertNotSame(manager, handler.getPoolManager("destroy", props("destroy", "2", "1", "")));
  }

  @Test
  void badSettingsGiveSQLException()
  {
    // A missing total, a total that is not a number, and a driver class that cannot be loaded must
    // each end in SQLException.
    assertThrows(SQLException.class, () -> handler.getPoolManager("no-total", props("bad", null, "1", "")));
    assertThrows(SQLException.class, () -> handler.getPoolManager("nan-total", props("bad", "many", "1", "")));
    final Properties badDriver = props("bad", "1", "1", "");
    badDriver.setProperty(PoolManagerHandler.DRIVER, "no.such.Driver");
    assertThrows(SQLException.class, () -> handler.getPoolManager("bad-driver", badDriver));
  }
}
