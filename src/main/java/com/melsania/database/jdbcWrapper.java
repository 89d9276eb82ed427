package com.melsania.database;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import javax.sql.DataSource;

import oracle.jdbc.driver.OracleDriver;

import org.apache.log4j.Logger;

/**
 * Base for the database-specific wrappers. An instance holds at most one open connection (con) and
 * one shared Statement (stmt) made from it. A null con means "not connected". Subclasses supply
 * the connection handling and the dialect-specific SQL.
 */
public abstract class jdbcWrapper extends jdbcWrapperCompatible
{

  private static final Logger cat = Logger.getLogger(jdbcWrapper.class);
  /**
   * Read once when the class loads, so changing the log level later does not affect the messages
   * guarded by this flag.
   */
  private static final boolean debug = cat.isDebugEnabled();

  final static private String DRIVER_MYSQL = "com.mysql.jdbc.Driver";
  final static private String DRIVER_ORACLE = "oracle.jdbc.driver.OracleDriver";
  final static private String DRIVER_MSSQL2K0 = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
  final static private String DRIVER_MSSQL2K5 = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

  protected String url;
  protected DataSource ds;
  protected Connection con = null;
  protected Statement stmt = null;
  protected boolean autoCommit = true;

  /**
   * Each driver is loaded on its own, so a driver missing from the classpath only logs a debug
   * message and does not stop the others from loading.
   */
  static
  {
    // NB: Load the MySQL driver class at runtime 
    try
    {
      Class.forName(DRIVER_MYSQL);
      cat.debug("MySQL driver loaded");
    }
    catch (Exception x)
    {
      cat.debug("MySQL Driver not present for loading");
    }

    //for ORACLE
    try
    {
      Class.forName(DRIVER_ORACLE);
      // Besides loading the Oracle driver class, an instance is also registered with DriverManager
      // explicitly.
      DriverManager.registerDriver(new OracleDriver());
      cat.debug("Oracle driver loaded");
    }
    catch (Exception x)
    {
      cat.debug("Oracle Driver not present for loading");
    }

    //MSSQL 2000
    try
    {
      Class.forName(DRIVER_MSSQL2K0);
      cat.debug("Microsoft SQL Server 2000 driver loaded");
    }
    catch (Exception x)
    {
      cat.debug("MS SQL 2000 Driver not present for loading");
    }

    //MSSQL 2005
    try
    {
      Class.forName(DRIVER_MSSQL2K5);
      cat.debug("Microsoft SQL Server 2005 driver loaded");
    }
    catch (Exception x)
    {
      cat.debug("MS SQL 2005 Driver not present for loading");
    }

  }

  public jdbcWrapper(final String url, final DataSource ds)
  {
    this.url = url;
    this.ds = ds;
  }

  /**
   * Reads the first column of the first generated-key row. Returns -1 when the driver returns no
   * key row, and also when anything throws. The key result set is always closed, and errors from
   * closing it are ignored.
   */
  protected int getRowKey(final PreparedStatement ps)
  {
    ResultSet rs = null;
    try
    {
      rs = ps.getGeneratedKeys();
      if (rs.next())
      {
        final int rowkey = rs.getInt(1);
        cat.debug("Returning auto-generated row key " + rowkey);
        return rowkey;
      }
      else
      {
        cat.debug("No auto-generated row key returned after insert.");
        return -1;
      }
    }
    catch (final Throwable e)
    {
      if (debug)
      {
        cat.debug("Could not determine row key after table insert: " + e.getMessage(), e);
      }
      return -1;
    }
    finally
    {
      try
      {
        if (rs != null)
        {
          rs.close();
        }
      }
      catch (Throwable e)
      {
      }
    }
  }

  /**
   * A wrapper around the JDBC commit() method that allows any exceptions to be
   * wrapped with a meaningful error message, instead of just the bare JDBC
   * exception message.
   * 
   * @throws Exception  In the case of an error committing the transaction.
   */
  public void _commit() throws Exception
  {
    try
    {
      con.commit();
    }
    catch (Exception e)
    {
      final String message = "Error committing transaction to database URL '" + url + "': " + e.getMessage();
      if (debug)
      {
        cat.debug(message);
      }
      throw new Exception(message, e);
    }
  }

