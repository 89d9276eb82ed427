/*
 * Adapts the generic JDBC wrapper to Oracle. Connections come from one static connection cache,
 * and the insert and update helpers build PL/SQL anonymous blocks from parallel arrays of column
 * names, values and type tags. Character and binary values above fixed size limits are first
 * stored as empty LOBs. Their locators come back through a RETURNING ... INTO clause and are then
 * filled through streams, while smaller values are bound directly. The array-based writers use the
 * inherited connection when one is open, switching auto-commit off and restoring it afterwards,
 * and otherwise open and close their own connection; the remaining methods read LOB columns into
 * memory or emit Oracle-specific SQL fragments and DDL.
 */
package com.melsania.database;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

import javax.sql.DataSource;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.apache.log4j.Logger;

/**
 * Oracle jdbc wrapper.
 *
 */
public class OracleJdbcWrapper extends jdbcWrapper
{
    /**
     * Several failure paths only log here and return false or null instead of throwing, so this
     * logger is often the only trace of an error.
     */
    private static final Logger cat = Logger.getLogger( OracleJdbcWrapper.class );
    /**
     * JDBC URL prefix served by this wrapper, handed out by getDriverString.
     */
    static final String driverString = "jdbc:oracle:";
    /**
     * Static, so every instance of this wrapper draws connections from the same cache.
     */
    private final static OracleConnectionCache cachePool = new OracleConnectionCache();
    /**
     * Clob values longer than this many characters go through an empty_clob() locator written
     * after the statement runs; values of this length or less are bound as a character stream.
     */
    private final static long MAX_CLOB_STREAMED = 32500;
    /**
     * Blob values longer than this many bytes go through an empty_blob() locator written after the
     * statement runs; values of this length or less are bound as a binary stream.
     */
    private final static long MAX_BLOB_STREAMED = 32500;

    /***
     * Returns a connection taken from the Oracle connection cache
     */
    protected Connection getConnection(String dbUrl) throws Exception
    {
    	cat.debug("OracleJdbcWrapper: getConnection");

    	// Delegates to the shared static cache with the URL it is given; no pooling logic lives in
    	// this class.
    	return cachePool.getCachedConnection(dbUrl);
    }


    /**
     * Package-private, so only code in com.melsania.database can create instances; both arguments
     * go unchanged to jdbcWrapper.
     */
    OracleJdbcWrapper( String dbUrl, DataSource ds )
    {
        super( dbUrl, ds );
    }

    /**
     * Gives back the JDBC url prefix handled by this wrapper.
     */
    public static String getDriverString()
    {
        return driverString;
    }

    /**
     * Overwrites one CLOB cell by selecting it FOR UPDATE, which locks the row so its locator can
     * be written, then writing sData through the locator's character stream. Returns true only
     * when the select finds exactly one row; zero or several rows leave the data unchanged and
     * return false. A SQLException is logged with the database session id and swallowed, giving
     * false. The original exception is rethrown only when the session lookup itself fails. sWhere
     * is pasted into the SQL unchanged, and null means no WHERE clause.
     */
    public boolean updateClob(String tableName, String sColumn, String sData, String sWhere)
            throws SQLException, IOException

    {
        ResultSet rs  = null;
        boolean   ret = false;

        // construct select statement and select row
        String s = "SELECT " + sColumn + " FROM " + tableName;
        if (sWhere != null)
            s += " WHERE " + sWhere;
        s += " FOR UPDATE";
        cat.debug("updateClob - " + s);
        try
        {
            rs = _executeQuery( s );

            // if record found
            CLOB clob = null;
            if (rs.next())
            {
                clob = (CLOB) rs.getClob(1);
                // A second row must not exist: this check proves the restriction matched a single
                // row before anything is written.
                if (!rs.next())
                {
                    // get writer and write data
                    Writer wr = clob.getCharacterOutputStream();
                    // write all at once
                    wr.write(sData);
                    wr.flush();

                    // clean up
                    wr.close();
                    rs.close();
                    ret = true;
                }
                else
                {
                    // Several rows matched, so nothing is written and ret stays false.
                    cat.error("Restriction in the updateClob not good enough: '" + sWhere + "'");
                    rs.close();
                }
            }
            else
            {
                if (rs != null) rs.close();
            }
        }
        catch (SQLException s2)
        {
            String trouble = "OracleJdbcWrapper: trying to update'" + sColumn + "' from table '" + tableName + "' where '" + sWhere + "' ";

            // notify of trouble
            try
            {
                // get current session ID and notify of trouble
                ResultSet rs2 = _executeQuery("select sys_context('userenv','SESSIONID') from dual");

                // if have result
                if (rs2.next())
                {
                    cat.error(trouble + " session: " + rs2.getString(1));

                    rs2.close();
                }
                else
                {
                    cat.error(trouble + " can't get the session id");
                }
            }
            catch (Exception e)
            {
                cat.error(trouble + " got exception trying to get the session id");
                // Only this path propagates the failure; when the session id is found, the error
                // is logged and ret stays false.
                throw s2;
            }
        }

        return ret;
    }


    /**
     * Reads a whole character column of the current row into a String by draining its reader in
     * 4096-character chunks. A SQL NULL (null reader) yields "" rather than null. A SQLException
     * is logged with the session id and null is returned, unless the session lookup also fails, in
     * which case the original exception is rethrown. Any IOException from the reader propagates.
     */
    public String getClobResult( ResultSet rs, String sColumn )
            throws SQLException, IOException
    {
        try
        {
            // get reader
            Reader r = rs.getCharacterStream(sColumn);

            // if reader valid
            if (r != null)
            {
                StringWriter swr = new StringWriter();

                // move data to string writer, buffer = 4K
                char[] buffer = new char[4096];
                int rd;
                do
                {
                    rd = r.read(buffer);
                    // read returns -1 at end of data; only positive counts are copied, and the
                    // loop stops on -1.
                    if (rd > 0)
                        swr.write(buffer, 0, rd);
                }
                while (rd != -1);

                // get data from writer
                String text = swr.toString();
                swr.close();
                r.close();

                return text;
            }
            else
            {
                // An empty string here stands for SQL NULL, so callers cannot tell NULL apart from
                // an empty value.
                return "";
            }

        }
        catch (SQLException s2)
        {
            String trouble = "OracleJdbcWrapper: trying to read '" + sColumn + "' ";

            // notify of trouble
            ResultSet rs2 = null;
            try
            {
                // get current session ID and notify of trouble
                rs2 = _executeQuery("select sys_context('userenv','SESSIONID') from dual");


                // if have result
                if (rs2.next())
                {
                    cat.error(trouble + " session: " + rs2.getString(1));
                }
                else
                {
                    cat.error(trouble + " can't get the session id");
                }
            }
            catch (Exception e)
            {
                cat.error(trouble + " got exception trying to get the session id");
                throw s2;
            }
            finally
            {
                // rs2 is closed in finally so the lookup cursor is released whether or not the
                // session row was found.
                if (rs2 != null)
                {
                    try
                    {
                        rs2.close();
                    }
                    catch (Exception e)
                    {
                        cat.error("Cannot close the rs2", e);
                    }
                }
            }
        }

        // Reached only after a logged SQLException whose session lookup succeeded.
        return null;
    }

