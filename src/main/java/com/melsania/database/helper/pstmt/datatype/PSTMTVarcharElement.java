package com.melsania.database.helper.pstmt.datatype;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class represents an element or column to be bound as a varchar value.
 *
 */
public class PSTMTVarcharElement extends PSTMTElement
{
	String txt;

	/**
	 * Constructor
	 */
	public PSTMTVarcharElement()
	{
		super();
	}

	/**
	 * Constructor
	 */
	public PSTMTVarcharElement(String txt)
	{
		this.txt = txt;
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance()
	 */
	public PSTMTElement getInstance()
	{
		return new PSTMTVarcharElement();
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance(Object)
	 */
	public PSTMTElement getInstance(Object object)
	{
		// Any object is stored through its toString, e.g. Long 7 becomes "7"; setValue instead
		// casts and throws ClassCastException on non-String input.
		return new PSTMTVarcharElement(object != null ? object.toString() : null);
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#setValue(Object)
	 */
	public void setValue(Object object)
	{
		txt = (String)object;
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getValue()
	 */
	public Object getValue()
	{
		return txt;
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#bind(java.sql.PreparedStatement, int)
	 */
	public void bind(PreparedStatement pstmt, int pos) throws SQLException
	{
		if (txt == null)
		{
			pstmt.setNull(pos, Types.VARCHAR);
		}
		else
		{
			pstmt.setString(pos, txt);
		}
	}


	/**
	 * Returns the text wrapped in single quotes, or null when no text is set.
	 */
	public String toString()
	{
		if (txt == null)
		{
			// Null rather than the string "null", so callers must handle a null result.
			return null;
		}

		// Quotes go around the raw text, e.g. abc becomes 'abc'.
		return new StringBuffer().append("'").append(txt).append("'").toString();
	}

}