  /**
   * A wrapper around the JDBC rollback() method that allows any exceptions to be
   * wrapped with a meaningful error message, instead of just the bare JDBC
   * exception message.
   * 
   * @throws Exception  In the case of an error rolling back the transaction.
   */
  public void _rollback() throws Exception
  {
    try
    {
      con.rollback();
    }
    catch (Exception e)
    {
      final String message = "Error rolling back transaction to database URL '" + url + "': " + e.getMessage();
      if (debug)
      {
        cat.debug(message);
      }
      throw new Exception(message, e);
    }
  }

  /**
   * After work that failed on a connection the caller already held: when that connection was in
   * auto-commit mode, the failed work is rolled back and auto-commit turned on again. A
   * transaction of the caller's own is left to the caller.
   */
  protected void undoFailedWork(final boolean autoCommit)
  {
    try
    {
      if (autoCommit)
      {
        con.rollback();
        con.setAutoCommit(true);
      }
    }
    catch (final Exception e)
    {
      cat.warn("Error undoing failed work: " + e.getMessage());
    }
  }

  /**
   * This method extracts a specific parameter from the database URL which
   * drives the database connection.
   * 
   * @param url  The JDBC URL.
   * @param name The parameter to decode.
   * 
   * @return the parameter value, or <code>null</code> if it is not present
   */
  static String decodeParameter(String url, String name)
  {
    // The name is matched case-insensitively, but the value is cut from the original URL, so it
    // keeps its case. Example: url "jdbc:x:;User=Abc;Pwd=q" with name "user" gives "Abc". The same
    // URL with name "host" gives null.
    final int start = url.toUpperCase().indexOf(name.toUpperCase() + "=");
    if (start == -1)
    {
      return null;
    }
    else
    {
      // The value ends at the first ';' after the match. With no later ';', it runs to the end of
      // the URL.
      final int end = url.indexOf(';', start);
      if (end == -1)
      {
        return url.substring(start + name.length() + 1);
      }
      else
      {
        return url.substring(start + name.length() + 1, end);
      }
    }
  }

  /**
   * This method extracts a specific parameter from the database URL which
   * drives the database connection.
   *
   * @param name The parameter to decode.
   * 
   * @return the parameter value, or <code>null</code> if it is not present
   */
  String decodeParameter(final String name)
  {
    return decodeParameter(url, name);
  }

  /**
   * Opens a connection (from the data source if one is set, otherwise from the
   * URL) and wraps any exceptions creating it with a meaningful error
   * message, instead of just the bare JDBC exception message.
   * 
   * @param autoCommit  Determines if the connection supports auto-commit transactions.
   *                    When <code>true</code> all inserts and updates get automatically
   *                    committed. Otherwise, the status remains the same
   *                    until a commit or rollback is issued.
   * 
   * @throws IllegalStateException  If the current connection is in use
   * @throws SQLException  In the case of an error connecting to the database
   *  
   */
  public void _connect(final boolean autoCommit) throws SQLException
  {
    // Refuse to open a new connection while one is still in use.
    if (con != null)
    {
      throw new IllegalStateException("There is a connection currently in use.  Please call _disconnect() before trying to open a new connection");
    }

    //if something should go wrong - we have to close the connection...
    boolean allFine = false;
    // allFine is set only as the last step, so any failure after con was assigned makes the
    // finally block close it.
    try
    {
      cat.debug("Connecting to database @ " + url);

      // Obtain the connection from either the datasource associated
      // or from the driver manager depending on class setup
      if (ds == null)
        con = getConnection(url);
      else
        con = ds.getConnection();

      // First check if we actually got a connection...
      if (con == null)
      {
        throw new Exception("Cannot connect to database at " + url);
      }

      // Otherwise initialize the class variables and return
      stmt = con.createStatement();
      cat.debug("Created connection to database @ " + url);

      // Set the AutoCommit flag, and for non-auto-commit connections make sure the
      // transaction isolation level is READ_COMMITTED.
      this.autoCommit = autoCommit;
      con.setAutoCommit(autoCommit);

      // The isolation level is forced only for transactional connections. An auto-commit
      // connection keeps the driver's default.
      if (!autoCommit && con.getTransactionIsolation() != Connection.TRANSACTION_READ_COMMITTED)
      {
        con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
      }

      allFine = true;
    }
    catch (final SQLException e)
    {
      // SQLExceptions pass through unchanged. Anything else, including the null-connection case
      // above, is rethrown as an SQLException whose message contains the URL.
      throw e;
    }
    catch (final Exception e)
    {
      final String message = "Error connecting to database URL '" + url + "': " + e.getMessage();
      if (debug)
      {
        cat.debug(message, e);
      }
      throw new SQLException(message);
    }
    finally
    {
      // Closing and clearing con here keeps the "connection in use" check from refusing the next
      // _connect after a failed one.
      if (!allFine && con != null)
      {
        try
        {
          con.close();
        }
        catch (Exception e)
        {
          //we want to close the connection if some problem occured in _connect
          cat.error("Exception closing session in _connect; we ignore it", e);
        }
        con = null;
      }
    }
  }