    /**
     * Only logs an error and returns null for this database, so callers get no data.
     */
    public byte[] getClobResultAsBinary( ResultSet rs, String sColumn )
            throws SQLException, IOException
    {
        cat.error("getClobResultAsBinary is not yet implemented for Oracle JDBC Wrapper");
        return null;
    }

    /**
     * Reads a whole binary column of the current row into a byte array, 100000 bytes per read. A
     * SQL NULL stream returns null, unlike getClobResult, which returns "". Failure handling
     * matches getClobResult: SQLExceptions are logged with the session id and give null unless the
     * session lookup fails too.
     */
    public byte[] getBlobResult( ResultSet rs, String sColumn )
            throws SQLException, IOException
    {
        try
        {
            // get stream
            InputStream stream = rs.getBinaryStream(sColumn);
            if (stream == null)
                return null; // SQL NULL
            // The buffer only bounds each read; baos grows to hold the whole value, so a large
            // blob is held entirely in memory.
            byte[] buffer = new byte[100000];

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try
            {
                while (true)
                {
                    int amountRead = 0;
                    synchronized (buffer)
                    {
                        // The returned value is the number of bytes read or -1 if the
                        // end of the blob has been reached

                        amountRead = stream.read(buffer);

                        // -1 is the only end marker; a zero-length read is written as nothing and
                        // the loop continues.
                        if (amountRead == -1)
                        {
                            break;
                        }
                        else
                        {
                            baos.write(buffer,0, amountRead);
                        }

                    }

                }
            }
            finally
            {
                // The finally block closes the stream even if a read throws, before the exception
                // leaves the method.
                if(stream != null)
                    stream.close();

                if(baos != null)
                    baos.close();
            }
            // Closing a ByteArrayOutputStream has no effect, so its bytes are still available
            // after the finally block.
            return baos.toByteArray();
        }
        catch (SQLException s2)
        {
            String trouble = "OracleJdbcWrapper: trying to read '" + sColumn + "' ";

            // notify of trouble
            ResultSet rs2 = null;
            try
            {
                // get current session ID and notify of trouble
                rs2 = _executeQuery("select sys_context('userenv','SESSIONID') from dual");

                // if have result
                if (rs2.next())
                {
                    cat.error(trouble + " session: " + rs2.getString(1));
                }
                else
                {
                    cat.error(trouble + " can't get the session id");
                }
            }
            catch (Exception e)
            {
                cat.error(trouble + " got exception trying to get the session id");
                throw s2;
            }
            finally
            {
                if (rs2 != null)
                {
                    try
                    {
                        rs2.close();
                    }
                    catch (Exception e)
                    {
                        cat.error("Cannot close the rs2", e);
                    }
                }
            }
        }

        return null;
    }



    /**
     * Executes an Insert
     */
    public void _executeInsert(
            String sTable,
            String sPlain,
            String sPlainValues,
            String sClobRef,
            String sClobData,
            String dateName,
            java.sql.Timestamp dateValue
    )
            throws SQLException, IOException

    {
        // Inserts one row from ready-made SQL fragments plus at most one CLOB and one timestamp.
        // The CLOB column is inserted as empty_clob(), the new ROWID is returned through an OUT
        // parameter, and updateClob then fills the CLOB on that row. Failures are logged and
        // rethrown; on an existing connection the work is undone through undoFailedWork first.
        boolean returnVal = true;
        boolean autocom  = false;
        // Whether a connection was already open decides both who owns the transaction and whether
        // this method disconnects at the end.
        boolean connected = (con != null);
        try
        {
            boolean needComma = false;
            if (!connected){
                cat.debug("OracleJdbcWrapper: executeInsert\t- CONNECTING !");
                _connect(false);
            }
            else{
                cat.debug("OracleJdbcWrapper: executeInsert\t- ALREADY CONNECTED !");
                autocom = con.getAutoCommit();
                // Auto-commit is turned off so the insert and the later CLOB write form one unit;
                // the saved value is restored on success.
                con.setAutoCommit(false);
            }

            // Example: table t, sPlain "a,b", sPlainValues "1,'x'", sClobRef "c", dateName "d"
            // gives INSERT INTO t(a,b,c,d) VALUES(1,'x',empty_clob(),?) RETURNING ROWID INTO ?;
            // end;.
            String insertStatement = "INSERT INTO "+sTable + "(";
            if (sPlain != null){
                insertStatement += sPlain;
                needComma = true;
            }
            if (sClobRef != null){
                if (needComma)
                    insertStatement += ",";
                needComma=true;
                insertStatement += sClobRef;
            }
            if (dateName != null){
                if (needComma)
                    insertStatement += ",";
                needComma=true;
                insertStatement += dateName;
            }
            insertStatement += ") VALUES(";
            // sPlainValues is written only when sPlain is set, so the values list lines up with
            // the column list; needComma is reset because the column phase left it set.
            if(sPlain!=null){
            		insertStatement += sPlainValues;
                needComma=true;
            }else{
                needComma=false;
            }
            // Placeholder numbering: the timestamp, if any, takes 1 and the ROWID OUT parameter
            // takes the next number.
            int position = 1;
            if (sClobRef != null){
                if (needComma)
                    insertStatement += ",";
                needComma=true;
                insertStatement += "empty_clob()";
            }
            if (dateName != null){
                if (needComma)
                    insertStatement += ",";
                needComma=true;
                insertStatement += "?";
            }
            // The "; end;" closes the anonymous block whose BEGIN is prefixed in prepareCall,
            // which is what allows RETURNING ... INTO with a bind variable.
            insertStatement += ") RETURNING ROWID INTO ?; end;";
            cat.debug("Insert Statement: "+insertStatement );
            CallableStatement  cs = con.prepareCall("BEGIN "+insertStatement);
            if (dateName != null)
                cs.setTimestamp(position++,dateValue );
            cs.registerOutParameter(position,java.sql.Types.VARCHAR);
            // Exactly one inserted row is required; any other count rolls back and marks failure
            // without throwing.
            if (cs.executeUpdate() == 1 ){
                if (sClobRef != null){
                    String rowID = cs.getString(position);
                    cs.close();
                    // updateClob runs on the same open connection and reselects the row by its
                    // ROWID; a false result becomes a SQLException handled by the catch below.
                    returnVal = updateClob(sTable, sClobRef, sClobData, "ROWID = '"+rowID+"'");
                    if (!returnVal)
                        throw new SQLException("Could not write the clob of the row inserted into " + sTable);
                }
                else{
                    cs.close();
                }
            }
            else{
                // The rollback is issued whether or not this method opened the connection.
                con.rollback();
                returnVal = false;
            }
            if (connected)
                con.setAutoCommit(autocom);
        }
        catch(IOException e)
        {
            cat.error("Exception in insert: " + e, e);
            returnVal = false;
            // Only a connection the caller owns is restored here; a connection this method opened
            // is handled in the finally block.
            if (connected) undoFailedWork(autocom);
            throw e;
        }
        catch(SQLException e)
        {
            cat.error("Exception in insert: " + e, e);
            returnVal = false;
            if (connected) undoFailedWork(autocom);
            throw e;
        }
        finally
        {
            try
            {
                // Closes a connection this method opened, passing the success flag; on an
                // exception returnVal is already false there.
                if (!connected) _disconnect(returnVal);
            }
            catch (Exception e)
            {
                cat.error(e.getMessage());
                throw e;
            }
        }

    }

