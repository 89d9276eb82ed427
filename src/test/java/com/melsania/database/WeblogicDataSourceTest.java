/*
 * Sets up WebLogic naming and management once: two pool configurations are registered with the
 * local home's MBean server, and two pool data sources are bound under jdbc. The tests then
 * resolve weblogic URLs to wrappers. A vendor named after "weblogic." picks the wrapper directly.
 * With no vendor, or an unknown one, the wrapper is chosen from the URL of the server's pool
 * configuration. The LOB helpers must hand back the streams of the vendor LOB objects.
 */
package com.melsania.database;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.ResultSet;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weblogic.jdbc.common.PoolDataSource;
import weblogic.jdbc.vendor.oracle.OracleThinBlob;
import weblogic.jdbc.vendor.oracle.OracleThinClob;
import weblogic.management.JDBCConnectionPoolConfig;
import weblogic.management.LocalHome;

/**
 * Data sources of the WebLogic stand-in in stubs/, found through the naming context.
 */
class WeblogicDataSourceTest
{
  private static final String ORDERS = "jdbc:sqlserver://localhost:1433;databaseName=orders";

  @BeforeAll
  static void bindTheServer() throws Exception
  {
    final LocalHome home = new LocalHome();
    // Each configuration ties a pool name to the JDBC URL that the vendorless lookup reads back.
    new JDBCConnectionPoolConfig("shopPool", TestDatabases.MYSQL).register(home.getMBeanServer());
    new JDBCConnectionPoolConfig("ordersPool", ORDERS).register(home.getMBeanServer());
    TestDatabases.namingContext();
    // After namingContext, a plain InitialContext resolves to Tomcat's naming.
    final Context root = new InitialContext();
    root.bind("weblogic.management.home.localhome", home);
    final Context jdbc = root.createSubcontext("jdbc");
    jdbc.bind("shop", new PoolDataSource("shopPool", TestDatabases.MYSQL));
    jdbc.bind("orders", new PoolDataSource("ordersPool", ORDERS));
  }

  /**
   * Connects, reads SELECT 42 and always disconnects. Checked exceptions are turned into
   * AssertionError so callers need not declare them.
   */
  private static int answer(jdbcWrapper db)
  {
    assertTrue(db.connect());
    try
    {
      final ResultSet rs = db.executeQuery("SELECT 42");
      assertTrue(rs.next());
      return rs.getInt(1);
    }
    catch (Exception e)
    {
      throw new AssertionError(e);
    }
    finally
    {
      db.disconnect();
    }
  }

  @Test
  void vendorInTheUrlPicksTheWrapper()
  {
    final jdbcWrapper db = jdbcWrapper.getJdbcWrapper("weblogic.mysql://jdbc/shop");
    assertTrue(db instanceof MySQLJdbcWrapper);
    assertTrue(db.ds instanceof PoolDataSource);
    assertEquals(42, answer(db));
    // An unbound name yields null even when the vendor is known.
    assertNull(jdbcWrapper.getJdbcWrapper("weblogic.mysql://jdbc/unbound"));
  }

  @Test
  void withoutAVendorTheServerTellsTheUrl()
  {
    // The orders pool's URL is a SQL Server one, so the server's configuration leads to the MSSQL
    // wrapper.
    final jdbcWrapper orders = jdbcWrapper.getJdbcWrapper("weblogic://jdbc/orders");
    assertTrue(orders instanceof MssqlJdbcWrapper);
    assertEquals(42, answer(orders));
    // An unknown vendor falls back to the same lookup through the server, which finds the MySQL
    // pool.
    final jdbcWrapper shop = jdbcWrapper.getJdbcWrapper("weblogic.unknown://jdbc/shop");
    assertTrue(shop instanceof MySQLJdbcWrapper);
    assertEquals(42, answer(shop));
  }

  @Test
  void handsOnTheLobStreams() throws Exception
  {
    final StringWriter writer = new StringWriter();
    // The LOB interfaces each have one method, so a lambda returning the target stream implements
    // them.
    final OracleThinClob clob = () -> writer;
    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    final OracleThinBlob blob = () -> stream;
    // Writes through the returned writer and stream must reach the objects the LOBs hand out, as
    // the final asserts check.
    final Writer clobWriter = WeblogicJdbcWrapper.getClobWriter(clob);
    clobWriter.write("text");
    final OutputStream blobStream = WeblogicJdbcWrapper.getBlobOutputStream(blob);
    blobStream.write(7);
    assertEquals("text", writer.toString());
    assertArrayEquals(new byte[] { 7 }, stream.toByteArray());
  }
}