  public void _disconnect() throws Exception
  {
    // Try and close the statement if there is one open so that we can
    // unlock as much resource as possible.
    cat.debug("Disconnecting from database @ " + url);
    // Failures while checking the connection or closing the statement are only logged as warnings.
    // The connection is still closed in the finally block.
    try
    {
      // If the connection is closed, then set it to null so we 
      // know it's time to open a new one next time we need it
      if (con != null && con.isClosed())
      {
        con = null;
      }

      // Otherwise, try and close the current statement
      if (stmt != null)
      {
        cat.debug("Closing current statment.");
        stmt.close();
        stmt = null;
      }
    }
    catch (final Exception e)
    {
      final String message = "Error preparing to disconnect from database URL '" + url + "': " + e.getMessage();
      cat.warn(message);
    }
    finally
    {
      // Finally, before we exit try and close the connection
      // (if there is one open - if not, just ignore the error)
      if (con != null)
      {
        cat.debug("Closing database connection.");
        // closeConnection is reached only while con is non-null. The statement has already been
        // closed, unless closing it threw.
        closeConnection();
        con = null;
      }
    }
  }

  /**
   * Same as _disconnect(), but first ends any open transaction: it commits when commit is true and
   * rolls back otherwise. Nothing is committed or rolled back on an auto-commit connection.
   */
  public void _disconnect(boolean commit) throws SQLException
  {

    // Finish any open transaction and close the statement if there is one
    // open so that we can unlock as much resource as possible.
    cat.debug("jdbcWrapper:disconnect");
    // A failing rollback is logged as a warning. A failing commit is thrown once the connection is
    // closed, so that callers know the work was not stored.
    SQLException commitFailure = null;
    try
    {
      // If the connection is closed, then set it to null so we 
      // know it's time to open a new one next time we need it
      if (con != null && con.isClosed())
      {
        con = null;
      }

      // We only commit or roll back if we are in non-autoCommit mode
      if (con != null && !con.getAutoCommit())
      {
        if (commit)
        {
          cat.debug("jdbcWrapper:disconnect - commit");
          try
          {
            con.commit();
          }
          catch (final SQLException e)
          {
            commitFailure = e;
          }
        }
        else
        {
          cat.debug("jdbcWrapper:disconnect - rollback");
          con.rollback();
        }
      }

      // Otherwise, try and close the current statment
      if (stmt != null)
      {
        cat.debug("jdbcWrapper:disconnect - closing statement");
        stmt.close();
        stmt = null;
      }
    }
    catch (final Exception e)
    {
      final String message = "Error preparing to disconnect from database URL '" + url + "': " + e.getMessage();
      cat.warn(message, e);
    }
    finally
    {
      // Finally, before we exit try and close the connection
      // (if there is one open - if not, just ignore the error)
      if (con != null)
      {
        cat.debug("jdbcWrapper:disconnect - closing connection");
        closeConnection();
        con = null;
      }
    }
    if (commitFailure != null)
    {
      throw commitFailure;
    }
  }

  /**
   * Requires a connection opened with _connect and never opens one itself, unlike _executeUpdate.
   * The result comes from the shared stmt, so running another statement through stmt closes it, as
   * JDBC closes a statement's current result set on re-execution.
   */
  public ResultSet _executeQuery(final String query) throws SQLException
  {
    if (debug)
    {
      cat.debug("Executing query [ " + query + " ] on database @ " + url);
    }
    try
    {
      if (con == null)
      {
        throw new Exception("Attempting to execute database query when no database connection is open.");
      }
      else
      {
        return stmt.executeQuery(query);
      }
    }
    catch (final Exception e)
    {
      final String message = "Error executing query [ " + query + " ] in database @ URL '" + url + "': " + e.getMessage();
      if (debug)
      {
        cat.debug(message, e);
      }
      throw new SQLException(message);
    }
  }