    public boolean executeUpdate(
            String tableName,
            String[] colNames,
            Object[] colValues,
            String[] colTypes)
            throws Exception
    {
        // Passes null conditionTypes, so every where condition uses "=".
        return executeUpdate(tableName, colNames, colValues, colTypes, null);
    }


    /**
     * Version using arrays for constructing the statement
     *
     */
    public boolean executeUpdate(
            String tableName,
            String[] colNames,
            Object[] colValues,
            String[] colTypes,
            String[] conditionTypes)
            throws Exception
    {
        // Builds and runs an UPDATE from parallel arrays. colTypes tags each entry: "where",
        // "where-direct" and "whereDate" become WHERE conditions, and every other tag becomes a
        // SET assignment. All failures, including casts and number parsing, are caught, logged and
        // reported as false; nothing is thrown except from the final disconnect. On a connection
        // this method did not open, auto-commit is switched off and later restored, or failed work
        // is handed to undoFailedWork.
        boolean returnVal = true;
        boolean autocom = false;
        boolean connected = (con != null);

        // cs stays null if building fails, so the close in finally then throws and only a debug
        // message is logged.
        CallableStatement  cs = null;
        StringBuffer update = null;
        try
        {
            if (!connected)
                _connect(false);
            else
            {
                autocom = con.getAutoCommit();
                con.setAutoCommit(false);
            }

            update = new StringBuffer("BEGIN UPDATE " + tableName + " SET ");

            boolean addedParam = false;

            // Not really cool, but works for now (better to change the update statement construction)
            Vector clobNames = new Vector();
            Vector clobValues = new Vector();
            Vector blobNames = new Vector();
            Vector blobValues = new Vector();
            int largeClobsPresent = 0;
            int largeBlobsPresent = 0;

            // Add normal parameters
            for (int i=0;i<colNames.length;i++)
            {
                // We only add non-where clause stuff in the normal loop
                if ((!colTypes[i].equals("where")) && (!colTypes[i].equals("where-direct")) && (!colTypes[i].equals("whereDate")))
                {

                    if (addedParam)
                        update.append(",");
                    update.append(colNames[i]);
                    addedParam = true;
                    if (addedParam)
                        update.append(" = ");


                    if(colTypes[i].equals("clob"))
                    {
                        String value = (String) colValues[i];
                        // A null clob value throws here and the whole update returns false;
                        // lengths are counted in Java chars.
                        if(value.length() > MAX_CLOB_STREAMED)
                        {
                            //Handled as a separate reference string
                            update.append("empty_clob()");
                            //Save the value for resetting
                            clobNames.add(colNames[i]);
                            clobValues.add(colValues[i]);
                            largeClobsPresent++;
                        }
                        else
                            update.append("?");
                    }
                    else if (colTypes[i].equals("blob"))
                    {
                        byte[] value = (byte[])colValues[i];
                        if(value.length > MAX_BLOB_STREAMED)
                        {
                            //Handled as a separate reference bytearray
                            update.append("empty_blob()");
                            //Save the value for resetting
                            blobNames.add(colNames[i]);
                            blobValues.add(colValues[i]);
                            largeBlobsPresent++;
                        }
                        else
                            update.append("?");
                    }
                    else if (colTypes[i].equals("timestamp"))
                    {
                        update.append("?");
                    }
                    else if (colTypes[i].equals("date"))
                    {
                    	// also for a null date, which is bound as SQL NULL below
                    	update.append("?");
                    }
                    else if (colTypes[i].equals("string"))
                    {
                        update.append("?");
                    }
                    else if (colTypes[i].equals("direct"))
                    {
                        // directly add to sql
                        update.append(colValues[i].toString()); // this seems to work
                    }
                    else
                    {
                        update.append("?");
                    }
                }
            }

            // Add where clause parameters
            update.append(" WHERE ");

            boolean firstCondition = true;

            for (int i=0;i<colNames.length;i++)
            {
                if ( (colTypes[i].equals("where")) || (colTypes[i].equals("where-direct")) || (colTypes[i].equals("whereDate")) )
                {
                    if (!firstCondition)
                        update.append(" AND ");

                    firstCondition = false;

                    // the operator defaults to '=' unless conditionTypes gives another one
                    update.append(colNames[i]);
                    // conditionTypes, when given, is indexed like colNames, so it must be at least
                    // as long; a null or empty entry means "=".
                    String operator = (conditionTypes == null) ? null : conditionTypes[i];
                    if ((operator == null) || (operator.length() == 0))
                    {
                        operator = "=";
                    }

                    if (colTypes[i].equals("where-direct"))
                    {
                        update.append(" ");
                        update.append( operator );
                        update.append(" ");
                        // A where-direct value is raw SQL after the operator, for example a
                        // subquery or NULL test operand.
                        update.append( (String) colValues[i] );
                    }
                    else if (colTypes[i].equals("whereDate"))
                    {
                        update.append(" ");
                        update.append( operator );
                        update.append(" ? ");
                    }
                    else
                    {
                        update.append(" ");
                        update.append( operator );
                        // Plain where values are inlined in single quotes with embedded quotes
                        // doubled; a null value is appended as the literal text null inside the
                        // quotes.
                        String whereValue = (String) colValues[i];
                        update.append(" '");
                        update.append( (whereValue == null) ? whereValue : replaceSingleQuotes(whereValue) );
                        update.append("'" );
                    }

                }
            }

            // add RETURNING clause for large clobs
            if (largeClobsPresent > 0)
            {
                update.append(" RETURNING ");
                boolean firstParameter = true;

                for ( int j=0;j<clobNames.size();j++)
                {
                    if ( ((String)clobValues.elementAt(j)).length() > MAX_CLOB_STREAMED )
                    {
                        if (!firstParameter)
                            update.append(",");
                        update.append((String)clobNames.elementAt(j));
                        firstParameter = false;
                    }
                }

                // With large blobs too, their names follow and one INTO list takes both.
                if (largeBlobsPresent == 0)
                {
                    update.append(" INTO ");
                    for (int j=0;j<largeClobsPresent;j++)
                    {
                        if (j != 0 )
                            update.append(",");
                        update.append("?");
                    }
                }
            }

            // add RETURNING clause for large blobs
            if (largeBlobsPresent > 0)
            {
                // Example: one large clob c1 and one large blob b1 give RETURNING c1,b1 INTO ?,?,
                // with clob placeholders first and blob placeholders after them.
                update.append(largeClobsPresent > 0 ? "," : " RETURNING ");
                boolean firstParameter = true;

                for ( int j=0;j<blobNames.size();j++)
                {
                    if ( ((byte[])blobValues.elementAt(j)).length > MAX_BLOB_STREAMED )
                    {
                        if (!firstParameter)
                            update.append(",");
                        update.append((String)blobNames.elementAt(j));
                        firstParameter = false;
                    }
                }

                update.append(" INTO ");
                for (int j=0;j<largeClobsPresent+largeBlobsPresent;j++)
                {
                    if (j != 0 )
                        update.append(",");
                    update.append("?");
                }
            }

            // The block opened by BEGIN UPDATE is closed here so prepareCall receives one
            // anonymous block.
            update.append( " ; END;");
            String statement = update.toString();
            cat.debug("executeUpdate( String, String[], Object[], String[], String[]): statement: "+statement );
            cs = con.prepareCall(statement);


            // Initialize the parameters
            int position = 1;
            for (int i=0;i<colNames.length;i++)
            {
                String type = colTypes[i];
                Object value = colValues[i];

            	// A whereDate value is bound as a timestamp to its " ? " placeholder in the WHERE
            	// clause; null binds SQL NULL.
            	if (type.equals("timestamp") || type.equals("whereDate"))
                {
            		if (colValues[i] != null){
            			cs.setTimestamp(position++, (java.sql.Timestamp)colValues[i]);
            		}else{
            			cs.setTimestamp(position++, null);
            		}
                }
            	else if (type.equals("date"))
            	{
                	// An empty string is accepted as a null date; any other non-Date value fails
                	// the cast and the update returns false.
                	if (colValues[i] == null || colValues[i].equals("")){
                		cs.setDate(position++,  null);
            		}else{
            			cs.setDate(position++, (java.sql.Date)colValues[i]);
            		}
            	}
                else if (colTypes[i].equals("string"))
                {
                	if (colValues[i] == null || colValues[i].equals("")){
                		cs.setString(position++, null);
            		}else{
            			cs.setString(position++, (String)colValues[i]);
            		}
                }
                else if (colTypes[i].equals("int"))
                {
                    // int and double values arrive as strings and are parsed here; a parse failure
                    // is caught below and gives false.
                    cs.setInt(position++,Integer.parseInt((String)colValues[i]));
                }
                else if (colTypes[i].equals("double"))
                {
                    cs.setDouble(position++,Double.parseDouble((String)colValues[i]));
                }
                else if (type.equals("clob") && ( ((String)value).length() <= MAX_CLOB_STREAMED) )
                {
                    // Allow only limited size CLOB sizes
                    StringReader bfr = new StringReader((String)value);
                    cs.setCharacterStream(position++, bfr, ((String)value).length());
                }
                else if (type.equals("blob") && ( ((byte[])value).length <= MAX_BLOB_STREAMED) )
                {
                    // Allow only limited size BLOB sizes
                    cs.setBinaryStream(position++, new ByteArrayInputStream((byte[])colValues[i]), ((byte[])colValues[i]).length);
                }
            }

            // Register outparameters
            if (largeClobsPresent > 0)
            {
                // After binding, position is the first free number, so large clob j is registered
                // at position+j; every element of clobValues is large, so the length test always
                // passes.
                for (int j=0;j<clobValues.size();j++)
                {
                    if ( ((String)clobValues.elementAt(j)).length() > MAX_CLOB_STREAMED )
                    {
                        cs.registerOutParameter(position+j,java.sql.Types.CLOB);
                    }
                }
            }
            if (largeBlobsPresent > 0)
            {
                for (int j=0;j<blobValues.size();j++)
                {
                    if ( ((byte[])blobValues.elementAt(j)).length > MAX_BLOB_STREAMED )
                    {
                        // Blob locators follow all clob locators, so large blob j is registered at
                        // position+largeClobsPresent+j.
                        cs.registerOutParameter(position+largeClobsPresent+j,java.sql.Types.BLOB);
                    }
                }
            }

            // At least one updated row counts as success; zero rows returns false, which
            // executeUpdateOrInsert treats as the cue to insert.
            returnVal = cs.executeUpdate() >= 1;

            // write large clobs
            if ( (returnVal) && (largeClobsPresent>0))
            {
                Writer wr = null;
                // write all large clobs
                int k=0;
                for ( int j=0;j<clobValues.size();j++)
                {
                    if ( ((String)clobValues.elementAt(j)).length() > MAX_CLOB_STREAMED)
                    {
                        Object clob = cs.getClob(position+k);
                        // The locator may arrive wrapped by the application server's driver; the
                        // class name decides whether getClobWriter unwraps it or the object is
                        // cast straight to oracle.sql.CLOB.
                        if ("weblogic.jdbc.wrapper.Clob_oracle_sql_CLOB".equals(clob.getClass().getName())) {
                            wr= WeblogicJdbcWrapper.getClobWriter(clob);
                        }
                        else {
                            wr = ((CLOB)cs.getClob(position+k)).getCharacterOutputStream();
                        }
                        // k counts large clobs written; because clobValues holds only large
                        // values, k equals j here and indexes the matching value.
                        wr.write( (String)clobValues.elementAt(k));
                        wr.flush();
                        wr.close();
                        k++;
                    }
                }
            }

            // write large blobs
            if ( (returnVal) && (largeBlobsPresent>0))
            {
                OutputStream wr = null;
                // write all large blobs
                int k=0;
                for ( int j=0;j<blobValues.size();j++)
                {
                    if ( ((byte[])blobValues.elementAt(j)).length > MAX_BLOB_STREAMED)
                    {
                        // The same offset as in registration, position+largeClobsPresent+k, picks
                        // the blob locator that follows all clob locators.
                        Object blob = cs.getBlob(position+largeClobsPresent+k);
                        if ("weblogic.jdbc.wrapper.Blob_oracle_sql_BLOB".equals(blob.getClass().getName())) {
                            wr= WeblogicJdbcWrapper.getBlobOutputStream(blob);
                        }
                        else {
                            wr = ((BLOB)cs.getBlob(position+largeClobsPresent+k)).getBinaryOutputStream();
                        }
                        wr.write( (byte[])blobValues.elementAt(k));
                        wr.flush();
                        wr.close();
                        k++;
                    }
                }
            }
            if (connected)
                con.setAutoCommit(autocom);

        }
        catch (Exception e)
        {
            cat.error("Exception in update: " + e.getMessage() + "\n" + update, e);
            returnVal = false;
            if (connected)
                undoFailedWork(autocom);
        }
	    finally {
	        try { cs.close(); } catch (Exception ex) { cat.debug("Ignored exception at closing the cursor", ex); }
	    }

        // A connection this method opened is closed with the success flag; an exception from this
        // call is the only one that leaves the method.
        if (!connected)
            _disconnect(returnVal);

        // In debug mode a failed update also logs every name, type and value to help rebuild the
        // call.
        if ( (!returnVal) && (cat.isDebugEnabled()) )
        {
            StringBuffer sb = new StringBuffer();
            sb.append("Context {");
            for (int i=0;i<colNames.length;i++)
            {
                sb.append("\t" + colNames[i] + "[" + colTypes[i] + "]="+colValues[i]+"\n");
            }
            sb.append("}");
            cat.debug(sb.toString());
        }

        return returnVal;
    }

