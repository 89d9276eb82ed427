package com.melsania.database;

import java.util.Hashtable;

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
}
