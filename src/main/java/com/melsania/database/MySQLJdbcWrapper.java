/*
 * Builds and runs MySQL-specific SQL for a generic JDBC wrapper: it keeps a connection pool per
 * URL, reads LOB columns, builds and runs inserts, updates and replaces from column lists, changes
 * table structure and reads table metadata. Most write methods follow one pattern: note whether a
 * connection is already open, open one if not, build the SQL text in a StringBuffer, and bind
 * values to the ? placeholders in the same order they were appended. After executing, they either
 * restore autocommit on the caller's connection or disconnect the connection they opened. Table
 * names, column names and clause fragments go into the SQL text exactly as given; only values
 * bound to placeholders are passed separately. The pools table is static, so every wrapper for the
 * same URL uses the same pool.
 */
package com.melsania.database;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Database utility class for MySQL.
 */
public class MySQLJdbcWrapper extends jdbcWrapper {

    // Driver string ...
    static final String driverString = "jdbc:mysql:";

    private static Logger cat = Logger.getLogger(MySQLJdbcWrapper.class);

    /**
     * Column definition that _initiateMelsaNiaKeyDefinition returns for a row key column: an
     * auto-increment integer that is also the primary key.
     */
    private static final String melsaNiaKeyDefinition = "int not null auto_increment primary key";

    /**
     * Used only by the array-based _executeInsert to write whereDate values as a single run of
     * digits: four-digit year, then two-digit month, day, hour, minute and second, with no
     * separators.
     */
    SimpleDateFormat sd = new SimpleDateFormat("yyyyMMddHHmmss");

    public static String getDriverString() {
        return driverString;
    }

    /**
     * The URL and data source are passed to the superclass; closeConnection later chooses between
     * the pool and the data source depending on whether ds is null.
     */
    public MySQLJdbcWrapper(String url, DataSource ds) {
        super(url, ds);
    }

    /**
     * Maps each URL to its MySQLConnectionPool for every instance in the JVM; this class only adds
     * entries and reads them, and does not remove any.
     */
    private static Hashtable  pools = new Hashtable();


    /**
     * Gets or creates the pool for the URL and then asks that pool for a connection. If creating
     * the pool throws, the exception is logged rather than rethrown and the caller gets null; an
     * exception from the pool's own getConnection goes to the caller.
     */
    protected Connection getConnection(String url) throws Exception {

        MySQLConnectionPool myMySQLDBPool = null;

        try {
          // One lookup at a time, so that two first callers for a URL share one pool.
          synchronized (pools) {
            myMySQLDBPool = (MySQLConnectionPool)pools.get(url);
            
            if (myMySQLDBPool == null) {
                cat.debug("NO POOL EXISTS FOR " + url + " allocate a new one");
                myMySQLDBPool = new MySQLConnectionPool(url);
                pools.put(url,myMySQLDBPool);
            } else {
                cat.debug("Retrieved pool for  " + url+ " pool = " + myMySQLDBPool);
            }
          }
        } catch (Exception e) {
            cat.error("Problem loading MySQL JDBC Driver", e);
        } 

        // Reached with null only when the lookup or the pool constructor threw, because a
        // successful lookup always stores or finds a pool.
        if (myMySQLDBPool == null) {
            cat.error("Connection pool is null for url : " + url);
            return null;
        }

        Connection c = myMySQLDBPool.getConnection();
        cat.debug("GetConnection - " + c );
        return c;

    }

    /**
     * Builds UPDATE table SET clobName = ? WHERE value, where value is the raw where clause text,
     * and binds clobValue as a string. For example updateClob("doc","body","hi","id=5") runs
     * UPDATE doc SET body = ? WHERE id=5 with "hi" bound. It returns true whenever it returns
     * normally; a failure is thrown instead.
     */
    public boolean updateClob(String tableName, String clobName, String clobValue, String value) throws SQLException, IOException {

        StringBuffer updateStringBuf = new StringBuffer();

        cat.error("Dodgy updateClob from MySQLJDBCWrapper!!!");

        updateStringBuf.append("UPDATE ");
        updateStringBuf.append(tableName);
        updateStringBuf.append(" SET ");
        updateStringBuf.append(clobName);
        updateStringBuf.append(" = ? WHERE ");
        updateStringBuf.append(value);

        // connected records whether a connection was open on entry; only when it was not does this
        // method connect here and disconnect in the finally block, passing whether the update ran.
        boolean connected = (con != null);
        boolean returnVal = false;
        PreparedStatement cs = null;

        try {
            if (!connected) {
                _connect(false);
            }
            cs = con.prepareStatement(updateStringBuf.toString());
            cs.setString(1, clobValue);
            cs.executeUpdate();
            returnVal = true;
        } finally {
            if (cs != null) {
                try { cs.close(); } catch (Exception e) { cat.error( e.getMessage()); }
            }
            try {
                if (!connected) {
                    _disconnect(returnVal);
                }
            } catch (Exception e) { cat.error( e.getMessage()); throw e; }
        }

        return true;
    }

    /**
     * MySQL text columns are read with getString, which gives null for SQL NULL.
     */
    public String getClobResult(ResultSet rs, String clobName) throws SQLException, IOException {

        return rs.getString(clobName);
    }