    /**
     * Tries an update first; if it reports false, for zero rows or any swallowed error, the row is
     * inserted with the same arrays. Returns true unless the insert throws, because the insert's
     * row key is discarded.
     */
    public boolean executeUpdateOrInsert(
            String tableName,
            String[] colNames,
            Object[] colValues,
            String[] colTypes)
            throws Exception
    {
        if (executeUpdate(tableName, colNames, colValues, colTypes))
            return true;
        else
            _executeInsert(
                    tableName, colNames, colValues, colTypes
            );
        return true;

    }

    public boolean executeUpdateOrInsert(
            String tableName,
            String[] colNames,
            Object[] colValues,
            String[] colTypes,
            String[] conditionTypes)
            throws Exception
    {
        // Same as the four-argument version, but conditionTypes applies only to the update; the
        // insert fallback matches where columns with "=" alone.
        if (executeUpdate(tableName, colNames, colValues, colTypes, conditionTypes))
            return true;
        else
            _executeInsert(
                    tableName, colNames, colValues, colTypes
            );
        return true;

    }

    /**
     * Version using arrays for constructing the statement
     */
    public int _executeInsert(
            String tableName,
            String[] colNames,
            Object[] colValues,
            String[] colTypes)
            throws SQLException, IOException
    {
        // Inserts one row from parallel arrays and returns the key read by getRowKey, or -1 if it
        // is never set. When any "where" tag is present, a DELETE on those columns runs first in
        // the same block, so an existing matching row is replaced. Large LOBs use empty locators
        // and RETURNING exactly as in executeUpdate. SQL, runtime and IO failures are logged,
        // undone on a caller's connection, and rethrown.
        int rowkey=-1;
        boolean returnVal = true;
        boolean autocom = false;
        boolean connected = (con != null);
        CallableStatement cs = null;
        StringBuffer insert = null;
        try
        {
            if (!connected)
                _connect(false);
            else
            {
                autocom = con.getAutoCommit();
                con.setAutoCommit(false);
            }
            // Only the plain "where" tag builds the DELETE; "whereDate" and "where-direct" are not
            // used as delete conditions.
            StringBuffer deleteStmt = new StringBuffer();

            boolean firstCondition = true;
            for (int i=0;i<colNames.length;i++)
            {
                if (colTypes[i].equals("where"))
                {
                    // deal constructing deleteStmt
                    if (!firstCondition){
                        deleteStmt.append(" AND ");
                    }
                    else
                    {
                        firstCondition = false;
                        // Example: where columns k1 and k2 on table t give DELETE FROM t WHERE k1
                        // = ? AND k2 = ?; which is then placed ahead of the INSERT.
                        deleteStmt.append("DELETE FROM "+tableName+" WHERE ");
                    }
                    deleteStmt.append(colNames[i]+" = ?");
                }
            }
            if (!firstCondition)
                deleteStmt.append(";");

            // Now construct the actual statement
            if (firstCondition){//No Delete statement for delete
                insert = new StringBuffer("BEGIN INSERT INTO "+tableName + "(");
            }else{
                insert = new StringBuffer("BEGIN "+deleteStmt + "INSERT INTO "+tableName + "(");
            }
            boolean addedParam = false;
            for (int i=0;i<colNames.length;i++)
            {
                // The column list drops only "where" entries, so whereDate and where-direct
                // columns are inserted like ordinary columns.
                if (!colTypes[i].equals("where"))
                {
                    if (addedParam)
                        insert.append(",");
                    insert.append(colNames[i]);
                    addedParam = true;
                }
            }
            insert.append(") VALUES(");


            addedParam = false;

            // Not really cool, but works for now (better to change the statement construction later on)
            Vector clobNames = new Vector();
            Vector clobValues = new Vector();
            Vector blobNames = new Vector();
            Vector blobValues = new Vector();
            int largeClobsPresent = 0;
            int largeBlobsPresent = 0;

            // Add normal parameters
            for (int i=0;i<colNames.length;i++)
            {
                // We only add non-where clause stuff in the insert
                if (addedParam)
                {
                    if (!colTypes[i].equals("where"))
                    {
                        insert.append(",");
                    }
                }
                if(colTypes[i].equals("clob"))
                {
                    if ( ((String)colValues[i]).length() > MAX_CLOB_STREAMED)
                    {
                        // Handled as a separate reference string
                        insert.append("empty_clob()");
                        // Save the value for resetting
                        clobNames.add(colNames[i]);
                        clobValues.add(colValues[i]);
                        largeClobsPresent++;
                    }
                    else
                        insert.append("?");
                }
                else if (colTypes[i].equals("blob"))
                {
                    if ( ((byte[])colValues[i]).length > MAX_BLOB_STREAMED)
                    {
                        // Handled as a separate reference bytearray
                        insert.append("empty_blob()");
                        // Save the value for resetting
                        blobNames.add(colNames[i]);
                        blobValues.add(colValues[i]);
                        largeBlobsPresent++;
                    }
                    else
                        insert.append("?");
                }
                else if (colTypes[i].equals("timestamp"))
                {
                    insert.append("?");
                }
                else if (colTypes[i].equals("date"))
                {
                	insert.append("?");
                }
                else if (colTypes[i].equals("string"))
                {
                    insert.append("?");
                }
                else if (colTypes[i].equals("where"))
                {
                    //skip adding; a whereDate value is inserted, as its column is listed and bound
                    continue;
                }
                else if ( (colTypes[i].equals("direct")) || (colTypes[i].equals("where-direct")) )
                {
                    // directly add to sql
                    insert.append(colValues[i].toString()); // this seems to work
                }
                else
                {
                    insert.append("?");
                }
                addedParam = true;
            }
            // Closes the VALUES list before any RETURNING clause, which must follow it.
            insert.append(")");

            // add RETURNING clause for large clobs
            if (largeClobsPresent > 0)
            {
                insert.append(" RETURNING ");
                boolean firstParameter = true;

                for ( int j=0;j<clobNames.size();j++)
                {
                    if ( ((String)clobValues.elementAt(j)).length() > MAX_CLOB_STREAMED)
                    {
                        if (!firstParameter)
                            insert.append(",");
                        insert.append((String)clobNames.elementAt(j));
                        firstParameter = false;
                    }
                }

                // With large blobs too, their names follow and one INTO list takes both.
                if (largeBlobsPresent == 0)
                {
                    insert.append(" INTO ");
                    for (int j=0;j<largeClobsPresent;j++)
                    {
                        if (j != 0 )
                            insert.append(",");
                        insert.append("?");
                    }
                }
            }

            // add RETURNING clause for large blobs
            if (largeBlobsPresent > 0)
            {
                insert.append(largeClobsPresent > 0 ? "," : " RETURNING ");
                boolean firstParameter = true;

                for ( int j=0;j<blobNames.size();j++)
                {
                    if ( ((byte[])blobValues.elementAt(j)).length > MAX_BLOB_STREAMED)
                    {
                        if (!firstParameter)
                            insert.append(",");
                        insert.append((String)blobNames.elementAt(j));
                        firstParameter = false;
                    }
                }

                insert.append(" INTO ");
                for (int j=0;j<largeClobsPresent+largeBlobsPresent;j++)
                {
                    if (j != 0 )
                        insert.append(",");
                    insert.append("?");
                }
            }


            insert.append( " ; END;");

            cs = con.prepareCall(insert.toString());

            // Initialize the parameters
            int position = 1;
            // direct and where-direct values were inlined as SQL text and bind nothing; every
            // other tag except large LOBs takes the next position.
            for (int i=0;i<colNames.length;i++)
            {
                if ( (colTypes[i].equals("direct")) || (colTypes[i].equals("where-direct")) )
                {
                    // skip adding
                }
                else if ( (colTypes[i].equals("timestamp")) || (colTypes[i].equals("whereDate")) )
                {
                    if (colValues[i] != null){
                        cs.setTimestamp(position++,(java.sql.Timestamp)colValues[i]);
                    }else{
            			cs.setTimestamp(position++, null);
            		}
                }
                else if ( (colTypes[i].equals("string")) || (colTypes[i].equals("where")) )
                {
                	if (colValues[i] == null || colValues[i].equals("")){
                		cs.setString(position++,  null);
            		}else{
            			cs.setString(position++, (String)colValues[i]);
            		}
                }
                else if (colTypes[i].equals("int"))
                {
                    cs.setInt(position++,Integer.parseInt((String)colValues[i]));
                }
                else if (colTypes[i].equals("double"))
                {
                    cs.setDouble(position++,Double.parseDouble((String)colValues[i]));
                }
                else if (colTypes[i].equals("date"))
                {
                	if (colValues[i] == null || colValues[i].equals("")){
                		cs.setDate(position++,  null);
            		}else{
            			cs.setDate(position++, (java.sql.Date)colValues[i]);
            		}
                }
                else if ((colTypes[i].equals("clob")) && ( ((String)colValues[i]).length() <= MAX_CLOB_STREAMED ))
                {
                    StringReader bfr = new StringReader((String)colValues[i]);
                    // Allow only limited size CLOB sizes
                    cs.setCharacterStream(position++, bfr, ((String)colValues[i]).length());
                }
                else if ((colTypes[i].equals("blob")) && ( ((byte[])colValues[i]).length <= MAX_BLOB_STREAMED ))
                {
                    // Allow only limited size BLOB sizes
                    cs.setBinaryStream(position++, new ByteArrayInputStream((byte[])colValues[i]), ((byte[])colValues[i]).length);
                }
            }

            // Register outparameters
            if (largeClobsPresent > 0)
            {
                // Register all large clobs
                for (int j=0;j<clobValues.size();j++)
                {
                    if ( ((String)clobValues.elementAt(j)).length() > MAX_CLOB_STREAMED)
                    {
                        cs.registerOutParameter(position+j,java.sql.Types.CLOB);
                    }
                }
            }
            if (largeBlobsPresent > 0)
            {
                // Register all large blobs
                for (int j=0;j<blobValues.size();j++)
                {
                    if ( ((byte[])blobValues.elementAt(j)).length > MAX_BLOB_STREAMED)
                    {
                        cs.registerOutParameter(position+largeClobsPresent+j,java.sql.Types.BLOB);
                    }
                }
            }

            // At least one affected row counts as success; LOB locators are written only in that
            // case.
            returnVal = cs.executeUpdate() >= 1;

            // write large clobs
            if ( (returnVal) && (largeClobsPresent>0))
            {
                Writer wr = null;
                // write all large clobs
                int k = 0;
                for ( int j = 0; j < clobValues.size(); j++)
                {
                    if (((String)clobValues.elementAt(j)).length() > MAX_CLOB_STREAMED)
                    {
                        Object clob = cs.getClob(position+k);
                        if ("weblogic.jdbc.wrapper.Clob_oracle_sql_CLOB".equals(clob.getClass().getName())) {
                            wr= WeblogicJdbcWrapper.getClobWriter(clob);
                        }
                        else {
                            wr = ((CLOB)cs.getClob(position+k)).getCharacterOutputStream();
                        }
                        // write all at once
                        wr.write( (String)clobValues.elementAt(k));
                        wr.flush();
                        wr.close();
                        k++;
                    }
                }
            }
            // write large blobs
            if ( (returnVal) && (largeBlobsPresent>0))
            {
                OutputStream wr = null;
                // write all large blobs
                int k=0;
                for ( int j=0;j<blobValues.size();j++)
                {
                    if ( ((byte[])blobValues.elementAt(j)).length > MAX_BLOB_STREAMED)
                    {
                        Object blob = cs.getBlob(position+largeClobsPresent+k);
                        if ("weblogic.jdbc.wrapper.Blob_oracle_sql_BLOB".equals(blob.getClass().getName())) {
                            wr= WeblogicJdbcWrapper.getBlobOutputStream(blob);
                        }
                        else {
                            wr = ((BLOB)cs.getBlob(position+largeClobsPresent+k)).getBinaryOutputStream();
                        }
                        wr.write( (byte[])blobValues.elementAt(k));
                        wr.flush();
                        wr.close();
                        k++;
                    }
                }
            }

            // Get the resulting key
            rowkey = getRowKey(cs);
            if (connected)
                con.setAutoCommit(autocom);

        }
        catch(SQLException | RuntimeException e)
        {
            // The statement text is logged with the error, and the exception is rethrown after
            // undoing a caller's open work.
            cat.error("Exception in insert: " + e.getMessage() + "\n" + insert, e);
            returnVal = false;
            if (connected)
                undoFailedWork(autocom);
            throw e;
        }
        catch(IOException e)
        {
            cat.error("Exception in insert: " + e.getMessage() + "\n" + insert, e);
            returnVal = false;
            if (connected)
                undoFailedWork(autocom);
            throw e;
        }
	    finally {
	        try { cs.close(); } catch (Exception ex) { cat.debug("Ignored exception at closing the cursor", ex); }
	        // On failure, a connection this method opened is closed here with false before the
	        // exception leaves; on success that close happens just below.
	        if (!connected && !returnVal) _disconnect(false);
	    }

        try
        {
            // Reached only on success, since both catch blocks rethrow; closes a connection this
            // method opened.
            if (!connected) _disconnect(returnVal);
        }
        catch (Exception e)
        {
            cat.error(e.getMessage());
            throw e;
        }

        if ( (!returnVal) && (cat.isDebugEnabled()) )
        {
            StringBuffer sb = new StringBuffer();
            sb.append("Context {");
            for (int i=0;i<colNames.length;i++)
            {
                sb.append("\t" + colNames[i] + "[" + colTypes[i] + "]="+colValues[i]+"\n");
            }
            sb.append("}");
            cat.debug(sb.toString());
        }

        return rowkey;
    }

