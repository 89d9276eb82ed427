/*
 * Abstract base that pairs each underscore-prefixed operation, which a subclass implements and
 * which may throw, with a public form that turns failure into a return value. Callers use the
 * public forms and read a boolean, a possibly null result, or nothing. The public forms differ in
 * logging: connect logs the full exception, several insert, constraint and column forms log only
 * the message, and the commit, rollback, query and table forms log nothing. The forms that catch
 * Throwable also turn Errors into a false or null result.
 */
package com.melsania.database;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public abstract class jdbcWrapperCompatible
{
	// Messages are logged under the jdbcWrapper logger name, not this class.
	private static final Logger cat = Logger.getLogger(jdbcWrapper.class);

	/**
	 * Subclass commit; any exception it throws becomes false in commit.
	 */
	public abstract void _commit()
		throws Exception;

	/**
	 * Returns false when the commit failed.
	 */
	public boolean commit()
	{
		try
		{
			_commit();
			return true;
		}
		catch( Exception e )
		{
			// The exception is discarded without logging, so the caller only learns that the
			// commit failed.
			return false;
		}
	}




	public abstract void _rollback()
		throws Exception;

	/**
	 * Any rollback failure is silently ignored.
	 */
	public void rollback()
	{
		try
		{
			_rollback();
		}
		catch( Exception e )
		{
		}
	}





	public abstract void _connect( boolean autoCommit )
		throws SQLException;

	/**
	 * Defaults to auto-commit on.
	 */
	public boolean connect()
	{
		return connect( true );
	}

	public boolean connect( boolean autoCommit )
	{
		try
		{
			_connect( autoCommit );

			return true;
		}
		catch( Exception e )
		{
			// Unlike the other forms here, this logs the stack trace as well as the message.
			cat.error(e.getMessage(), e);
			return false;
		}
	}

	public abstract void _disconnect()
		throws Exception;

	/**
	 * Failures are discarded silently; use disconnect(boolean) to learn whether ending the session
	 * worked.
	 */
	public void disconnect()
	{
		try
		{
			_disconnect();
		}
		catch( Exception e )
		{
		}
	}

	public abstract void _disconnect( boolean commit )
		throws SQLException;

	/**
	 * Returns false, after logging, when ending the transaction failed, such as a failed commit.
	 */
	public boolean disconnect( boolean commit )
	{
		try
		{
			_disconnect( commit );
			return true;
		}
		catch( Exception e )
		{
			cat.error(e.getMessage());
			return false;
		}
	}

	public abstract ResultSet _executeQuery( String s )
		throws SQLException;

	/**
	 * Returns null on any failure, so callers must check for null before use; a failure is not
	 * logged.
	 */
	public ResultSet executeQuery( String s )
	{
		try
		{
			return _executeQuery( s );
		}
		catch( Exception e )
		{
			return null;
		}
	}




	public abstract void _executeUpdate( String s )
		throws SQLException;

	/**
	 * False on failure, with the cause discarded.
	 */
	public boolean executeUpdate( String s )
	{
		try
		{
			_executeUpdate( s );

			return true;
		}
		catch( Exception e )
		{
			return false;
		}
	}





	public abstract void _alterTable( String s )
		throws SQLException;

	/**
	 * False on failure, with the cause discarded.
	 */
	public boolean alterTable( String s )
	{
		try
		{
			_alterTable( s );

			return true;
		}
		catch( Exception e )
		{
			return false;
		}
	}




	public abstract void _deleteTable( String s )
		throws Exception;

	/**
	 * False on failure, with the cause discarded.
	 */
	public boolean deleteTable( String s )
	{
		try
		{
			_deleteTable( s );

			return true;
		}
		catch( Exception e )
		{
			return false;
		}
	}



	public abstract int _executeInsert( String tableName, String[] colNames, Object[] colValues, String[] colTypes )
		throws SQLException, IOException;

	/**
	 * The int result of _executeInsert is dropped; only success or failure reaches the caller.
	 */
	public boolean executeInsert( String tableName, String[] colNames, Object[] colValues, String[] colTypes )
	{
		try
		{
			_executeInsert( tableName, colNames, colValues, colTypes );
			return true;
		}
		catch (Throwable e)
		{
			cat.error(e.getMessage());
			return false;
		}
	}




	public abstract void _executeInsert( String tableName, String colNames, String colValues, String dataColName, String data, String dateColName, Timestamp date )
		throws SQLException, IOException;

	/**
	 * Catches Throwable and logs only the message, so the stack trace is lost.
	 */
	public boolean executeInsert( String tableName, String colNames, String colValues, String dataColName, String data, String dateColName, Timestamp date )
	{
		try
		{
			_executeInsert( tableName, colNames, colValues, dataColName, data, dateColName, date );
			return true;
		}
		catch ( Throwable e )
		{
			cat.error(e.getMessage());
			return false;
		}
	}


	public abstract boolean _createTableConstraint(String tableName, String constraintName, String[] cols) throws SQLException;
	/**
	 * The boolean from _createTableConstraint is ignored; true is returned whenever no exception
	 * is thrown, even if the subclass returned false.
	 */
	public boolean createTableConstraint(String tableName, String constraintName, String[] cols)
	{
		try
		{
			_createTableConstraint(tableName, constraintName, cols);
			return true;
		}
		catch (Throwable e)
		{
			cat.error(e.getMessage());
			return false;
		}
	}

	public abstract boolean _dropTableConstraint(String tableName, String constraintName) throws SQLException;
	/**
	 * As with createTableConstraint, the subclass's boolean is ignored and only an exception
	 * yields false.
	 */
	public boolean dropTableConstraint(String tableName, String constraintName)
	{
		try
		{
			_dropTableConstraint(tableName, constraintName);
			return true;
		}
		catch (Throwable e)
		{
			cat.error(e.getMessage());
			return false;
		}
	}

	public abstract String _initiateMelsaNiaKeyDefinition(String tableName, String columnName) throws SQLException;
	/**
	 * Returns the subclass's definition string, or null after logging if it throws.
	 */
	public String initiateMelsaNiaKeyDefinition(String tableName, String columnName)
	{
		try
		{
			return _initiateMelsaNiaKeyDefinition(tableName, columnName);
		}
		catch (Throwable e)
		{
			cat.error(e.getMessage());
			return null;
		}
	}


	public abstract boolean _alterTableModifyColumn(String tableName, String columnName, String newType) throws SQLException;
	/**
	 * Only an exception yields false; the subclass's boolean is ignored.
	 */
	public boolean alterTableModifyColumn(String tableName, String columnName, String newType)
	{
		try
		{
			_alterTableModifyColumn(tableName, columnName, newType);
			return true;
		}
		catch (Throwable e)
		{
			cat.error(e.getMessage());
			return false;
		}
	}

	public abstract boolean _alterTableAddColumn(String tableName, String columnName, String newType) throws SQLException;
	/**
	 * Only an exception yields false; the subclass's boolean is ignored.
	 */
	public boolean alterTableAddColumn(String tableName, String columnName, String newType)
	{
		try
		{
			_alterTableAddColumn(tableName, columnName, newType);
			return true;
		}
		catch (Throwable e)
		{
			cat.error(e.getMessage());
			return false;
		}
	}

	public abstract boolean _alterTableDropColumn(String tableName, String columnName) throws SQLException;
	/**
	 * Only an exception yields false; the subclass's boolean is ignored.
	 */
	public boolean alterTableDropColumn(String tableName, String columnName)
	{
		try
		{
			_alterTableDropColumn(tableName, columnName);
			return true;
		}
		catch (Throwable e)
		{
			cat.error(e.getMessage());
			return false;
		}
	}

}