    /**
     * Returns the column's raw bytes, or null for SQL NULL, without any character decoding.
     */
    public byte[] getClobResultAsBinary(ResultSet rs, String clobName) throws SQLException, IOException {

        return rs.getBytes(clobName);

    }

    /**
     * Copies the column's binary stream into a byte array, reading up to 100000 bytes per pass. A
     * SQLException is logged and turned into null, so a null result means either SQL NULL or a
     * read error; an IOException is thrown to the caller.
     */
    public byte[] getBlobResult(ResultSet rs, String blobName) throws SQLException, IOException {
        try {
            InputStream is = rs.getBinaryStream(blobName);
            if (is == null) {
                return null; // SQL NULL
            }
            int amountRead;
            byte[] buf = new byte[100000];

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // Read in the bytes
                while (true) {
                    synchronized (buf) {
                        amountRead = is.read(buf);
                        if (amountRead == -1)
                          {
                                break;
                          }
                        baos.write(buf, 0, amountRead);
                    }
                }
            } finally {
                // Both streams are closed even when a read throws partway through.
                if (is != null) is.close();
                if (baos != null) baos.close();
            }
            // ByteArrayOutputStream.close has no effect, so its bytes can still be read after the
            // finally block closes it.
            return baos.toByteArray();
        }
        catch (SQLException s) {
            cat.error("Error reading BLOB", s);
            return null;
        }
    }


    /**
     * Builds INSERT INTO table(cols[,clobName][,lobDate]) VALUES(nonProcessed[,?][,?]), where
     * nonProcessed is literal value text that must match cols and is used only when cols is
     * non-null. For example cols "a,b", nonProcessed "1,'x'", clobName "body" and lobDate "ts"
     * give INSERT INTO t(a,b,body,ts) VALUES(1,'x',?,?), with fillClob bound first and lobDateVal
     * second.
     */
    public void _executeInsert (String tableName,
                                String cols,
                                String nonProcessed,
                                String clobName, String fillClob,
                                String lobDate, java.sql.Timestamp lobDateVal) throws SQLException, IOException  {


        boolean connected = (con != null);
        boolean needComma = false;
        boolean returnVal = false;
        StringBuffer statementBuf = new StringBuffer();
        PreparedStatement cs = null;

        try {

            if (!connected) {
                _connect(false);
            }

            statementBuf.append("INSERT INTO ");
            statementBuf.append(tableName);
            statementBuf.append("(");

            if (cols != null) {
                statementBuf.append(cols);
                needComma = true;
            }

            if (clobName != null) {
                if (needComma)
                  {
                        statementBuf.append(",");
                  }
                needComma = true;
                statementBuf.append(clobName);
            }
            if (lobDate != null) {
                if (needComma)
                  {
                  statementBuf.append(",");
                  }
                needComma = true;
                statementBuf.append(lobDate);
            }

            // needComma is reset for the values list so that it depends only on whether literal
            // values were written, mirroring the column list above.
            statementBuf.append(") VALUES(");
            if (cols != null) {
                statementBuf.append(nonProcessed);
                needComma = true;
            }
            else
              {
                needComma = false;
              }
            if (clobName != null) {
                if (needComma)
                  {
                        statementBuf.append(",");
                  }
                needComma = true;
                statementBuf.append("?");
            }
            if (lobDate != null) {
                if (needComma)
                  {
                        statementBuf.append(",");
                  }
                needComma = true;
                statementBuf.append("?");
            }

            statementBuf.append(")");

            cat.debug("MySQL: Insert Statement: " + statementBuf.toString());

            cs = con.prepareStatement (statementBuf.toString());

            // Placeholders are bound in the order they were appended: the CLOB first, then the
            // date.
            int placeHolder = 1;

            if (clobName != null) {
                cs.setString( placeHolder++, fillClob);
            }
            if (lobDate != null) {
                cs.setTimestamp( placeHolder++, lobDateVal);
            }

            int upd = cs.executeUpdate();
            // Only exactly one inserted row counts as success; that result goes to _disconnect
            // when this method opened the connection.
            returnVal = upd == 1;

        } catch (SQLException e) {
            throw e;
        } finally {
            if (cs != null)  {
                try { cs.close(); } catch (Exception e) { cat.error( e.getMessage()); }
            }
            try {
                if (!connected) {
                    _disconnect(returnVal);
                }
            } catch (Exception e) { cat.error( e.getMessage()); throw e; }

        }

    }

    /**
     * Builds UPDATE table SET nonProcessed[,clobName = ?][,lobDate = ?] and, if either whereClause
     * or endDate is given, a WHERE part that joins them with AND. It returns true when at least
     * one row changed. Any exception is logged and gives false instead of being thrown.
     */
    public boolean executeUpdate(String tableName,
                                 String nonProcessed,
                                 String clobName, String fillClob,
                                 String lobDate, java.sql.Timestamp lobDateVal,
                                 String whereClause, String endDate, java.sql.Timestamp endDateVal) {

        boolean connected = (con != null);
        boolean needComma = false;
        boolean returnVal = false;
        StringBuffer updateStatementBuf = new StringBuffer();
        PreparedStatement cs = null;

        try {
            if (!connected)  {
                _connect(false);
            }

            updateStatementBuf.append("UPDATE ");
            updateStatementBuf.append(tableName);
            updateStatementBuf.append(" SET ");

            if (nonProcessed != null) {
                updateStatementBuf.append(nonProcessed);
                needComma = true;
            }

            if (clobName != null) {
                if (needComma)
                  {
                        updateStatementBuf.append(',');
                  }
                updateStatementBuf.append(clobName);
                updateStatementBuf.append(" = ?");
                needComma = true;
            }

            if (lobDate != null) {
                if (needComma)
                  {
                        updateStatementBuf.append(',');
                  }
                updateStatementBuf.append(lobDate);
                updateStatementBuf.append(" = ?");
                needComma = true;
            }

            if ((whereClause != null) || (endDate != null))
              {
                updateStatementBuf.append(" WHERE ");
              }

            // needComma is reused here to decide whether the endDate condition needs a leading
            // AND.
            needComma = false;

            if (whereClause != null) {
                needComma = true;
                updateStatementBuf.append(whereClause);
            }

            if (endDate != null) {
                if (needComma)
                  {
                        updateStatementBuf.append(" AND ");
                  }

                updateStatementBuf.append(endDate);
                updateStatementBuf.append(" = '");
                // endDateVal goes into the SQL as a quoted literal from Timestamp.toString, which
                // has the form yyyy-mm-dd hh:mm:ss.fffffffff. It must be non-null whenever endDate
                // is set; otherwise the NullPointerException is caught below and the method
                // returns false.
                updateStatementBuf.append(endDateVal.toString());
                updateStatementBuf.append("'");

                needComma = true;
            }

            cat.debug("MySQL: Update Statement: " + updateStatementBuf.toString());
            cs = con.prepareStatement (updateStatementBuf.toString());

            int placeHolder = 1;

            if (clobName != null) {
                cs.setString(placeHolder++, fillClob);
            }

            if (lobDate != null) {
                cs.setTimestamp(placeHolder++, lobDateVal);
            }

            int upd = cs.executeUpdate();
            // Zero matched rows gives false, just as an error does.
            returnVal = upd >= 1;

        } catch (Exception e) {
            if (!cat.isDebugEnabled()) {
                cat.error("Exception in executeUpdate '" + updateStatementBuf.toString() + "': " + e.getMessage()) ;
            } else {
              cat.error("Exception in executeUpdate '" + updateStatementBuf.toString() + "': ", e);
            }
            returnVal = false;
        } finally {

            if (cs != null) {
                try { cs.close(); } catch (Exception e) {  cat.error( "Exception closing the cs", e); }
            }
        }

        // Disconnecting happens after the statement is closed. A failure while disconnecting turns
        // the result into false instead of being thrown.
        try {
            if (!connected) {
                _disconnect(returnVal);
            }
        } catch (Exception e) { cat.error( e.getMessage()); returnVal = false; }


        return returnVal;
    }

    /**
     * Replace, using statement object.
     *
     * Will do a replace, replacing all fields in a row apart from the key.
     *
     * Replace statements, do not support binding of values other than Strings and byte[]s
     *
     * @param    tableName          the tableName
     * @param    names              the names of the parameters that will be replaced (e.g. change for a Set ...)
     * @param    values             the values of the parameterse, these will be mapped onto the <b>names</b>
     *
     * @return                      true if the replace worked successfully (or at least assuming nothing else could go wrong)
     */
    public boolean executeReplace(String tableName, String[] names, Object[] values) {

        // Every name needs exactly one value, because the column list and the placeholder list are
        // built from the two arrays separately.
        if (names.length != values.length) {
            cat.error("Parameter name values mismatch: " + names.length + " parameter names, " + values.length + " parameter values");
            return false;
        }

        boolean connected = (con != null);
        boolean autocom = false;
        StringBuffer replaceString = new StringBuffer(255);
        PreparedStatement stmt = null;

        try {
            // On a connection the caller already holds, autocommit is saved and switched off so
            // that the commit below covers this statement. The saved value is restored afterwards.
            if (!connected) {
                _connect(false);
            } else {
                autocom = con.getAutoCommit();
                con.setAutoCommit(false);
            }

            /*
             * Generate a replace statement based on <b>names</b> ...
             *
             * like REPLACE INTO tablename (a, b, c) VALUES (?, ?, ?);
            */
            replaceString.append("REPLACE INTO ");
            replaceString.append(tableName).append(" ");
            replaceString.append("(");

            for (int i = 0; i < names.length; i++) {
                replaceString.append(names[i]);
                if (i < (names.length-1)) replaceString.append(", ");
            }

            replaceString.append(") VALUES (");

            // Produces one ? per value; for example three names give REPLACE INTO t (a, b, c)
            // VALUES (?, ?, ?);.
            for (int i = 0; i < values.length; i++) {
                replaceString.append("?");
                if (i < (values.length-1)) replaceString.append(", ");
            }

            replaceString.append(");");

            stmt = con.prepareStatement(replaceString.toString());

            /*
             * Bind in all the values, they are in a ? format, and they map to
             * the <b>names</b> parameter.
            */
            for (int i = 0; i < values.length; i++) {

                // Only String and byte[] values are bound. Any other type, including null, is just
                // logged and its placeholder is left unbound.
                Object valueWeWant = values[i];

                if (valueWeWant instanceof String) {
                    stmt.setString((i+1), (String)valueWeWant);
                }
                else if (valueWeWant instanceof byte[]) {
                    stmt.setBytes((i+1), (byte[])valueWeWant);
                }
                else {
                    cat.error("MySQLJdbcWrapper::executeReplace: BAD PARAM TYPE");
                }
            }

            stmt.execute();

            con.commit();

            // On the caller's connection, the original autocommit setting is restored. On a
            // connection opened here, it is disconnected with success reported.
            if (connected) {
                con.setAutoCommit(autocom);
            } else {
                _disconnect(true);
            }


            return true;

        }
        catch (Exception e) {
            cat.error("MySQLJdbcWrapper::executeReplace(): error with statement " + replaceString.toString()) ;
            cat.error("Exception: " + e);
            // On failure, the caller's connection goes to undoFailedWork with the saved autocommit
            // value. A connection opened here is passed to disconnect(false).
            if (connected) {
                undoFailedWork(autocom);
            } else {
                disconnect(false);
            }
            return false;
        }
        finally {
            // The statement is closed in finally, which still runs after the returns above.
            if (stmt != null) {
                try { stmt.close(); } catch (Exception e) { cat.error( e.getMessage()); }
            }
        }
    }


    /**
     * Only logs and returns null.
     */
    public Object invokeFunction(String string) {
        cat.error("Not implemented for MySQL");
        return null;
    }



    /**
     * Passes null predicate types, so every where column is compared with "=".
     */
    public boolean executeUpdate(String tableName, String[] colEnum, Object[] params, String[] types) throws Exception {
        return executeUpdate(tableName, colEnum, params, types, null);
    }

    /**
     * colEnum, params and types are parallel arrays, and predicateTypes is parallel too when
     * given. Types clob, blob, timestamp and string become bound SET values. A date becomes bound
     * if non-null and the literal null otherwise, and any other type has params[i].toString()
     * written straight into the SQL. In the WHERE part, where is bound as a string and
     * where-direct writes its value as raw text. For example colEnum {name,count,id}, types
     * {string,int,where} and params {"Ann",3,"7"} give UPDATE t SET name = ?,count = 3 WHERE id =
     * ?, binding "Ann" and then "7".
     */
    public boolean executeUpdate(String tableName, String[] colEnum, Object[] params, String[] types, String[] predicateTypes) throws Exception {
        boolean returnVal = true;
        boolean autocom = false;
        boolean connected = (con != null);
        StringBuffer statement=null;
        PreparedStatement cs = null;

        try {
            if (!connected) {
                _connect(false);
            } else {
                autocom = con.getAutoCommit();
                con.setAutoCommit(false);
            }

            statement = new StringBuffer("UPDATE " + tableName + " SET ");

            // seenAlready adds a comma before every SET item after the first, counting only items
            // that are not where-typed.
            boolean seenAlready = false;

            for (int i = 0; i < colEnum.length; i++) {

                // Where Clause not in this loop
                if ( (types[i].equals("where")) || (types[i].equals("where-direct")))
                  {
                    continue;
                  } else if (seenAlready) {
                    statement.append(",");
                }

                statement.append(colEnum[i]);
                seenAlready = true;

                if (seenAlready) {
                    statement.append(" = ");
                }

                if (types[i].equals("clob")) {
                     statement.append("?");
                } else if (types[i].equals("blob")) {
                    statement.append("?");
                }
                else
                  {
                    if (types[i].equals("timestamp")) {
                        statement.append("?");
                    } else if (types[i].equals("date")) {
                        if (params[i] != null) {
                            statement.append("?");
                        } else {
                            statement.append("null");
                        }
                    } else if (types[i].equals("string")) {
                        statement.append("?");
                    } else {
                        statement.append(params[i].toString());
                    }
                }


            }

            statement.append(" WHERE ");

            // seenWCond is true until the first predicate is written; each later predicate gets
            // AND before it.
            boolean seenWCond = true;

            for (int i = 0; i < colEnum.length; i++) {

                // Where Clause not in this loop
                if (  !((types[i].equals("where")) || (types[i].equals("where-direct"))))
                  {
                    continue;
                  } else {

                    if (!seenWCond) {
                        statement.append(" AND ");
                    }
                    seenWCond = false;
                    statement.append(colEnum[i] );

                    // An operator that is missing or empty means "="; for example
                    // predicateTypes[i] = ">" gives id > ?.
                    String operator = predicateTypes == null ? null : predicateTypes[i];
                    if ((operator == null) || (operator.length() == 0)) operator = "=";

                    if (types[i].equals("where-direct")) {

                        statement.append(" ");
                        statement.append(operator);
                        statement.append(" ");
                        statement.append((String)params[i]);
                    }
                    else
                      {
                        statement.append(" ");
                        statement.append(operator);
                        statement.append(" ?");
                       }
                }

            }


            cs = con.prepareStatement (statement.toString());
            int placeHolderId = 1;

            // This first binding pass follows the SET order. A null date has no placeholder
            // because the literal null was written. Types with literal text, and all where types,
            // bind nothing here.
            for (int i = 0; i < colEnum.length; i++) {

                String currentType = types[i];
                Object currentParam = params[i];

                if (currentType.equals("timestamp")) {
                    cs.setTimestamp( placeHolderId++, (Timestamp)currentParam);
                } else if (currentType.equals("date")) {
                    if (currentParam != null) {
                        cs.setDate( placeHolderId++, (java.sql.Date)currentParam);
                    }
                } else if (currentType.equals("clob"))  {
                    StringReader bfr = new StringReader((String)currentParam);
                    cs.setCharacterStream(placeHolderId++,bfr, ((String)currentParam).length());
                } else if (currentType.equals("blob")) {
                    cs.setBinaryStream(placeHolderId++, new ByteArrayInputStream((byte[])params[i]), ((byte[])params[i]).length);
                } else if (currentType.equals("string")) {
                    cs.setString(placeHolderId++, (String)currentParam);
                }
            }

            // WHERE placeholders are bound after all SET placeholders, in column order, which
            // matches how they were appended. where-direct values are already in the text, so they
            // are not bound.
            for (int i = 0; i < colEnum.length; i++) {
                if (types[i].equals("where")) {
                    cs.setString(placeHolderId++, (String)params[i]);
                }
            }

        if (cat.isDebugEnabled()) {
            cat.debug("statement.toString() :" + statement.toString());
        }

            int upd = cs.executeUpdate();
            // A row count of zero gives false; executeUpdateOrInsert relies on this to decide
            // whether to insert.
            returnVal = upd >= 1;

            cs.close();
            if (connected) {
                con.setAutoCommit(autocom);
            }
        } catch (Exception e) {
            // cs is still null if the failure came before prepareStatement; the
            // NullPointerException from closing it is caught and only shown at debug level.
            try {
                cs.close();
            } catch (Exception pe) {
                if (cat.isDebugEnabled())
                  {
                    cat.debug("Ignoring exception ", pe);
                  }
            }
             cat.error( "Exception in update: " + e + "\n" + statement, e);
            returnVal = false;
            if (connected) {
                undoFailedWork(autocom);
            }

        }

        // This runs after success or after any caught exception, so a connection opened here is
        // always released with the outcome.
        if (!connected) {
            _disconnect(returnVal);
        }

        // When the update changed nothing or failed, the debug log lists each column with its type
        // and value.
        if (!returnVal) {
            if (cat.isDebugEnabled())
              {
                StringBuffer sb = new StringBuffer();
                sb.append("Context {");
                for (int i =0 ; i< colEnum.length; i++){
                  sb.append("\t" + colEnum[i] + "[" + types[i] + "]=" + params[i] + "\n");
                }

                sb.append("}");
                cat.debug(sb.toString());
              }

        }
        return returnVal;
    }

    /**
     * Tries the update first and inserts only when it returns false, which happens when no row
     * matched or when the update threw and logged an error. It always returns true when it
     * returns; a failed insert is thrown.
     */
    public boolean executeUpdateOrInsert(String tableName, String[] colEnum, Object[] params, String[] types) throws Exception {
        if (executeUpdate(tableName, colEnum, params, types)) {
            return true;
        }
        _executeInsert(tableName, colEnum, params, types);
        return true;
    }

    /**
     * The operators affect only the update attempt; the insert's delete step always matches with =
     * or IS NULL.
     */
    public boolean executeUpdateOrInsert(String tableName, String[] colEnum, Object[] params, String[] types, String[] operators) throws Exception {
        if (executeUpdate(tableName, colEnum, params, types, operators)) {
            return true;
        }
        _executeInsert(tableName, colEnum, params, types);
        return true;
    }


    /**
     * Deletes the rows that match the where and whereDate columns, inserts a row from all the
     * other columns, and returns the generated key from getRowKey. For example colEnum
     * {id,ts,name}, types {where,whereDate,string} and params {"7",stamp,"Ann"} give DELETE FROM t
     * WHERE id = ? AND ts='digits', then INSERT INTO t(name) VALUES(?).
     */
    public int _executeInsert(String tableName, String[] colEnum, Object[] colParam, String[] types)  throws SQLException, IOException {
        // Set only by a successful insert, so that any failure rolls back the delete before it.
        boolean returnVal = false;
        boolean autocom = false;
        boolean connected = (con != null);
        StringBuffer statement=null;
        PreparedStatement cs = null;

        try {

            if (!connected) {
                _connect(false);
            } else {
                autocom = con.getAutoCommit();
                con.setAutoCommit(false);
            }


            // First do Delete ....
            StringBuffer deleteRows = new StringBuffer();

            // The first where column writes the DELETE FROM ... WHERE prefix, and every later one
            // writes AND.
            boolean seenWCond = true;
            for (int i=0; i < colEnum.length; i++) {
                if (types[i].equals("where") || types[i].equals("whereDate")) {
                    if (!seenWCond) {
                        deleteRows.append(" AND ");
                    } else {
                        seenWCond = false;
                        deleteRows.append("DELETE FROM " + tableName +" WHERE ");
                    }

                    deleteRows.append(colEnum[i]);


                    // A null key value matches with IS NULL and needs no placeholder. A whereDate
                    // value is written as a quoted literal through sd, and a where value becomes a
                    // ? bound as a string.
                    if (colParam[i] != null) {
                        if (types[i].equals("whereDate"))
                          {
                            deleteRows.append("='" + sd.format(new java.util.Date(((java.sql.Timestamp)colParam[i]).getTime()))+"'");
                          }
                        else
                          {
                            deleteRows.append(" = ?");
                          }
                    } else {

                        deleteRows.append(" IS NULL");
                    }

                }
            }


            // The delete runs only when at least one where or whereDate column was seen.
            if (!seenWCond) {
            // Do nothing if there isn't a "where" clause
            // Do the Delete if there is

                cs = con.prepareStatement(deleteRows.toString());


                int placeHolder = 1;

                for (int i=0; i < colEnum.length; i++) {
                    // Binds only non-null where values, which are exactly the ones that produced a
                    // ? above.
                    if ((colParam[i] != null) && types[i].equals("where")) {
                        String processedString = (String)colParam[i];
                        cs.setString( placeHolder++, processedString);
                    }
                }

                int recdsDeleted = cs.executeUpdate();
                cs.close();
                // Any count other than one is only logged at debug level, and the insert goes
                // ahead either way.
                if (recdsDeleted != 1) {
                // May be an error !
                    cat.debug("Recds deleted = " + recdsDeleted);
                    StringBuffer sb = new StringBuffer();
                    sb.append("Context {");
                    for (int i =0 ; i< colEnum.length; i++){
                      sb.append("\t" + colEnum[i] + "[" + types[i] + "]=" + colParam[i] + "\n");
                    }

                    sb.append("}");
                    cat.debug(sb);

                }
            }




            statement = new StringBuffer("INSERT INTO " + tableName + "(");

            boolean seenAlready = false;

            // Key columns are left out of the insert; only data columns are written, in the same
            // order as the values below.
            for (int i = 0; i < colEnum.length; i++) {

                // Where Clause not in this loop
                if  (types[i].equals("where") || types[i].equals("whereDate"))
                  {
                    continue;
                  } else
                  if (seenAlready) {
                    statement.append(",");
                }

                statement.append(colEnum[i]);

                seenAlready = true;

            }
            statement.append(") VALUES(");

              seenAlready = false;

            for (int i = 0; i < colEnum.length; i++) {
                // Where Clause not in this loop
                if  (types[i].equals("where") || types[i].equals("whereDate"))
                  {
                    continue;
                  } else
                  if (seenAlready) {
                    statement.append(",");
                }

                if (types[i].equals("clob")) {
                    statement.append("?");
                } else if (types[i].equals("blob")) {
                    statement.append("?");
                }
                else
                  {
                    if (types[i].equals("timestamp")) {
                        statement.append("?");
                    } else if (types[i].equals("date")) {
                        if (colParam[i] != null) {
                           statement.append("?");
                        } else {
                            statement.append("null");
                        }
                    } else if (types[i].equals("string")) {
                        statement.append("?");
                    } else
                    if  (types[i].equals("where") || types[i].equals("whereDate"))
                      {
                        continue;
                      } else
                      {
                        // Types without a placeholder have their value's toString written straight
                        // into the SQL.
                        statement.append(colParam[i].toString());
                    }
                }

              seenAlready = true;

            }


            statement.append(")");
            // Generated keys are requested so that getRowKey can read the auto-increment key of
            // the new row.
            cs = con.prepareStatement (statement.toString(), Statement.RETURN_GENERATED_KEYS);

            int placeHolderId = 1;

            // where and whereDate entries match no branch here, so placeholder numbers advance
            // only for the bound data columns, as in the values list.
            for (int i = 0; i < colEnum.length; i++) {



                if (types[i].equals("timestamp")) {
                    cs.setTimestamp( placeHolderId++, (Timestamp)colParam[i]);
                } else if (types[i].equals("date")) {
                    if (colParam[i] != null) {
                        cs.setDate( placeHolderId++, (java.sql.Date)colParam[i]);
                    }
                } else if (types[i].equals("clob"))  {
                    StringReader bfr = new StringReader((String)colParam[i]);
                    cs.setCharacterStream(placeHolderId++,bfr, ((String)colParam[i]).length());
                } else if (types[i].equals("blob")) {
                    cs.setBinaryStream(placeHolderId++, new ByteArrayInputStream((byte[])colParam[i]), ((byte[])colParam[i]).length);
                } else if (types[i].equals("string")) {
                    cs.setString(placeHolderId++, (String)colParam[i]);
                }
            }

            int upd = cs.executeUpdate();
            // Only exactly one inserted row counts as success; this flag is what the finally block
            // passes to _disconnect.
            returnVal = upd == 1;

            int rowKey = getRowKey(cs);

            cs.close();

            // On the caller's connection the saved autocommit is restored. The delete and the
            // insert both ran with autocommit off.
            if (connected) {
                con.setAutoCommit(autocom);
            }
            return rowKey;
      } catch (SQLException | RuntimeException e) {
          // The saved autocommit goes to undoFailedWork only for a connection that was open on
          // entry, and the exception is rethrown.
          if (connected) {
              undoFailedWork(autocom);
          }
          throw e;
      } finally {
            // Closing a JDBC statement that is already closed has no effect, so this is harmless
            // after the close on the success path.
            if (cs != null) {
                try { cs.close(); } catch (Exception e) { cat.error( e.getMessage()); }
            }
            try {
                if (!connected) {
                    _disconnect(returnVal);
                }
            } catch (Exception e) { cat.error( e.getMessage()); throw e; }

        }

    }





    /**
     * With no data source, the connection is given back to this URL's pool and con is cleared.
     * With a data source, con.close() is called and con keeps its reference; if con is null there,
     * the exception is caught and logged.
     */
    protected void closeConnection() {

        if (ds == null) {
            cat.debug("jdbcWrapper:closeConnection");
            MySQLConnectionPool myMySQLDBPool = (MySQLConnectionPool)pools.get(url);
            if (myMySQLDBPool == null) {
                cat.error("Connection pool is null for url : " + url);
                return;
            }
            try {
                if (con != null) {
                    myMySQLDBPool.freeConnection(con);
                    con = null;
                }
                cat.debug("jdbcWrapper:closeConnection");
            } catch (Exception e) {
                if (con == null) {
                    cat.debug("No Connection");
                } else {
                    cat.error( "Exception closeConnection from database", e);
                }
            }
        } else {
          try {
              con.close();
          } catch (Exception e) {
            cat.error("Error when disconnecting",e);
          }

        }


    }

    /**
     * Doubles every single quote; for example it's becomes it''s. Moving pos forward by 2 skips
     * the pair just inserted, so the same quote is not found again.
     */
    private static  String replaceSingleQuotes(String stringToCheck) {
    /*
    Method replaces single quotes with doubled single quotes */

        String workingString = stringToCheck;
        int pos = 0;

        while ((pos = workingString.indexOf('\'', pos)) != -1) {
            workingString = workingString.substring(0,pos) + "''"+workingString.substring(pos+1, workingString.length());
            pos += 2;

        }

        return workingString;
    }

    public String fnName(String columnName) {
        // No mangling needed for MySQL
      return columnName;
    }

  /**
   * Builds a query returning only the first N rows of a select.
   * <p>
   * Takes a stringBuffer which contains the part of the select after SELECT,
   * optionally orders it and adds a LIMIT clause so that you get the first N rows.
   * </p>
   * <p>
   * The result from this call is put into destination stringBuffer.
   * </p>
   *
   * @param destination The stringBuffer that will contain the SQL Statement that you need
   * @param orderBy The ORDER BY expression, or null for none
   */
  public void selectTopN(StringBuffer destination, StringBuffer partOfSelect, int topN, String orderBy) {

    // The current time in milliseconds makes the derived-table alias; MySQL requires every derived
    // table to have an alias.
    String workingID = String.valueOf(System.currentTimeMillis());

    // For example partOfSelect "a FROM t", orderBy "a" and topN 10 give SELECT * FROM ( SELECT a
    // FROM t ORDER BY a LIMIT 10 ) FILTERED_TABLE_<millis> with a trailing space.
    destination.append("SELECT * FROM ( SELECT ");
    destination.append(partOfSelect);
    if (orderBy != null){
      destination.append(" ORDER BY ");
      destination.append(orderBy);
    }
    destination.append(" LIMIT ");
    destination.append(topN);
    destination.append(" ) FILTERED_TABLE_" + workingID+" ");
  }


  /**
   * Appends a & b, the MySQL bitwise AND of the two expressions, with no brackets around it.
   */
  public void bitAnd(StringBuffer bf, String a, String b) {
    bf.append(a);
    bf.append(" & ");
    bf.append(b);
  }

  /* Metadata access */

  /**
   * Retrieve all tables that match this filter criteria.
   *
   * @param tableList Include all tables that match this set, e.g. % gets all tables
   *
   * @return a result set of names.
   */
  public java.sql.ResultSet getTableMetaData(String tableList) throws java.sql.SQLException {
    // A null catalog, schema pattern and type list match all catalogs, all schemas and all table
    // types, so only the name pattern filters.
    return getDatabaseMetaData().getTables(null,null, tableList, null);
  }

  /**
   * Get a list of primary keys for this table.
   *
   * @param tablePick The table in question
   *
   * @return a resultset of primary keys
   */
  public ResultSet getPrimaryKeysForTable(String tablePick) throws SQLException {
    // With a null catalog and schema, keys are searched for in every catalog and schema.
    return getDatabaseMetaData().getPrimaryKeys(null,null, tablePick);
  }

  /**
   * MySQL allows only one primary key per table, so no constraint name is needed.
   */
  public boolean dropPrimaryKeyOfTable(String tableName) throws SQLException {

    // No ConstraintName required for MySQL
    _alterTable("ALTER TABLE " + tableName + " DROP PRIMARY KEY");
    return true;
  }

  public boolean createPrimaryKeyForTable(String tableName, String[] columns) throws SQLException {

    if ((columns.length == 1) && (columns[0].equalsIgnoreCase("col_openjawrowkey"))) {
      // The MelsaNia row key is already defined as the primary key
      return true;
    }
    // For example columns {a,b} give ALTER TABLE t ADD PRIMARY KEY (a,b).
    StringBuffer buf = new StringBuffer(1024);
    buf.append("ALTER TABLE ");
    buf.append(tableName);
    buf.append(" ADD PRIMARY KEY (");
    for (int i=0; i< columns.length; i++) {
      if (i != 0){
        buf.append(",");
      }
      buf.append(columns[i]);
    }
    buf.append(")");


    _alterTable(buf.toString());
    return true;

  }

  public ResultSet getIndicesForTable(String tableName) throws SQLException {
    // The arguments true and true ask for unique indexes only and allow approximate statistics.
    return getDatabaseMetaData().getIndexInfo(null,null,tableName, true, true);
  }

  // Columns in the table
  /**
   * Get the column metadata for this table.
   *
   * @param tableName The table to search.
   *
   * @return a resultset for this metadata
   */
  public ResultSet getColumnsOfTable(String tableName) throws SQLException {
      // A null column pattern returns every column of the matching tables.
      return getDatabaseMetaData().getColumns(null,null, tableName,null);
  }


  /* Metadata configuration */


  public boolean _dropTableConstraint(String tableName, String constraintName) throws SQLException {

    // In MySQL a unique constraint is an index, so it is dropped with DROP INDEX.
    _alterTable("ALTER TABLE "+tableName+" DROP INDEX "+constraintName);

    return true;
  }

  /**
   * For example constraintName "u1" and columns {a,b} give ALTER TABLE t ADD CONSTRAINT u1 UNIQUE
   * (a,b).
   */
  public boolean _createTableConstraint(String tableName, String constraintName, String[] columns) throws SQLException {

    StringBuffer buf = new StringBuffer();


    buf.append("ALTER TABLE ");
    buf.append(tableName);
    buf.append(" ADD CONSTRAINT ");
    buf.append(constraintName);
    buf.append(" UNIQUE ");
    buf.append("(");
    
    for (int i=0; i< columns.length; i++) {
      if (i != 0){
        buf.append(",");
      }
      buf.append(columns[i]);
    }
    buf.append(")");

    _alterTable(buf.toString());

    return true;
  }

  
    /**
     * Both arguments are ignored; the same column definition is returned for every table and
     * column.
     */
    public String _initiateMelsaNiaKeyDefinition(String tableName, String columnName) throws SQLException {

      return melsaNiaKeyDefinition;
    }

  /**
   * MODIFY replaces the column's whole definition, so columnType must include everything the
   * column should keep, such as NOT NULL.
   */
  public boolean _alterTableModifyColumn(String tableName, String columnName, String columnType) throws SQLException {

      StringBuffer melsaNiaStr = new StringBuffer();
      melsaNiaStr.append("ALTER TABLE ");
      melsaNiaStr.append(tableName);
      melsaNiaStr.append(" MODIFY ");
      melsaNiaStr.append(columnName);
      melsaNiaStr.append(" ");
      melsaNiaStr.append(columnType);


      _alterTable(melsaNiaStr.toString());

      return true;
    }


    /**
     * Add a column to a table within the DB ...
     *
     * We don't worry about PKs etc...
     *
     * @param tableName     The table on which we are working
     * @param columnName    The column which we are adding
     * @param columnType    The type and all {null vs not null whatever} the column will have.
     */
    public boolean _alterTableAddColumn(String tableName, String columnName, String columnType) throws SQLException {

      // For example ("t","c","int not null") gives ALTER TABLE t ADD c int not null.
      StringBuffer melsaNiaStr = new StringBuffer();
      melsaNiaStr.append("ALTER TABLE ");
      melsaNiaStr.append(tableName);
      melsaNiaStr.append(" ADD ");
      melsaNiaStr.append(columnName);
      melsaNiaStr.append(" ");
      melsaNiaStr.append(columnType);


      _alterTable(melsaNiaStr.toString());

      return true;
    }

    public boolean _alterTableDropColumn(String tableName, String columnName) throws SQLException {

        // For example ("t","c") gives ALTER TABLE t DROP c.
        StringBuffer melsaNiaStr = new StringBuffer();
        melsaNiaStr.append("ALTER TABLE ");
        melsaNiaStr.append(tableName);
        melsaNiaStr.append(" DROP ");
        melsaNiaStr.append(columnName);

        _alterTable(melsaNiaStr.toString());

        return true;

    }

    /**
     * For example ("name","'x'") gives " CONCAT(name,'x')" with a leading space. addValue is
     * written as SQL, so string constants must already be quoted.
     */
    public String sqlAppend(String origColumn, String addValue) {
    // SQL command for ConCat!
      return new StringBuffer()
                                .append(" CONCAT(")
                                .append(origColumn)
                                .append(",")
                                .append(addValue)
                                .append(")").toString();
    }

}