  public void _executeUpdate(final String update) throws SQLException
  {
    if (debug)
    {
      cat.debug("Executing update [ " + update + " ] on database @ " + url);
    }
    // Captured before anything runs, so only a connection opened by this call is closed by it. A
    // connection the caller already holds stays open, and its transaction is left for the caller
    // to commit.
    final boolean connected = (con != null);
    boolean commit = false;

    try
    {
      if (!connected)
      {
        _connect(false); //by default we don't let the database do any auto commits...
      }
      final int rows = stmt.executeUpdate(update);

      if (debug)
      {
        cat.debug(rows + " rows affected by update [ " + update + " ] on database @ " + url);
      }
      // We only want to commit() when this single update statement actually 
      // affected something in the database, otherwise there's no reason to transmit
      // the commit() to the database server.
      commit = rows > 0;
    }
    catch (final Exception e)
    {
      final String message = "Error executing update [ " + update + " ] on database @ URL '" + url + "': " + e.getMessage();
      if (debug)
      {
        cat.debug(message, e);
      }
      throw new SQLException(message);
    }
    finally
    {
      // When this call opened the connection, the update is committed only if it changed at least
      // one row. Zero rows or an exception roll it back. If _connect itself failed, con is null
      // and this close does nothing.
      if (!connected)
      {
        //explicit commit (we don't support auto commit)...
        _disconnect(commit);
      }
    }
  }

  /**
   * Runs a DDL or other command that returns no row count of interest. It opens and closes its own
   * transactional connection when none is open, and commits only when the command did not throw.
   */
  public void _alterTable(final String update) throws SQLException
  {
    if (debug)
    {
      cat.debug("Executing command [ " + update + " ] on database @ " + url);
    }
    final boolean connected = (con != null);
    boolean commit = false;

    try
    {
      if (!connected)
      {
        _connect(false); //do the operation using a transaction
      }
      stmt.executeUpdate(update);
      commit = true;
    }
    catch (final Exception e)
    {
      final String message = "Error executing command [ " + update + " ] on database @ URL '" + url + "': " + e.getMessage();
      if (debug)
      {
        cat.debug(message);
      }
      throw new SQLException(message);
    }
    finally
    {
      if (!connected)
      {
        _disconnect(commit); //commit if no error occurred...
      }
    }
  }

  public void _deleteTable(final String table) throws Exception
  {
    final boolean connected = (con != null);
    boolean commit = false;
    // The table name is inserted verbatim into the command.
    final String update = "DROP TABLE " + table;
    try
    {
      if (!connected)
      {
        _connect(false);
      }
      stmt.execute(update);
      if (debug)
      {
        cat.debug("Deleted database table " + table + " from database @ " + url);
      }
      commit = true;
    }
    catch (final Exception e)
    {
      final String message = "Error deleting database table using command [ " + update + " ] on database @ URL '" + url + "': " + e.getMessage();
      if (debug)
      {
        cat.debug(message);
      }
      // Unlike the other helpers, this throws a plain Exception with the original as its cause.
      throw new Exception(message, e);
    }
    finally
    {
      if (!connected)
      {
        _disconnect(commit);
      }
    }
  }

  /**
   * Returns a PreparedStatement for the specified (precompiled) SQL command
   * 
   * @param statement  The parameterized SQL statement to use for the preparation 
   * 
   * @return the prepared statement
   */
  public PreparedStatement prepareStatement(final String statement)
  {
    // All prepareStatement variants log the error and return null instead of throwing. Callers
    // must check for null.
    try
    {
      return con.prepareStatement(statement);
    }
    catch (final Exception e)
    {
      cat.error("Error creating prepared statement [ " + statement + " ] for database @ URL '" + url + "': " + e.getMessage());
    }
    return null;
  }

  /**
   * @see Connection#prepareStatement(String, int, int)
   * @return PreparedStatement or <code>null</code>
   */
  public PreparedStatement prepareStatement(final String statement, final int resultSetType, final int resultSetConcurrency)
  {
    try
    {
      return con.prepareStatement(statement, resultSetType, resultSetConcurrency);
    }
    catch (final Exception e)
    {
      cat.error("Error creating prepared statement [ " + statement + " ] for database @ URL '" + url + "'" + " ResultSet type: " + resultSetType + " ResultSet concurrency: " + resultSetConcurrency + ": " + e.getMessage());
    }
    return null;
  }

