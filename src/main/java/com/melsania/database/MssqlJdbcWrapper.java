/*
 * Adapts the generic JDBC wrapper to SQL Server. It supplies SQL Server syntax pieces (TOP n,
 * bitwise &, + concatenation, the dbo. prefix, an identity key column) and runs inserts, updates,
 * delete-then-insert replaces and ALTER TABLE statements. Each of these builds SQL text by
 * concatenation and binds the remaining values through prepared statements. Most data methods
 * first note whether the inherited connection `con` is already open. If it is not, they call
 * _connect(false) and later _disconnect; if it is, several turn auto-commit off and restore it
 * afterwards. When no DataSource is given, connections come from a pool manager looked up by
 * database URL with properties built in the constructor.
 */
package com.melsania.database;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Members such as con, _connect, _disconnect, undoFailedWork, getRowKey, _alterTable,
 * decodeParameter and getDatabaseMetaData are used unqualified with no local declaration, so they
 * come from the jdbcWrapper hierarchy.
 */
public class MssqlJdbcWrapper extends jdbcWrapper {
    /**
     * JDBC URL prefixes exposed through the two static getters below, so callers can build URLs
     * without repeating the literals.
     */
    static final String driver2k0String = "jdbc:microsoft:sqlserver:";
    static final String driver2k5String = "jdbc:sqlserver:";
    /**
     * Column definition returned by both key-definition methods regardless of their arguments: an
     * int identity column seeded at 1, stepping by 1, as the primary key.
     */
    private static final String melsaNiaKeyDefinition = "int not null identity(1,1) primary key";
    private static Logger cat = Logger.getLogger(MssqlJdbcWrapper.class);
    /**
     * Both stay null when the constructor receives a DataSource; getConnection dereferences
     * poolManagerHandler, so it relies on the no-DataSource path having set these.
     */
    private PoolManagerHandler poolManagerHandler = null;
    private Properties props = null;

    public static String getDriver2000String() {
        return driver2k0String;
    }

    public static String getDriver2005String() {
        return driver2k5String;
    }

    /**
     * Asks the handler for the pool matching this URL and the constructor's properties, then
     * borrows a connection from that pool.
     */
    protected Connection getConnection(String theDatabaseURL) throws Exception {
        PoolManager poolManager = poolManagerHandler.getPoolManager(theDatabaseURL, props);
        return poolManager.getConnection();
    }

    public MssqlJdbcWrapper(String theDatabaseURL,
                            DataSource theDataSource, String theDriver) {
        super(theDatabaseURL, theDataSource);


        // Pool properties are built only without a DataSource: the URL and driver come from the
        // arguments, the TOTAL and MIN keys get 50 and 10, and user and password come from
        // decodeParameter.
        if (theDataSource == null) {
            props = new Properties();
            props.setProperty(PoolManagerHandler.DBURL, theDatabaseURL);
            props.setProperty(PoolManagerHandler.DRIVER, theDriver);
            props.setProperty(PoolManagerHandler.TOTAL, "50");
            props.setProperty(PoolManagerHandler.MIN, "10");
            props.setProperty(PoolManagerHandler.USER, decodeParameter("USER"));
            props.setProperty(PoolManagerHandler.PASSWORD, decodeParameter("PASSWORD"));
            props.setProperty("DriverClass", theDriver);
            // A failed handler lookup is logged, not thrown, so the object is still built but
            // poolManagerHandler stays null; with debug enabled the URL and full exception are
            // logged, otherwise only a generic error.
            try {
                poolManagerHandler = PoolManagerController.getPoolManagerHandler();
            } catch (Exception e) {
                if (cat.isDebugEnabled()) {
                    cat.debug("Exception creating Connection Pool Manager for " + theDatabaseURL, e);
                } else
                    cat.error("Exception creating Connection Pool Manager");
            }
        }
    }

    /**
     * Uses con directly with no connect or disconnect, so the caller must already hold an open
     * connection; the where text is inserted verbatim, e.g. table "t", column "body", where "id =
     * 5" gives "UPDATE t SET body = ? WHERE id = 5".
     */
    public boolean updateClob(String tablename,
                              String clobName,
                              String clobValue,
                              String where)
            throws SQLException, IOException {
        StringBuffer updateStringBuf = new StringBuffer();
        updateStringBuf.append("UPDATE ");
        updateStringBuf.append(tablename);
        updateStringBuf.append(" SET ");
        updateStringBuf.append(clobName);
        updateStringBuf.append(" = ? WHERE ");
        updateStringBuf.append(where);

        PreparedStatement cs = con.prepareStatement(updateStringBuf.toString());

        cs.setString(1, clobValue);

        // Success means exactly one row changed; zero or several matching rows both yield false.
        boolean returnVal = cs.executeUpdate() == 1;

        cs.close();

        return returnVal;
    }