    /**
     * Changes all single quotes to double ones
     */
    private static String replaceSingleQuotes(String s)
    {
        int i=0;
        // Doubles each single quote so the value can sit inside a SQL string literal. Example:
        // "it's" finds a quote at 2, becomes "it''s", and the search resumes at 4 past both
        // quotes, so doubled quotes are never doubled again.
        while ( (i=s.indexOf('\'', i)) != -1)
        {
            s =  s.substring(0,i) + "''" + s.substring(i+1,s.length());
            i+=2;
        }
        return s;
    }

    /**
     * Evaluates an expression by selecting it FROM DUAL and returns the first column of the first
     * row. Returns null when there is no row or on any exception, which is logged rather than
     * thrown. Example: "SYSDATE" runs SELECT SYSDATE FROM DUAL.
     */
    public Object invokeFunction( String definition )
    {
        Object retVal = null;
        try
        {
            ResultSet rs = _executeQuery("SELECT " + definition + " FROM DUAL");
            if (rs != null)
            {
                if (rs.next())
                {
                    retVal = rs.getObject(1);
                }
                rs.close();
            }
        }
        catch (Exception e)
        {
            cat.error("Failed invokeFunction: " + definition + "\n" + e.toString(), e);
        }

        return retVal;
    }

    /**
     * Updates rows from ready-made SQL fragments: plain SET text, an optional CLOB column reset to
     * empty_clob() and refilled by ROWID, an optional timestamp assignment and an optional
     * timestamp condition. Returns false on zero rows or any exception; nothing is thrown.
     */
    public boolean executeUpdate(
            String table,
            String plain,
            String clobRef,
            String clobData,
            String setDateName,
            Timestamp setDateValue,
            String whereDefault,
            String whereDateName,
            Timestamp whereDateValue)
    {
        boolean returnVal = true;
        boolean autocom  = false;
        boolean connected = (con != null);

        try
        {
            boolean needComma = false;
            if (!connected)
                _connect(false);
            else
            {
                autocom = con.getAutoCommit();
                con.setAutoCommit(false);
            }
            // Example: plain "a=1", clobRef "c", setDateName "d", whereDefault "k='x'" gives
            // UPDATE t SET a=1,c = empty_clob(),d = ? WHERE k='x'.
            String updateStatement = "UPDATE "+table+" SET ";
            if (plain != null){
                updateStatement += plain;
                needComma=true;
            }
            if (clobRef != null){
                if (needComma)
                    updateStatement += ',';
                updateStatement += clobRef+" = empty_clob()";
                needComma = true;
            }
            if (setDateName != null) {
            	if (needComma)
            		updateStatement += ',';
            	updateStatement += setDateName +" = ?";
            	needComma = true;
            }
            // With neither whereDefault nor whereDateName, no WHERE clause is written and every
            // row of the table is updated.
            if ((whereDefault != null) || (whereDateName != null)) {
                updateStatement += " WHERE ";
            }

            // needComma is reused as the "condition already written" flag, so it starts false for
            // the WHERE part.
            needComma = false;

            if (whereDefault != null){
            	needComma = true;
            	updateStatement += whereDefault;
            }

            if (whereDateName != null) {
            	if (needComma)
            		updateStatement += " AND ";
            	updateStatement += whereDateName+" = ?";
            	needComma = true;
            }
            cat.debug("executeUpdate: Update Statement: "+updateStatement );
            // The update is wrapped in an anonymous block so the RETURNING ROWID INTO clause can
            // use a bind variable.
            CallableStatement  cs = con.prepareCall("begin "+updateStatement+" returning rowid into ?; end;");

            // Placeholders: set date first, then where date, then the ROWID OUT parameter at the
            // next number.
            int position = 1;

            if (setDateName != null)
            	cs.setTimestamp(position++,setDateValue);
            if (whereDateName != null)
                cs.setTimestamp(position++, whereDateValue);

            cs.registerOutParameter(position,java.sql.Types.VARCHAR);
            cat.debug("Before callabale statement execute");
            if (cs.executeUpdate() >= 1 ){
                if (clobRef != null){
                    String rowID = cs.getString(position);
                    cs.close();
                    // The CLOB is filled on the row named by the returned ROWID; updateClob's
                    // result becomes this method's result.
                    returnVal = updateClob(table, clobRef, clobData, "ROWID = '"+rowID+"'");
                }
                else{
                    cs.close();
                }
            }
            else{
                returnVal = false;
                // Zero rows rolls back and returns false whether or not this method opened the
                // connection.
                con.rollback();
            }

            if (connected)
                con.setAutoCommit(autocom);

        }
        catch (Exception e)
        {
            cat.error("Exception in update: " + e, e);
            returnVal = false;
            if (connected)
                undoFailedWork(autocom);
        }

        // A failure while closing a connection this method opened turns the result into false
        // instead of throwing.
        try
        {
            if (!connected)
                _disconnect(returnVal);
        }
        catch (Exception e)
        {
            cat.error(e.getMessage());
            returnVal = false;
        }

        return returnVal;
    }