  /**
   * @see Connection#prepareStatement(String, String[])
   * @return PreparedStatement or <code>null</code>
   */
  public PreparedStatement prepareStatement(final String statement, final String[] columnNames)
  {
    try
    {
      return con.prepareStatement(statement, columnNames);
    }
    catch (final Exception e)
    {
      cat.error("Error creating prepared statement [ " + statement + " ] for database @ URL '" + url + "' and column names: " + columnNames + ": " + e.getMessage());
    }
    return null;
  }


  /**
   * Prepares a statement that returns the generated value of the given column.
   * 
   * @return PreparedStatement or <code>null</code>
   */
  public PreparedStatement prepareStatement(final String statement, final String idColumn)
  {
    try
    {
      // Asks the driver to return the value of this single column as the generated key.
      return con.prepareStatement(statement, new String[] { idColumn });
    }
    catch (final Exception e)
    {
      cat.error("Error creating prepared statement [ " + statement + " ] for database @ URL '" + url + "': " + e.getMessage());
    }
    return null;
  }

  /**
   * Creates a PreparedStatement for an updatable SQL query. 
   * <p>
   * By default, the ResultSet is of type {@link ResultSet#TYPE_FORWARD_ONLY}.
   * 
   * @param query The parameterized query to use. 
   * 
   * @return The Prepared statement.
   */
  public PreparedStatement updatableStatement(final String query)
  {
    return updatableStatement(query, ResultSet.TYPE_FORWARD_ONLY);
  }

