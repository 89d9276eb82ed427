package com.melsania.database.helper.pstmt.datatype;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class represents an element or column to be bound as a char value.
 *
 */
public class PSTMTCharElement extends PSTMTElement
{
	String txt;

	/**
	 * Constructor
	 */
	public PSTMTCharElement()
	{
		super();
	}

	/**
	 * Constructor
	 */
	public PSTMTCharElement(String txt)
	{
		this.txt = txt;
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance()
	 */
	public PSTMTElement getInstance()
	{
		return new PSTMTCharElement();
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance(Object)
	 */
	public PSTMTElement getInstance(Object object)
	{
		// Any object is accepted and stored through toString, e.g. Integer 42 becomes "42"; null
		// stays null.
		return new PSTMTCharElement(object != null ? object.toString() : null);
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#setValue(Object)
	 */
	public void setValue(Object object)
	{
		// Unlike getInstance, this casts, so a non-String throws ClassCastException.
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
		// Null binds as an SQL NULL of type CHAR, not as an empty string.
		if (txt == null)
		{
			pstmt.setNull(pos, Types.CHAR);
		}
		else
		{
			pstmt.setString(pos, txt);
		}
	}
}