    public boolean executeReplace(String table, String[] paramNames, Object[] paramValues)
    {
        // Always returns false after logging, so callers must not rely on replace semantics for
        // this database.
        cat.error("executeReplace not implemented yet for Oracle");
        return false;
    }



    /* ****************************************************
     *
     *   Database Administration functions
     *
     **************************************************** */

    protected void closeConnection()
    {
        try
        {
            // Any failure on close is only logged; the full stack trace is written only when debug
            // logging is on.
            con.close();
        }
        catch (Exception e)
        {
            if (cat.isDebugEnabled())
            {
                cat.error("Error when disconnecting", e);
            }
            else
            {
                cat.error("Error when disconnecting" + e.toString());
            }
        }

    }


    /**
     * Executes a function as defined by the fn_* function name
     * @param source  The generic function name, handled in the { fn *} style
     * @return  The corresponding function name for the selected database
     */
    public String fnName( String source )
    {
        // Function names need no translation for this database, so the input is returned
        // unchanged.
        return source;
    }

    /**
     * To get a limit on the number of returned rows as defined by top and orderBy parameters
     */
    public void selectTopN( StringBuffer destination, StringBuffer select, int top, String orderBy )
    {
        // should be formatted differently e.g. for MSSQL
        destination.append("SELECT * FROM ( SELECT ");
        // Example: select "a FROM t", orderBy "a", top 5 give SELECT * FROM ( SELECT a FROM t
        // ORDER BY a) WHERE ROWNUM<=5. ROWNUM is applied outside the sorted subquery so the limit
        // keeps the first rows in sort order.
        destination.append(select);

        if (orderBy != null)
        {
            destination.append(" ORDER BY ");
            destination.append(orderBy);
        }
        destination.append(") WHERE ROWNUM<=");
        destination.append(top);
    }