    public String getClobResult(ResultSet theResultSet,
                                String theColumnName)
            throws SQLException, IOException {
        // The SQL Server driver returns the text column directly as a String, so no Clob stream
        // handling is needed.
        return theResultSet.getString(theColumnName);
    }

    public byte[] getClobResultAsBinary(ResultSet theResultSet,
                                        String theColumnName)
            throws SQLException, IOException {
        return theResultSet.getBytes(theColumnName);
    }

    /**
     * Copies the column's binary stream into a byte array in chunks of up to 100000 bytes. It
     * returns null for SQL NULL and also when a SQLException occurs, which is logged rather than
     * thrown; IOExceptions from reading do propagate.
     */
    public byte[] getBlobResult(ResultSet allResultRows,
                                String columnName)
            throws SQLException, IOException {
        try {
            InputStream stream = allResultRows.getBinaryStream(columnName);
            if (stream == null)
                return null; // SQL NULL

            byte buffer[] = new byte[100000];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                while (true) {
                    synchronized (buffer) {
                        int amountRead = stream.read(buffer);
                        if (amountRead == -1)
                            break;
                        baos.write(buffer, 0, amountRead);
                    }
                }
            } finally {
                if (stream != null)
                    stream.close();
                if (baos != null)
                    baos.close();
            }
            return (baos.toByteArray());
        } catch (SQLException s) {
            cat.error("Error reading BLOB", s);
        }
        return null;
    }

    /**
     * Builds "INSERT INTO t(cols) VALUES(vals)" from pre-rendered fragments plus optional clob and
     * timestamp placeholders. For example, nonClobParams "a,b", nonPrcClobParams "1,'x'", clobName
     * "c" and setDateName "d" give "INSERT INTO t(a,b,c,d) VALUES(1,'x',?,?)".
     */
    public void _executeInsert(String tableName,
                               String nonClobParams,
                               String nonPrcClobParams,
                               String clobName,
                               String clobValue,
                               String setDateName,
                               Timestamp setDateValue)
            throws SQLException, IOException {
        StringBuffer statementBuf;
        boolean needComma = false;
        boolean returnVal = false;
        // Records whether the caller already had a connection, so that only a connection opened
        // here is closed in the finally block.
        boolean connected = (con != null);

        try {
            if (!connected) {
                _connect(false);
            }

            statementBuf = new StringBuffer();
            statementBuf.append("INSERT INTO ");
            statementBuf.append(tableName);
            statementBuf.append("(");

            if (nonClobParams != null) {
                statementBuf.append(nonClobParams);
                needComma = true;

            }

            if (clobName != null) {
                if (needComma)
                    statementBuf.append(",");
                needComma = true;
                statementBuf.append(clobName);
            }

            if (setDateName != null) {
                if (needComma)
                    statementBuf.append(",");
                needComma = true;
                statementBuf.append(setDateName);
            }

            statementBuf.append(") VALUES(");

            // The value fragment nonPrcClobParams is appended only when the column fragment
            // nonClobParams is non-null, so the two must be supplied together and list the same
            // number of items.
            if (nonClobParams != null) {
                statementBuf.append(nonPrcClobParams);
                needComma = true;
            } else
                needComma = false;

            if (clobName != null) {
                if (needComma)
                    statementBuf.append(",");
                needComma = true;
                statementBuf.append("?");
            }

            if (setDateName != null) {
                if (needComma)
                    statementBuf.append(",");
                needComma = true;
                statementBuf.append("?");
            }

            statementBuf.append(")");

            cat.debug("MySQL: Insert Statement: " + statementBuf.toString());

            PreparedStatement cs = con.prepareStatement(statementBuf.toString());

            // Placeholder numbering follows the order the placeholders were appended: the clob
            // value first, then the timestamp.
            int position = 1;

            if (clobName != null) {
                cs.setString(position++, clobValue);
            }

            if (setDateName != null) {
                cs.setTimestamp(position++, setDateValue);
            }
            returnVal = cs.executeUpdate() == 1;

            cs.close();
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            cat.debug(e);
            throw new SQLException(e.getMessage());
        } finally {
            try {
                if (!connected) {
                    _disconnect(true);
                }
            } catch (Exception e) {
                cat.error(e.getMessage());
                throw e;
            }
        }
    }

    /**
     * Builds "UPDATE t SET nonClob, clob = ?, date = ? WHERE whereDefault AND dateCol =
     * 'whereDate'" from optional pieces. It returns true when one or more rows changed, and
     * catches and logs every exception, returning false instead of throwing.
     */
    public boolean executeUpdate(String tablename,
                                 String nonClobParams,
                                 String clobName,
                                 String clobValue,
                                 String setDateName,
                                 Timestamp setDateValue,
                                 String whereDefault,
                                 String whereDateName,
                                 Timestamp whereDate) {
        StringBuffer updateStatementBuf;
        boolean needComma = false;
        boolean returnVal = false;
        boolean connected = (con != null);
        PreparedStatement cs = null;

        try {
            if (!connected) {
                _connect(false);
            }

            updateStatementBuf = new StringBuffer();
            updateStatementBuf.append("UPDATE ");
            updateStatementBuf.append(tablename);
            updateStatementBuf.append(" SET ");

            if (nonClobParams != null) {
                updateStatementBuf.append(nonClobParams);
                needComma = true;
            }

            if (clobName != null) {
                if (needComma)
                    updateStatementBuf.append(',');
                updateStatementBuf.append(clobName);
                updateStatementBuf.append(" = ?");
                needComma = true;
            }

            if (setDateName != null) {
                if (needComma)
                    updateStatementBuf.append(',');
                updateStatementBuf.append(setDateName);
                updateStatementBuf.append(" = ?");
                needComma = true;
            }

            // WHERE is added only when a condition exists; with both condition arguments null the
            // update applies to every row of the table.
            if ((whereDefault != null) || (whereDateName != null)) {
                updateStatementBuf.append(" WHERE ");
            }

            // needComma is reused here to mean "an AND separator is needed before the next
            // condition".
            needComma = false;

            if (whereDefault != null) {
                needComma = true;
                updateStatementBuf.append(whereDefault);
            }

            // The date condition is inlined as quoted Timestamp.toString text rather than bound,
            // so whereDate must be non-null whenever whereDateName is given.
            if (whereDateName != null) {
                if (needComma)
                    updateStatementBuf.append(" AND ");

                updateStatementBuf.append(whereDateName);
                updateStatementBuf.append(" = '");
                updateStatementBuf.append(whereDate.toString());
                updateStatementBuf.append("'");
                needComma = true;
            }

            cat.debug("MySQL: Update Statement: " + updateStatementBuf.toString());

            cs = con.prepareStatement(updateStatementBuf.toString());

            int position = 1;

            if (clobName != null) {
                cs.setString(position++, clobValue);
            }

            if (setDateName != null) {
                cs.setTimestamp(position++, setDateValue);
            }

            returnVal = cs.executeUpdate() >= 1;

            cs.close();
        } catch (Exception e) {
            cat.error("Exception in update: " + e);
            returnVal = false;
            try {
                if (cs != null)
                    cs.close();
            } catch (Exception ee) {
                if (cat.isDebugEnabled()) cat.debug("Ignoring exception ", ee);
            }
        }

        // Runs after both the success and the failure path; a failure while disconnecting turns
        // the result to false.
        try {
            if (!connected) {
                _disconnect(true);
            }
        } catch (Exception e) {
            cat.error(e.getMessage());
            returnVal = false;
        }

        return returnVal;
    }

    /**
     * Always logs an error and returns null; there is no SQL Server implementation.
     */
    public Object invokeFunction(String functionName) {
        cat.error("Not implemented for SQL Server");
        return null;
    }

    /**
     * executeReplace(String tableName,
     * String[] paramNames,
     * Object[] paramValues)
     *
     * @param tableName   The name of the table in which the replace statement will execute
     * @param paramNames  An ordered list of names of parameters in SQL query
     * @param paramValues An ordered list of parameter values for the parameters added to paramName
     * @return true on success false on failure
     */
    public boolean executeReplace(String tableName,
                                  String[] paramNames,
                                  Object[] paramValues) {
        boolean retVal = true;
        // Name and value arrays must be the same length; on a mismatch the method returns false
        // without touching the database.
        if (paramNames.length != paramValues.length) {
            cat.error("Parameter name values mismatch: " + paramNames.length + " parameter names, " + paramValues.length + " parameter values");
            retVal = false;
        } else {
            boolean connected = (con != null);
            boolean autocom = false;

            StringBuffer replaceString = new StringBuffer(255);
            PreparedStatement stmt = null;
            try {
                if (!connected) {
                    _connect(false);
                } else {
                    autocom = con.getAutoCommit();
                    con.setAutoCommit(false);
                }

                replaceString.append("DELETE FROM ");
                replaceString.append(tableName);
                replaceString.append(" WHERE ");

                // Every name except the last becomes a key column of the DELETE, so the last entry
                // is the replaced value. For example, names [a,b,c] give "DELETE FROM t WHERE a =
                // ? AND b = ?;".
                for (int i = 0; i < paramNames.length - 1; i++) {
                    replaceString.append(paramNames[i]);
                    if (i < paramNames.length - 2)
                        replaceString.append(" = ? AND ");
                }
                // set the last param
                replaceString.append(" = ?;");

                stmt = con.prepareStatement(replaceString.toString());
                int i;
                // start assigning objects
                for (i = 0; i < paramValues.length - 1; i++) {
                    Object obj = paramValues[i];

                    if (obj instanceof String)
                        stmt.setString(i + 1, (String) obj);
                    else {
                        cat.error("executeReplace: BAD PARAM TYPE");
                        retVal = false;
                    }
                }

                if (retVal) {
                    stmt.executeUpdate();

                    // After the DELETE, every name and value, including the last, goes into the
                    // INSERT, e.g. "INSERT INTO t (a, b, c) VALUES (?, ?, ?);".
                    replaceString = new StringBuffer(255);

                    replaceString.append("INSERT INTO ");
                    replaceString.append(tableName);
                    replaceString.append(" (");

                    for (i = 0; i < paramNames.length; i++) {
                        replaceString.append(paramNames[i]);
                        if (i < paramNames.length - 1)
                            replaceString.append(", ");
                    }

                    replaceString.append(") VALUES (");

                    for (i = 0; i < paramValues.length; i++) {
                        replaceString.append("?");
                        if (i < paramValues.length - 1)
                            replaceString.append(", ");
                    }

                    replaceString.append(");");


                    stmt.close();
                    stmt = con.prepareStatement(replaceString.toString());
                    // INSERT values may be String or byte[]; any other type, including null, fails
                    // the replace before execution.
                    for (i = 0; i < paramValues.length; i++) {
                        Object obj = paramValues[i];

                        if (obj instanceof String)
                            stmt.setString(i + 1, (String) obj);
                        else if (obj instanceof byte[])
                            stmt.setBytes(i + 1, (byte[]) obj);
                        else {
                            retVal = false;
                            cat.error("executeReplace: BAD PARAM TYPE");
                        }
                    }

                    if (retVal) {
                        // The replace succeeds only if the INSERT adds exactly one row; the number
                        // of rows the DELETE removed is not checked.
                        retVal = stmt.executeUpdate() == 1;
                    }
                }
            } catch (Exception e) {
                // replaceString holds whichever statement was being built when the failure
                // happened, the DELETE or the INSERT.
                cat.error("executeReplace(): error with statement " + replaceString.toString());
                cat.error("Exception: " + e);
                retVal = false;
            } finally {
                try {
                    if (stmt != null)
                        stmt.close();
                } catch (Exception e) {
                    if (cat.isDebugEnabled()) cat.debug("Ignoring exception ", e);
                }
                if (connected) {
                    // A failed replace on an auto-commit connection must not commit its delete.
                    if (!retVal)
                        undoFailedWork(autocom);
                    try {
                        con.setAutoCommit(autocom);
                    } catch (Exception e) {
                        cat.warn("executeReplace(): Failed to reset AutoCommit State");
                    }
                } else {
                    // A connection opened here is handed the outcome through _disconnect(retVal),
                    // and a failure there turns the result to false.
                    try {
                        _disconnect(retVal);
                    } catch (Exception e) {
                        cat.error(e.getMessage());
                        retVal = false;
                    }
                }
            }
        }

        return retVal;
    }

    public boolean executeUpdate(String tablename, String[] colNames, Object[] colValues, String[] colTypes)
            throws Exception {
        // Passing null condition types makes every "where" column compare with "=".
        return executeUpdate(tablename, colNames, colValues, colTypes, null);
    }

    /**
     * Updates one table from parallel arrays. Non-"where" columns form the SET list and
     * "where"/"where-direct" columns form the WHERE clause. For example, names [name, body, id],
     * types [string, clob, where] and values ["x","long text","7"] give "UPDATE t SET name =
     * ?,body = ? WHERE id = ?", bound to "x", a 9-character reader, then "7".
     */
    public boolean executeUpdate(String tablename, String[] colNames, Object[] colValues, String[] colTypes, String[] conditionTypes)
            throws Exception {
        boolean returnVal = true;
        boolean autocom = false;

        boolean connected = (con != null);
        StringBuffer statement = null;
        CallableStatement cs = null;

        try {
            if (!connected) {
                _connect(false);
            }
            // Disable autocommit for the update; the previous setting is restored after it, and a failed
            // update on an auto-commit connection is rolled back first.
            else {
                autocom = con.getAutoCommit();
                con.setAutoCommit(false);
            }

            statement = new StringBuffer("UPDATE " + tablename + " SET ");
            boolean addedParam = false;
            for (int i = 0; i < colNames.length; i++) {
                if (colTypes[i].equals("where") || colTypes[i].equals("where-direct")) {
                    continue;
                }
                if (addedParam) {
                    statement.append(",");
                }
                statement.append(colNames[i]);
                addedParam = true;

                if (addedParam) {
                    statement.append(" = ");
                }
                // clob, blob, timestamp and string columns get placeholders. A date gets a
                // placeholder only when its value is non-null, otherwise the literal null. Any
                // other tag inlines value.toString(), so that value must not be null.
                if (colTypes[i].equals("clob")) {
                    statement.append("?");
                } else if (colTypes[i].equals("blob")) {
                    statement.append("?");
                } else if (colTypes[i].equals("timestamp")) {
                    statement.append("?");
                } else if (colTypes[i].equals("date")) {
                    if (colValues[i] != null)
                        statement.append("?");
                    else
                        statement.append("null");
                } else if (colTypes[i].equals("string")) {
                    statement.append("?");
                } else {
                    statement.append(colValues[i].toString());
                }
            }

            statement.append(" WHERE ");

            boolean firstCondition = true;
            for (int i = 0; i < colNames.length; i++) {
                if (colTypes[i].equals("where") || colTypes[i].equals("where-direct")) {
                    if (!firstCondition)
                        statement.append(" AND ");

                    firstCondition = false;

                    statement.append(colNames[i]);
                    String operator;
                    // conditionTypes is indexed like colNames; a null array, null entry or empty
                    // entry falls back to "=".
                    if (conditionTypes == null)
                        operator = null;
                    else
                        operator = conditionTypes[i];

                    if (operator == null || operator.length() == 0)
                        operator = "=";

                    // "where-direct" values are inlined as raw SQL text and must be Strings;
                    // "where" values are bound later.
                    if (colTypes[i].equals("where-direct")) {
                        statement.append(" ");
                        statement.append(operator);
                        statement.append(" ");
                        statement.append((String) colValues[i]);
                    } else {
                        statement.append(" ");
                        statement.append(operator);
                        statement.append(" ?");
                    }
                }
            }

            cs = con.prepareCall(statement.toString());
            int position = 1;

            // Binds SET values in the same column order used to build the SET list. Null dates are
            // skipped here, matching the literal null written earlier, so later positions stay
            // aligned.
            for (int i = 0; i < colNames.length; i++) {
                String type = colTypes[i];
                Object value = colValues[i];

                if (type.equals("timestamp")) {
                    cs.setTimestamp(position++, (Timestamp) value);
                } else if (type.equals("date")) {
                    if (value != null)
                        cs.setDate(position++, (Date) value);
                } else if (type.equals("clob")) {
                    StringReader bfr = new StringReader((String) value);
                    cs.setCharacterStream(position++, bfr, ((String) value).length());
                } else if (type.equals("blob")) {
                    cs.setBinaryStream(position++, new ByteArrayInputStream((byte[]) colValues[i]), ((byte[]) colValues[i]).length);
                } else if (type.equals("string")) {
                    cs.setString(position++, (String) value);
                }
            }

            // Condition values are bound only after all SET values, because the WHERE placeholders
            // follow the SET placeholders in the text. A null value becomes the text "null"
            // through String.valueOf.
            for (int i = 0; i < colNames.length; i++) {
                if (colTypes[i].equals("where")) {
                    cs.setString(position++, String.valueOf((String) colValues[i]));
                }
            }

            if (cat.isDebugEnabled()) cat.debug("statement.toString() :" + statement.toString());

            // Zero matched rows yields false, which executeUpdateOrInsert takes as its signal to
            // insert instead.
            returnVal = cs.executeUpdate() >= 1;
            cs.close();
            // On success a caller's auto-commit setting is restored here; the failure path leaves
            // that to undoFailedWork.
            if (connected) {
                con.setAutoCommit(autocom);
            }
        } catch (Exception e) {
            // ignore an exception at closing of the cursor
            try {
                // cs is still null if the failure happened before prepareCall; the resulting
                // exception is swallowed by the inner catch.
                cs.close();
            } catch (Exception ee) {
                if (cat.isDebugEnabled()) cat.debug("Ignoring exception ", ee);
            }
            cat.error("Exception in update: " + e + "\n" + statement, e);

            returnVal = false;
            if (connected)
                undoFailedWork(autocom);
        }
        // Runs outside the try, so an exception from disconnecting propagates to the caller.
        if (!connected) {
            _disconnect(returnVal);
        }

        // On failure with debug logging, every column's name, type tag and value is dumped to help
        // trace the bad statement.
        if (!returnVal && cat.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            sb.append("Context {");
            for (int i = 0; i < colNames.length; i++) {
                sb.append("\t").append(colNames[i]).append("[").append(colTypes[i]).append("]=").append(colValues[i]).append("\n");
            }
            sb.append("}");
            cat.debug(sb.toString());
        }
        return returnVal;
    }

    /**
     * Implements a fault tolerant "replace" of rows in the database by first
     * attemting to execute an <code>UPDATE</code> on the row(s) and, if this
     * fails, then <code>INSERT</code> the row (s) instead. Imagine "UPSERTS".
     */
    public boolean executeUpdateOrInsert(String tablename, String[] colNames, Object[] colValues, String[] colTypes) throws Exception {

        // Return
        boolean returnVal;

        // This method will either INSERT the UPDATE or row depending on
        // what success is achieved above.  If the requested update failed
        // then we'll INSERT ("UPSERT").
        returnVal = executeUpdate(tablename, colNames, colValues, colTypes);
        // Any false result from the update, whether no rows matched or an error was caught, leads
        // to an insert. The method still returns true whenever no exception escapes, and the
        // insert's row key is not examined.
        if (!returnVal) {
            _executeInsert(tablename, colNames, colValues, colTypes);
        }

        // Return
        return (true);

    }
    /**
     * Implements a fault tolerant "replace" of rows in the database by first
     * attemting to execute an <code>UPDATE</code> on the row(s) and, if this
     * fails, then <code>INSERT</code> the row (s) instead. Imagine "UPSERTS".
     */

    public boolean executeUpdateOrInsert(String tablename, String[] colNames,
                                         Object[] colValues, String[] colTypes, String[] conditionTypes)
            throws Exception {
        // This method will either INSERT the UPDATE or row depending on
        // what success is achieved above.  If the requested update failed
        // then we'll INSERT ("UPSERT").
        boolean returnVal = executeUpdate(tablename, colNames, colValues, colTypes, conditionTypes);
        // conditionTypes affect only the update attempt. The insert skips only "where" columns, so
        // a "where-direct" column falls into the inlined-value branch there.
        if (!returnVal) {
            _executeInsert(tablename, colNames, colValues, colTypes);
        }
        return (true);
    }

    /**
     * Deletes rows matching all "where" columns, then inserts the remaining columns and returns
     * the generated key from getRowKey. For example, names [id, name], types [where, string] and
     * values ["7","x"] run "DELETE FROM t WHERE id = ?" with "7", then "INSERT INTO t(name)
     * VALUES(?)" with "x".
     */
    public int _executeInsert(String tableName,
                              String[] colNames,
                              Object[] colValues,
                              String[] colTypes)
            throws SQLException, IOException {
        // Return
        int rowkey = -1;
        boolean returnVal = true;
        boolean autocom = false;

        boolean connected = (con != null);
        StringBuffer statement = null;
        PreparedStatement cs = null;

        try {
            if (!connected) {
                _connect(false);
            }
            // Disable autocommit for the insert; the previous setting is restored after it, and a failed
            // insert on an auto-commit connection is rolled back first.
            else {
                autocom = con.getAutoCommit();
                con.setAutoCommit(false);
            }

            // A check to see of a "where" condition was assigned to this
            // record.  If so, then DELETE.
            StringBuffer deleteStmt = new StringBuffer();
            // firstCondition stays true when no "where" column exists, and the DELETE is then
            // skipped entirely.
            boolean firstCondition = true;
            for (int i = 0; i < colNames.length; i++) {
                if (colTypes[i].equals("where")) {
                    if (!firstCondition)
                        deleteStmt.append(" AND ");
                    else {
                        firstCondition = false;
                        deleteStmt.append("DELETE FROM " + tableName + " WHERE ");
                    }

                    deleteStmt.append(colNames[i] + " = ?");
                }
            }
            // If a "where" condition was assigned, execute the DELETE.
            if (!firstCondition) {
                cs = con.prepareCall(deleteStmt.toString());
                int deletePosition = 1;
                for (int i = 0; i < colNames.length; i++) {
                    if (colTypes[i].equals("where")) {
                        cs.setString(deletePosition++, String.valueOf((String) colValues[i]));
                    }
                }
                // The DELETE's result is overwritten by the INSERT below, so deleting zero or
                // several rows does not affect the outcome.
                returnVal = (cs.executeUpdate() == 1);
                cs.close();
            }

            statement = new StringBuffer("INSERT INTO " + tableName + "(");

            boolean addedParam = false;
            for (int i = 0; i < colNames.length; i++) {
                // Skip where-condition columns.
                if (colTypes[i].equals("where"))
                    continue;

                if (addedParam)
                    statement.append(",");
                statement.append(colNames[i]);
                addedParam = true;
            }

            statement.append(") VALUES(");
            addedParam = false;

            // Unlike executeUpdate, dates always get a placeholder here; a null date is bound with
            // setNull(Types.DATE) instead of inlined.
            for (int i = 0; i < colNames.length; i++) {
                // Skip where-condition columns.
                if (colTypes[i].equals("where"))
                    continue;

                if (addedParam)
                    statement.append(",");

                if (colTypes[i].equals("clob")) {
                    statement.append("?");
                } else if (colTypes[i].equals("blob")) {
                    statement.append("?");
                } else if (colTypes[i].equals("timestamp")) {
                    statement.append("?");
                } else if (colTypes[i].equals("date")) {
                    statement.append("?");
                } else if (colTypes[i].equals("string")) {
                    statement.append("?");
                } else
                    statement.append(colValues[i].toString());

                addedParam = true;
            }

            statement.append(")");
            // Generated keys are requested so getRowKey can read the identity value of the new
            // row; rowkey stays -1 if a failure comes first.
            cs = con.prepareStatement(statement.toString(), Statement.RETURN_GENERATED_KEYS);
            int position = 1;

            for (int i = 0; i < colNames.length; i++) {
                if (colTypes[i].equals("timestamp")) {
                    cs.setTimestamp(position++, (Timestamp) colValues[i]);
                } else if (colTypes[i].equals("date")) {
                    if (colValues[i] != null) {
                        cs.setDate(position++, (java.sql.Date) colValues[i]);
                    } else
                        cs.setNull(position++, Types.DATE);
                } else if (colTypes[i].equals("clob")) {
                    StringReader bfr = new StringReader((String) colValues[i]);
                    cs.setCharacterStream(position++, bfr, ((String) colValues[i]).length());
                } else if (colTypes[i].equals("blob")) {
                    cs.setBinaryStream(position++, new ByteArrayInputStream((byte[]) colValues[i]), ((byte[]) colValues[i]).length);
                } else if (colTypes[i].equals("string")) {
                    cs.setString(position++, (String) colValues[i]);
                }
            }

            returnVal = (cs.executeUpdate() == 1);
            rowkey = getRowKey(cs);
            cs.close();
            if (connected) {
                con.setAutoCommit(autocom);
            }
        } catch (SQLException | RuntimeException e) {

            cat.error("Exception in insert: " + e.getMessage() + "\n" + statement, e);
            returnVal = false;
            if (connected)
                undoFailedWork(autocom);
            throw e;
        } finally {
            try {
                // cs may be null if the failure came before any statement was prepared; that
                // exception is ignored like any other close failure.
                cs.close();
            } catch (Exception e) {
                if (cat.isDebugEnabled())
                    cat.debug("Ignored exception at closing the cursor", e);
            }
            // A connection opened here and not successful is disconnected with false before the
            // exception or return leaves the method.
            if (!connected && !returnVal) _disconnect(false);
        }

        // Reached only when no exception was thrown; the connection opened here is disconnected
        // with the insert's outcome.
        try {
            if (!connected) {
                _disconnect(returnVal);
            }
        } catch (Exception e) {
            cat.error(e.getMessage());
            throw e;
        }

        // returnVal is forced to false, so the context dump below runs on every call while debug
        // logging is enabled.
        returnVal = false;
        // Return
        if (!returnVal && cat.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            sb.append("Context {");
            for (int i = 0; i < colNames.length; i++) {
                sb.append("\t").append(colNames[i]).append("[").append(colTypes[i]).append("]=").append(colValues[i]).append("\n");
            }
            sb.append("}");
            cat.debug(sb.toString());
        }
        return (rowkey);
    }

    /**
     * Calls close() on the connection, logging any failure.
     */

    protected void closeConnection() {

        try {
            con.close();
        } catch (Exception e) {
            cat.error("Error trying to disconnect", e);
        }

    }

    /**
     * Doubles each single quote and skips past the inserted pair, e.g. "it's" becomes "it''s",
     * with the next search starting at index 4.
     */
    private static String replaceSingleQuotes(String value) {
        int quoteIndex = 0;

        while ((quoteIndex = value.indexOf('\'', quoteIndex)) != -1) {
            value = new StringBuffer().append(value.substring(0, quoteIndex)).append("''").
                    append(value.substring(quoteIndex + 1, value.length())).toString();
            quoteIndex = quoteIndex + 2;
        }
        return value;
    }

    public String fnName(String fn) {

        // Qualifies the function name with the dbo schema, e.g. "calc" becomes "dbo.calc".
        return ("dbo." + fn);

    }

    /**
     * Writes a SELECT TOP n query into sb, where what holds the select list and FROM part. For
     * example, what "distinct a FROM t", top 5 and orderBy "a" give "SELECT DISTINCT TOP 5 a FROM
     * t ORDER BY a".
     */
    public void selectTopN(StringBuffer sb,
                           StringBuffer what, int top,
                           String orderBy) {

        // SQL Server synax for getting a select top(n) is...
        //
        // SELECT DISTINCT TOP n fieldlist FROM tablelist
        //
        if (what.length() >= 8 && what.substring(0, 8).equalsIgnoreCase("DISTINCT")) {
            sb.append("SELECT DISTINCT TOP ");
            sb.append(top);
            sb.append(" ");
            sb.append(what.substring(9));
        } else {
            sb.append("SELECT TOP ");
            sb.append(top);
            sb.append(" ");
            sb.append(what);
        }
        if (orderBy != null) {
            sb.append(" ORDER BY ");
            sb.append(orderBy);
        }

    }


    public void bitAnd(StringBuffer sb,
                       String overWhat,
                       String withWhat) {
        // Writes a bitwise AND expression, e.g. "flags & 4", for use in a larger SQL string.
        sb.append(overWhat);
        sb.append(" & ");
        sb.append(withWhat);
    }

    /**
     * The key name is ignored; the same identity column definition is always returned.
     */
    public String initiateMelsaNiaKeyDefinition(String keyName) {
        return melsaNiaKeyDefinition;
    }

    public ResultSet getTableMetaData(String tablePattern)
            throws SQLException {

        // Null catalog, schema and type filters make this match every table type whose name fits
        // the pattern.
        return (getDatabaseMetaData().getTables(null, null, tablePattern, null));

    }

    public ResultSet getPrimaryKeysForTable(String table)
            throws SQLException {

        return (getDatabaseMetaData().getPrimaryKeys(null, null, table));

    }

    /**
     * An SQLException from _alterTable is rethrown, while any other exception is logged and
     * reported as false.
     */
    public boolean dropPrimaryKeyOfTable(String table)
            throws SQLException {
        try {
            _alterTable("ALTER TABLE " +
                    table +
                    " DROP PRIMARY KEY");
        } catch (SQLException e) {
            throw (e);
        } catch (Exception e) {
            cat.error(e.getMessage());
            return (false);
        }

        return (true);

    }

    public boolean createPrimaryKeyForTable(String table,
                                            String[] columns)
            throws SQLException {

        // A lone "col_openjawrowkey" column is already defined as the
        // identity primary key, so there is nothing to add.
        if ((columns.length == 1) && columns[0].equalsIgnoreCase("col_openjawrowkey"))
            return (true);

        // Builds, e.g. for columns [a,b], "ALTER TABLE t ADD PRIMARY KEY (a,b)"; an empty array
        // yields an empty column list.
        StringBuffer createStatement = new StringBuffer(1024);
        createStatement.
                append("ALTER TABLE ").
                append(table).
                append(" ADD PRIMARY KEY (");

        for (int i = 0; i < columns.length; i++) {
            if (i != 0)
                createStatement.append(",");

            createStatement.append(columns[i]);
        }

        createStatement.
                append(")");

        try {
            _alterTable(createStatement.toString());
        } catch (SQLException e) {
            throw (e);
        } catch (Exception e) {
            cat.error(e.getMessage());
            return (false);
        }

        return (true);
    }

    public ResultSet getIndicesForTable(String table)
            throws SQLException {

        // The true, true arguments request only unique indexes and allow approximate statistics.
        return (getDatabaseMetaData().getIndexInfo(null, null, table, true, true));

    }

    public ResultSet getColumnsOfTable(String table)
            throws SQLException {

        return (getDatabaseMetaData().getColumns(null, null, table, null));

    }

    /**
     * Adds a named UNIQUE constraint, e.g. "ALTER TABLE t ADD CONSTRAINT uq UNIQUE (a,b)". Unlike
     * the primary-key methods, it logs every exception, SQLException included, and returns false.
     */
    public boolean _createTableConstraint(String tableName,
                                          String constraintName,
                                          String[] columns)
            throws SQLException {

        StringBuffer ddl = new StringBuffer();
        ddl.
                append("ALTER TABLE ").
                append(tableName).
                append(" ADD CONSTRAINT ").
                append(constraintName).
                append(" UNIQUE (");

        for (int i = 0; i < columns.length; i++) {
            if (i != 0)
                ddl.append(",");

            ddl.append(columns[i]);
        }

        ddl.
                append(")");

        try {
            _alterTable(ddl.toString());
        } catch (Exception e) {
            cat.error(e.getMessage());
            return (false);
        }

        return (true);

    }

    public boolean _dropTableConstraint(String tableName,
                                        String constraintName)
            throws SQLException {

        // Always returns true once _alterTable completes; failures surface only as exceptions.
        _alterTable("ALTER TABLE " +
                tableName +
                " DROP CONSTRAINT " +
                constraintName);

        return (true);

    }

    public String _initiateMelsaNiaKeyDefinition(String tableName,
                                                String columnName) {
        // Both arguments are ignored; the shared identity column definition is returned.
        return melsaNiaKeyDefinition;
    }

    public boolean _alterTableModifyColumn(String tableName,
                                           String columnName,
                                           String newDescription)
            throws SQLException {

        // newDescription is the full new column definition appended after the name, e.g.
        // "varchar(50) null", as SQL Server's ALTER COLUMN form requires.
        _alterTable("ALTER TABLE " +
                tableName +
                " ALTER COLUMN " +
                columnName + " " +
                newDescription);

        return (true);

    }

    public boolean _alterTableAddColumn(String tableName,
                                        String columnName,
                                        String newDescription)
            throws SQLException {

        // SQL Server adds a column with plain ADD and no COLUMN keyword, so newDescription
        // supplies the type and options directly.
        _alterTable("ALTER TABLE " +
                tableName +
                " ADD " +
                columnName + " " +
                newDescription);

        return (true);

    }

    public boolean _alterTableDropColumn(String tableName,
                                         String columnName)
            throws SQLException {

        _alterTable("ALTER TABLE " +
                tableName +
                " DROP " +
                columnName);

        return (true);

    }

    public String sqlAppend(String string1,
                            String string2) {
        // SQL Server concatenates strings with +, and the result is space-padded so it can be
        // dropped into larger SQL, e.g. ("a","b") gives " a + b ".
        return (" " + string1 + " + " + string2 + " ");
    }
}
