/*
 * Collects a SQL text and an ordered list of typed parameter elements, then prepares a statement
 * through a jdbcWrapper and binds each element to its placeholder. Callers append query fragments
 * that contain '?' placeholders together with parameters, so the list order must match the
 * placeholder order. Binding uses list index plus one as the JDBC position. A static registry maps
 * the int type codes to element classes, and a new instance is created by reflection for each
 * parameter. print logs the query at debug level with the values substituted, and the static close
 * helpers log close failures instead of throwing them.
 */
package com.melsania.database.helper.pstmt;

import com.melsania.database.helper.pstmt.datatype.PSTMTBit;
import com.melsania.database.helper.pstmt.datatype.PSTMTBlobElement;
import com.melsania.database.helper.pstmt.datatype.PSTMTCharElement;
import com.melsania.database.helper.pstmt.datatype.PSTMTClobElement;
import com.melsania.database.helper.pstmt.datatype.PSTMTDateElement;
import com.melsania.database.helper.pstmt.datatype.PSTMTDoubleElement;
import com.melsania.database.helper.pstmt.datatype.PSTMTElement;
import com.melsania.database.helper.pstmt.datatype.PSTMTFloatElement;
import com.melsania.database.helper.pstmt.datatype.PSTMTIntegerElement;
import com.melsania.database.helper.pstmt.datatype.PSTMTLongElement;
import com.melsania.database.helper.pstmt.datatype.PSTMTLongVarcharElement;
import com.melsania.database.helper.pstmt.datatype.PSTMTTimestampElement;
import com.melsania.database.helper.pstmt.datatype.PSTMTVarcharElement;
import com.melsania.database.jdbcWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PSTMTHelper {
  /**
   * Shared by the close helpers, which log failures here, and by print, which writes the expanded
   * query at debug level.
   */
  private static Logger cat = Logger.getLogger(PSTMTHelper.class);

  /**
   * These codes are the keys of pstmt_objects; a code outside 1..12 has no registered class and is
   * rejected by constructPSTMTElement.
   */
  public static final int CHAR = 1;
  public static final int VARCHAR = 2;
  public static final int LONGVARCHAR = 3;
  public static final int DATE = 4;
  public static final int TIMESTAMP = 5;
  public static final int BLOB = 6;
  public static final int CLOB = 7;
  public static final int INT = 8;
  public static final int FLOAT = 9;
  public static final int BIT = 10;
  public static final int LONG = 11;
  public static final int DOUBLE = 12;
  
  /**
   * Position i in this list is bound to placeholder i+1, so elements must be added in the same
   * order as their '?' appear in query.
   */
  private List pstmtElements;
  private StringBuffer query = null;

  /**
   * Shared by every instance; it is filled once by the static initializer below and only read
   * after that.
   */
  private static Map pstmt_objects = new HashMap();

  /**
   * Accepts null, and any exception from close is logged, not rethrown, so it can sit in cleanup
   * code without masking an earlier error.
   */
  public static void close(Statement pstmt) {
			try {
		    if (pstmt != null) {
			    pstmt.close();
           } //end if
          } catch (Exception e) {
            cat.error("Failed to close a PreparedStatement", e);
      
		}//end catch
  }//end of method close()
  
           
  
  public static void close(ResultSet rs) {
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception e) {
                         cat.error("Error closing a RS" , e);
					}
				}
	} // end of method

 
  /**
   * Creates a fresh element through the registered class's no-arg constructor; for example, type
   * 13 gives IllegalArgumentException, and a failed instantiation is wrapped in RuntimeException.
   */
  private static PSTMTElement constructPSTMTElement(int type){
      Class clazz = (Class)pstmt_objects.get(new Integer(type));
      if(clazz == null)
          throw new IllegalArgumentException("Unknown type: " + type);

       try {

        return (PSTMTElement)clazz.newInstance();

       } catch (Exception e) {
           throw new RuntimeException("Critical error", e);
       }

  }


  static {
      pstmt_objects.put( new Integer(CHAR), PSTMTCharElement.class);
      pstmt_objects.put( new Integer(VARCHAR), PSTMTVarcharElement.class);
      pstmt_objects.put( new Integer(LONGVARCHAR), PSTMTLongVarcharElement.class);
      pstmt_objects.put( new Integer(DATE), PSTMTDateElement.class);
      pstmt_objects.put( new Integer(TIMESTAMP), PSTMTTimestampElement.class );
      pstmt_objects.put( new Integer(BLOB), PSTMTBlobElement.class);
      pstmt_objects.put( new Integer(CLOB), PSTMTClobElement.class);
      pstmt_objects.put( new Integer(INT), PSTMTIntegerElement.class);
      pstmt_objects.put( new Integer(FLOAT), PSTMTFloatElement.class );
      pstmt_objects.put( new Integer(BIT), PSTMTBit.class );
      pstmt_objects.put( new Integer(LONG), PSTMTLongElement.class );
      pstmt_objects.put( new Integer(DOUBLE), PSTMTDoubleElement.class);
  }

  /**
   * Starts with an empty query, so all SQL must come from later appends.
   */
  public PSTMTHelper (){
      this("");

  }
  /**
   @param queryString - the initial part of the SQL query with '?' pattern
   */
  public PSTMTHelper (String queryString) {
          pstmtElements = new ArrayList();
          query = new StringBuffer(queryString);
  }

  /**
   * The element is built and added before the fragment is appended, so an unknown type throws
   * before either the list or the query changes. A null fragment adds only the parameter, for when
   * its '?' is already in the query.
   */
  public void addQueryParameter(String query, Object parameterValue, int parameterType){
        PSTMTElement pstmtElement = constructPSTMTElement(parameterType);
        // The constructed element acts as a factory; the object stored is the one getInstance
        // builds from the value.
        pstmtElements.add(pstmtElement.getInstance(parameterValue));
        if (query != null){
         this.query.append(query);
        }

      }

  public void addQueryParameter(Object parameterValue, int parameterType){
      addQueryParameter(null, parameterValue, parameterType);

  }
  

  public void addStringParameter(String query, Object parameterValue){
      addQueryParameter(query , parameterValue, VARCHAR);   
  }

  public void addStringParameter(Object parameterValue){
      addQueryParameter(null , parameterValue, VARCHAR);
  }
        
  /**
   * Adds text only; any '?' in it still needs a matching parameter added separately.
   */
  public void appendQueryString(String queryString){
      query.append(queryString);
  }

  /**
   * Replaces both with new empty objects, also dropping the constructor's initial text; a buffer
   * obtained earlier from getQuery keeps its old content.
   */
  public void clear(){
    pstmtElements = new ArrayList();
    query = new StringBuffer();
  }

  
  /**
   * Returns the live buffer, not a copy, so appending to it changes the SQL that bind will
   * prepare.
   */
  public StringBuffer getQuery(){
  return query;
  }

  
  
  public PreparedStatement bind(jdbcWrapper wrapper)
    throws SQLException
  {
        return bind( wrapper, false);
  }
  
  /**
   * Both variants use a forward-only result set; only the concurrency mode depends on the flag.
   */
  public PreparedStatement bind(jdbcWrapper wrapper, boolean updatable)
      throws SQLException
  {
        PreparedStatement pstmt = null;
        if (updatable)
            pstmt = bind(wrapper, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
         else
            pstmt = bind(wrapper, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
         return pstmt;

  }



  public PreparedStatement bind(jdbcWrapper wrapper, int resultSetType, int resultSetConcurrency)
    throws SQLException
  {
        // The statement is prepared from the full text accumulated so far, so all appends must
        // happen before bind.
        PreparedStatement pstmt = wrapper.prepareStatement(query.toString(), resultSetType, resultSetConcurrency);

        // If binding fails, bindParameters closes the statement and rethrows, so print is not
        // reached and nothing is returned.
        bindParameters(pstmt);
        print();
        return pstmt;
    }


  public PreparedStatement bind(jdbcWrapper wrapper, String[] columnNames)
          throws SQLException
  {
        // Passes the column names to the wrapper instead of a result set type and concurrency;
        // binding and logging then follow the same path.
        PreparedStatement pstmt = wrapper.prepareStatement(query.toString(), columnNames);
        bindParameters(pstmt);
        print();
        return pstmt;
    }

  private void bindParameters(PreparedStatement pstmt) throws SQLException
  {
        try {
          // JDBC parameter indexes start at 1, so element 0 goes to index 1.
          for(int i = 0; i< pstmtElements.size(); ++i){
           ((PSTMTElement)pstmtElements.get(i)).bind(pstmt, i+1);
          }//end for
        } catch (SQLException e) {
          // The statement was never handed to the caller, so it is closed here.
          close(pstmt);
          // Rethrows the original exception after closing, so the caller sees the binding error
          // itself.
          throw e;
        }

  }
  
  /**
   * The query must not hold more '?' than there are elements, counting any '?' inside literals,
   * because each one takes the next element. With "a=? and b=?" and elements holding X and null,
   * the output is "a=", X's toString, then " and b=null".
   */
  public void print()
  {
    // Returning early avoids building the expanded string when debug output is off.
    if (!cat.isDebugEnabled())
      return;
    int i = 0;
    int startIdx = 0;
    int endIdx = query.length();
    StringBuffer output = new StringBuffer();
    while ((endIdx = query.indexOf("?", startIdx)) != -1)
    {
      output.append(query.substring(startIdx, endIdx));
      PSTMTElement element = (PSTMTElement)pstmtElements.get(i++);
      if (element != null && element.getValue() != null)
        output.append(element.toString());
      else
        output.append("null");
      // Skips the '?' itself so the next search and copy start after it.
      startIdx = endIdx + 1;
    }
    
    // Copies any text after the last placeholder.
    if (startIdx < query.length())
      output.append(query.substring(startIdx, query.length()));
      
    // An empty query logs nothing.
    if (output.length() > 0)
      cat.debug(output.toString());
  }
   
  

}
