package com.melsania.database;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.ResultSet;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.jupiter.api.Test;

/**
 * A data source of Tomcat before 5.5 (commons-dbcp), found through the naming context.
 */
class TomcatCommonsDataSourceTest
{
  @Test
  void wrapsTheDataSource() throws Exception
  {
    final BasicDataSource ds = new BasicDataSource();
    ds.setUrl(TestDatabases.MYSQL);
    TestDatabases.namingContext().createSubcontext("comp").createSubcontext("env").createSubcontext("jdbc").bind("shop", ds);

    final jdbcWrapper db = jdbcWrapper.getJdbcWrapper("tomcat://jdbc/shop");
    // The data source's MySQL URL leads to the MySQL wrapper.
    assertTrue(db instanceof MySQLJdbcWrapper);
    assertSame(ds, db.ds);
    assertTrue(db.connect());
    final ResultSet rs = db.executeQuery("SELECT 42");
    assertTrue(rs.next());
    assertEquals(42, rs.getInt(1));
    db.disconnect();
    // Disconnecting returns the borrowed connection, so the pool counts no active ones.
    assertEquals(0, ds.getNumActive());
  }
}