    public void bitAnd( StringBuffer destination, String parameter1, String parameter2 )
    {
        // Example: "flags" and "4" give BITAND( flags, 4)+0, with the addition applied to the
        // BITAND result.
        destination.append("BITAND( ");
        destination.append(parameter1);
        destination.append(", ");
        destination.append(parameter2);
        destination.append(")+0");
    }

    public ResultSet getTableMetaData( String criteria ) throws SQLException
    {
    	// criteria is passed as the table name pattern unchanged, so its case must match how the
    	// table names are stored.
    	return getDatabaseMetaData().getTables(null, null, criteria, null);
    }

	public ResultSet getPrimaryKeysForTable(String tableName) throws SQLException {
		// The name is upper-cased because Oracle stores unquoted identifiers in upper case in its
		// dictionary.
		return getDatabaseMetaData().getPrimaryKeys(null, null, tableName.toUpperCase());
	}

	public boolean dropPrimaryKeyOfTable(String tableName) throws SQLException {
		// Drops the sequence created by _initiateMelsaNiaKeyDefinition before dropping the key; an
		// error from either DDL call leaves this method without returning true.
		_alterTable("DROP SEQUENCE "+tableName+"_SEQ");
		_alterTable("ALTER TABLE "+tableName+" DROP PRIMARY KEY");
		return true;
	}

