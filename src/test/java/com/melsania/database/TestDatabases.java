package com.melsania.database;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.naming.ContextBindings;
import org.apache.naming.NamingContext;

/**
 * Where the tests find MariaDB: the system property test.mysql.url (set by the build), by default
 * the local server's database test as root with an empty password. And the naming context that a
 * container gives its application, here Tomcat's own.
 */
public final class TestDatabases
{
  public static final String MYSQL = System.getProperty("test.mysql.url", "jdbc:mysql://localhost:3306/test?user=root&password=");

  private TestDatabases()
  {
  }

  /**
   * Makes Tomcat's naming the initial context of this class loader, as Tomcat does for a web
   * application, and returns its root.
   */
  public static Context namingContext() throws NamingException
  {
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
    System.setProperty(Context.URL_PKG_PREFIXES, "org.apache.naming");
    final Context root = new NamingContext(new Hashtable<String, Object>(), "application");
    ContextBindings.bindContext("application", root);
    ContextBindings.bindClassLoader("application", null, Thread.currentThread().getContextClassLoader());
    return root;
  }

  /**
   * Runs the query on a connection of the wrapper's own and gives each row as its columns joined
   * by ':'.
   */
  public static List<String> rows(jdbcWrapper db, String query) throws SQLException
  {
    assertTrue(db.connect());
    try
    {
      final ResultSet rs = db.executeQuery(query);
      final ResultSetMetaData meta = rs.getMetaData();
      final List<String> rows = new ArrayList<String>();
      while (rs.next())
      {
        final StringBuilder row = new StringBuilder(String.valueOf(rs.getObject(1)));
        for (int i = 2; i <= meta.getColumnCount(); i++)
        {
          row.append(':').append(rs.getObject(i));
        }
        rows.add(row.toString());
      }
      return rows;
    }
    finally
    {
      db.disconnect();
    }
  }

  /**
   * The first column of the query's first row, or null when there is none.
   */
  public static Object value(jdbcWrapper db, String query) throws SQLException
  {
    assertTrue(db.connect());
    try
    {
      final ResultSet rs = db.executeQuery(query);
      return rs.next() ? rs.getObject(1) : null;
    }
    finally
    {
      db.disconnect();
    }
  }

  /**
   * The column of the query's first row, as the wrapper's getBlobResult reads it.
   */
  public static byte[] blob(jdbcWrapper db, String query, String column) throws Exception
  {
    assertTrue(db.connect());
    try
    {
      final ResultSet rs = db.executeQuery(query);
      assertTrue(rs.next());
      return db.getBlobResult(rs, column);
    }
    finally
    {
      db.disconnect();
    }
  }

  /**
   * Inserts the codes A to D, each by the insert format with the code for its %s: A is kept by
   * disconnect(true), B dropped by disconnect(false), C kept by commit() and D dropped by
   * rollback(). A second connect is refused while one is open. Returns the codes found then.
   */
  public static List<String> commitAndRollBack(jdbcWrapper db, String insert, String selectCodes) throws SQLException
  {
    assertTrue(db.connect(false));
    assertThrows(IllegalStateException.class, () -> db._connect(true));
    assertFalse(db.connect());
    assertTrue(db.executeUpdate(String.format(insert, "A")));
    db.disconnect(true);
    assertTrue(db.connect(false));
    db.executeUpdate(String.format(insert, "B"));
    db.disconnect(false);
    assertTrue(db.connect(false));
    db.executeUpdate(String.format(insert, "C"));
    db.commit();
    db.executeUpdate(String.format(insert, "D"));
    db.rollback();
    db.disconnect();
    return rows(db, selectCodes);
  }

  /**
   * Runs the call on another thread, so that a test can see it wait.
   */
  public static <T> CompletableFuture<T> inBackground(Callable<T> call)
  {
    return CompletableFuture.supplyAsync(() -> {
      try
      {
        return call.call();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    });
  }
}
