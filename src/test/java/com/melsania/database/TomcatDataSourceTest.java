package com.melsania.database;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.ResultSet;

import org.apache.tomcat.dbcp.dbcp.BasicDataSource;
import org.junit.jupiter.api.Test;

import com.melsania.statistics.StatisticsCentral;
import com.melsania.statistics.StatisticsComponent;

/**
 * A data source of Tomcat 5.5 or later, found through Tomcat's naming.
 */
class TomcatDataSourceTest
{
  @Test
  void wrapsTheDataSourceAndPublishesItsFigures() throws Exception
  {
    // Each size gets a different value so that every published figure can be matched to its own
    // setting.
    final BasicDataSource ds = new BasicDataSource();
    ds.setUrl(TestDatabases.MYSQL);
    ds.setInitialSize(1);
    ds.setMaxActive(5);
    ds.setMaxIdle(4);
    ds.setMinIdle(2);
    ds.setMaxWait(1234);
    TestDatabases.namingContext().createSubcontext("comp").createSubcontext("env").createSubcontext("jdbc").bind("shop", ds);

    final jdbcWrapper db = jdbcWrapper.getJdbcWrapper("tomcat://jdbc/shop");
    assertTrue(db instanceof MySQLJdbcWrapper);
    assertSame(ds, db.ds);
    assertTrue(db.connect());
    // connect borrows exactly one connection from the pool.
    assertEquals(1, ds.getNumActive());
    final ResultSet rs = db.executeQuery("SELECT 42");
    assertTrue(rs.next());
    assertEquals(42, rs.getInt(1));
    db.disconnect();
    assertEquals(0, ds.getNumActive());

    // The published figures are strings. DbNumActive reads 0, the count after disconnect.
    final StatisticsComponent figures = StatisticsCentral.getInstance("reader", "").getComponent("Tomcat");
    assertEquals("1", figures.getValue("DbInitPoolSize"));
    assertEquals("0", figures.getValue("DbNumActive"));
    assertEquals("5", figures.getValue("DbMaxActive"));
    assertEquals("4", figures.getValue("DbMaxIdle"));
    assertEquals("2", figures.getValue("DbMinIdle"));
    assertEquals("1234", figures.getValue("DbMaxWait"));

    // A name with nothing bound yields no wrapper at all, and getURL of null is null.
    assertNull(jdbcWrapper.getJdbcWrapper("tomcat://jdbc/unbound"));
    assertNull(TomCatJdbcWrapper.getURL(null));
  }
}