  /**
   * Creates a PreparedStatement for an updatable SQL query.
   * 
   * @param query The parameterized query to use
   * @param resultSetType The type of result set as defined in ResultSet.
   * 
   * @return The Prepared statement.
   */
  public PreparedStatement updatableStatement(final String query, final int resultSetType)
  {
    try
    {
      // Unlike prepareStatement, a failure here is thrown as an unchecked RuntimeException that
      // wraps the SQLException.
      return con.prepareStatement(query, resultSetType, ResultSet.CONCUR_UPDATABLE);
    }
    catch (final SQLException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Propagates the driver's SQLException without logging or wrapping.
   */
  public PreparedStatement _prepareStatement(String statement) throws SQLException
  {
    return con.prepareStatement(statement);
  }

  /**
   * Case-insensitive prefix test of the URL against a driver's URL prefix.
   */
  private static final boolean isDriverOf(String url, String driverUrl)
  {
    return (url.toUpperCase().startsWith(driverUrl.toUpperCase()));
  }

  /**
   * The first matching prefix wins, so the order of these checks decides which wrapper handles a
   * URL that matches more than one prefix. Returns null when none matches.
   */
  private static jdbcWrapper getNativeJdbcWrapper(String url, DataSource ds)
  {
    jdbcWrapper retVal = null;

    if (isDriverOf(url, OracleJdbcWrapper.getDriverString()))
    {
      retVal = new OracleJdbcWrapper(url, ds);
    }
    else if (isDriverOf(url, MssqlJdbcWrapper.getDriver2000String()))
    {
      retVal = new MssqlJdbcWrapper(url, ds, DRIVER_MSSQL2K0);
    }
    else if (isDriverOf(url, MssqlJdbcWrapper.getDriver2005String()))
    {
      retVal = new MssqlJdbcWrapper(url, ds, DRIVER_MSSQL2K5);
    }
    else if (isDriverOf(url, MySQLJdbcWrapper.getDriverString()))
    {
      retVal = new MySQLJdbcWrapper(url, ds);
    }
    return retVal;
  }

  public static jdbcWrapper getJdbcWrapper(final String url)
  {
    // Direct driver URLs are tried first. Only if none matches is the URL treated as a lookup for
    // a container-managed data source.
    jdbcWrapper retVal = getNativeJdbcWrapper(url, null);

    if (retVal == null)
    {
      if (isDriverOf(url, TomCatJdbcWrapper.getDriverString()))
      {
        DataSource ds = TomCatJdbcWrapper.getDataSource(url);
        if (ds != null)
        {
          // The wrapper type is chosen from the URL reported by the data source, while connections
          // are later taken from the data source itself.
          final String dsUrl = TomCatJdbcWrapper.getURL(ds);
          if (dsUrl != null)
          {
            TomCatJdbcWrapper.printStats(ds);
            TomCatJdbcWrapper.updateDBStatistics(ds);
            retVal = getNativeJdbcWrapper(dsUrl, ds);
          }
        }
      }
      else if (isDriverOf(url, WeblogicJdbcWrapper.getDriverString()))
      {
        DataSource ds = WeblogicJdbcWrapper.getDataSource(url);
        if (ds != null)
        {
          retVal = getNativeJdbcWrapper(WeblogicJdbcWrapper.getURL(ds, url), ds);
        }
      }
    }

    // Null is returned to the caller (after logging) both for an unknown URL and for a data source
    // that could not be found.
    if (retVal == null)
    {
      cat.error("Unsupported URL when connecting to database: '" + url + "'");
    }
    return retVal;
  }

  public CallableStatement prepareCall(String statement) throws SQLException
  {
    return con.prepareCall(statement);
  }

  public DatabaseMetaData getDatabaseMetaData() throws SQLException
  {
    return con.getMetaData();
  }

  /**
   * Set the transaction isolation level to be repeatable  
   *      read
   *  
   */
  public void setRepetableReadTransactionIsolation() throws SQLException
  {
    // Oracle does not offer REPEATABLE READ isolation, so SERIALIZABLE
    // is used there instead.
    if (this instanceof OracleJdbcWrapper)
    {
      setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
    }
    else
    {
      setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
    }
  }

  /**
   * Set the transaction isolation level to be serializable  
   */
  public void serializeTransaction() throws SQLException
  {
    // Equivalent to setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE) on the current
    // connection.
    con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
  }

  /**
   * Sets the transaction isolation level for the current transaction.
   * 
   * @param level The transaction isolation to set, one of the values of 
   * {@link Connection#TRANSACTION_READ_COMMITTED} 
   *    {@link Connection#TRANSACTION_SERIALIZABLE}, 
   *    {@link Connection#TRANSACTION_READ_UNCOMMITTED} or 
   *    {@link Connection#TRANSACTION_REPEATABLE_READ}
   * 
   * @throws SQLException Thrown if a database access error occurs or the 
   * requested isolation level is not valid. 
   */
  public void setTransactionIsolation(final int level) throws SQLException
  {
    con.setTransactionIsolation(level);
  }

  /**
   * Returns the transaction isolation level currently in operation for this 
   * connection.
   * 
   * @return One of the values of {@link Connection#TRANSACTION_READ_COMMITTED}, 
   * {@link Connection#TRANSACTION_SERIALIZABLE},
   * {@link Connection#TRANSACTION_READ_UNCOMMITTED} or
   * {@link Connection#TRANSACTION_REPEATABLE_READ}.
   * 
   * @throws SQLException If a database access error occurs
   */
  public int getTransactionIsolation() throws SQLException
  {
    return con.getTransactionIsolation();
  }

  /**
   * Executes a database function and returns its result.
   * 
   * @param functionName  The name of the function to execute
   * 
   * @return optional result of the function call
   */
  public abstract Object invokeFunction(String functionName);

  /**
   * Writes Clob data into the given column of the row identified by the key.
   */
  public abstract boolean updateClob(String table, String column, String keyColumn, String key) throws SQLException, IOException;

  /**
   * A generic method for allowing the reading of Clob based data from
   * the Clob column of the previously found row.  Implemented to represent
   * all the different database specific steps required to take a piece of
   * data written to the Clob field and return it.
   * 
   * @param rs resultset containing the clob object to retrieve
   * @param column name of the clob column to retrieve
   * 
   * @return a string describing the clobdata 
   * 
   * @throws SQLException If a DBMS specific error occurs while reading the data
   * @throws IOException  In the case of an IO error when reading from the Clob
   */
  public abstract String getClobResult(ResultSet rs, String column) throws SQLException, IOException;


  /**
   * A generic method for allowing the reading of binary Clob based data from
   * the Clob column of the previously found row.  Implemented to represent
   * all the different database specific steps required to take a piece of
   * data written to the Clob field and return it.
   *
   * @param rs   resultset containing the clob object to retrieve
   * @param column name of the clob column to retrieve
   *
   * @return byte[] containing binary clob data
   * 
   * @throws SQLException If a DBMS specific error occurs while reading the data
   * @throws IOException  In the case of an IO error when reading from the Clob
   */
  public abstract byte[] getClobResultAsBinary(ResultSet rs, String column) throws SQLException, IOException;

  /**
   * An abstract method for retrieveing a binary field from a resultset.
   *
   * @param rs  resultset with blob to retrieve
   * @param column blob column in the resultset
   * @return binary array containing binary data from the blob
   *
   * @throws SQLException if there is an error reading the data from the resultset
   * @throws IOException  if there is an error in converting the data from the binary stream to a byte array
   */
  public abstract byte[] getBlobResult(ResultSet rs, String column) throws SQLException, IOException;

  /**
   * This is a helper method for performing a string based JDBC insert 
   * with the ability to get a generated key using wrapper around the 
   * driver specific implementation required to get the information.
   * 
   * @param sql  The (partial) SQL-command
   * @param columnNames Names of the columns
   * @param values      Values of the data (MUST be in correct ORDER - that's your problem)
   * @param types       Types of the values (optional in case value is string representation)
   * 
   * @return the row-id of the generated row inserted into the ID space
   *
   * @throws SQLException (wrapper) In case of an error  
   * @throws IOException  (wrapper) In case of an IO error
   */
  public abstract int _executeInsert(String sql, String[] columnNames,
      Object[] values, String[] types)
    throws SQLException, IOException;

  /**
   * Produces the update sql, prepares the statement and executes it
   * setting the respective parameters in it.
   */
  public abstract boolean executeUpdate(String sql, String[] columnNames, Object[] values, String[] types) throws Exception;

  /** 
   * Updates the data or inserts it if it does not exist yet.
   */
  public abstract boolean executeUpdateOrInsert(String sql, String[] columnNames, Object[] values, String[] types) throws Exception;

  public abstract boolean executeUpdate(String sql, String[] columnNames, Object[] values, String[] types, String[] keys) throws Exception;

  public abstract boolean executeUpdateOrInsert(String sql, String[] columnNames, Object[] values, String[] types, String[] keys) throws Exception;

  /**
   * Inserts a row into the given table.
   *
   * @param table
   * @param keyColumns
   * @param keyValues
   * @param rowKeyColumn additional column requested to be returned as generated key on insert
   * @param columns
   * @param values
   * @param autoCreationTimestamp
   * @throws SQLException
   * @throws IOException
   */
  public abstract void _executeInsert(String table, String keyColumns, String keyValues, String rowKeyColumn, String columns, String values, Timestamp autoCreationTimestamp) throws SQLException, IOException;

  /**
   * Updates the row of the given table identified by the specified key
   * columns/values.
   */
  public abstract boolean executeUpdate(String table, String keyColumns, String keyValues, String columns, String values, java.sql.Timestamp keyTs,
      String rowKeyColumn, String sequenceName, java.sql.Timestamp lastUpdateTs);

  public abstract boolean executeReplace(String sql, String[] columnNames, Object[] values);

  /**
   * May return null. _connect turns that into an SQLException and leaves con null.
   */
  protected abstract Connection getConnection(final String url) throws Exception;

  /**
   * Called by both _disconnect methods only while con is non-null. They set con to null
   * afterwards, so implementations need not clear it.
   */
  protected abstract void closeConnection();

  public abstract String fnName(String base);

  public abstract void selectTopN(StringBuffer queryTemplate, final StringBuffer segment, final int maxcount, final String limitcol);

  public abstract void bitAnd(final StringBuffer query, final String k, final String v);

  public abstract ResultSet getTableMetaData(final String tablename) throws SQLException;

  public abstract ResultSet getPrimaryKeysForTable(String tablename) throws SQLException;

  public abstract boolean dropPrimaryKeyOfTable(String tablename) throws SQLException;

  public abstract boolean createPrimaryKeyForTable(String tablename, String[] columns) throws SQLException;

  public abstract ResultSet getIndicesForTable(String tablename) throws SQLException;

  public abstract ResultSet getColumnsOfTable(String tablename) throws SQLException;

  public abstract boolean _createTableConstraint(String tablename, String constraint, String[] columns) throws SQLException;

  public abstract boolean _dropTableConstraint(String tablename, String constraint) throws SQLException;

  public abstract String _initiateMelsaNiaKeyDefinition(String tablename, String indexName) throws SQLException;

  public abstract boolean _alterTableModifyColumn(String tablename, String columnname, String itemDefinition) throws SQLException;

  public abstract boolean _alterTableAddColumn(String tablename, String columnname, String itemDefinition) throws SQLException;

  public abstract boolean _alterTableDropColumn(String tablename, String columnname) throws SQLException;

  public abstract String sqlAppend(String b, String string);
}