	public boolean createPrimaryKeyForTable(String tableName, String[] cols) throws SQLException {
		// Creates a trigger that fills the first listed column from tableName_SEQ when an insert
		// leaves it null, then makes that column the primary key. Only cols[0] is used; an empty
		// array throws before any DDL runs.
		_alterTable("create or replace trigger " + tableName + "_TRG " +
					"before insert on " + tableName + " for each row begin "+
					"if :new." + cols[0] + " is null then " +
					"select " + tableName + "_SEQ.nextval into :new." + cols[0] + " from dual; " +
					"end if; end;");
		_alterTable("ALTER TABLE "+tableName+" ADD PRIMARY KEY ("+cols[0]+")");
		return true;
	}

	public ResultSet getIndicesForTable(String tableName) throws SQLException {
    	// Requests unique indexes only and allows approximate statistics, using the upper-cased
    	// table name.
    	return getDatabaseMetaData().getIndexInfo(null, null, tableName.toUpperCase(), true, true);
	}

	public ResultSet getColumnsOfTable(String tableName) throws SQLException {
    	// All columns are requested (null column pattern) for the upper-cased table name.
    	return getDatabaseMetaData().getColumns(null, null, tableName.toUpperCase(), null);
	}
	
	public boolean _createTableConstraint(String tableName, String constraintName, String[] cols) throws SQLException {
		StringBuffer sb = new StringBuffer();
		// Example: table t, constraint uq, columns a and b give ALTER TABLE t ADD CONSTRAINT uq
		// UNIQUE (a,b).
		sb.append("ALTER TABLE ").append(tableName).append(" ADD CONSTRAINT ").append(constraintName).append(" UNIQUE (");
		for (int i=0;i<cols.length;i++){
			if(i!=0)sb.append(",");
			sb.append(cols[i]);
		}
		sb.append(")");
		_alterTable(sb.toString());
		return true;
	}
	
	public boolean _dropTableConstraint(String tableName, String constraintName) throws SQLException {
		// Names are inserted into the DDL as given, with no quoting.
		_alterTable("ALTER TABLE "+tableName+" DROP CONSTRAINT "+constraintName);
		return true;
	}

	/**
	 * Creates dependent objects needed by Oracle for new MelsaNia key column creation.
	 * @return  The MelsaNia Key column definition that should be inserted in the 'create table' statement.
	 */
	public String _initiateMelsaNiaKeyDefinition(String tableName, String columnName) throws SQLException {
		// The tableName_SEQ sequence created here feeds the trigger made by
		// createPrimaryKeyForTable; the returned text is the column type for the CREATE TABLE
		// statement.
		_alterTable("CREATE SEQUENCE "+tableName+"_SEQ");
		return "INT NOT NULL";
	}

	public boolean _alterTableModifyColumn(String tableName, String columnName, String newType) throws SQLException {
		// newType is raw Oracle type text, for example VARCHAR2(100), placed after the column
		// name.
		_alterTable("ALTER TABLE "+tableName+" MODIFY "+columnName+" "+newType);
		return true;
	}

	public boolean _alterTableAddColumn(String tableName, String columnName, String newType) throws SQLException {
		// Adds one column; newType may carry any column clause text, since it is appended as is.
		_alterTable("ALTER TABLE "+tableName+" ADD "+columnName+" "+newType);
		return true;
	}

	public boolean _alterTableDropColumn(String tableName, String columnName) throws SQLException {
		// Drops the column by name; the DDL error propagates as a SQLException if it does not
		// exist.
		_alterTable("ALTER TABLE "+tableName+" DROP "+columnName);
		return true;
	}

	public String sqlAppend(String columnName, String columnValue)
	{
		// Example: "name" and "'x'" give CONCAT(name,'x') with a leading space; columnValue must
		// already be a SQL expression or quoted literal.
		return " CONCAT(" + columnName + "," + columnValue + ")";
	}
}
