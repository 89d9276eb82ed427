package com.melsania.database.helper.pstmt.datatype;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class represents an element or column to be bound as a clob value.
 *
 */
public class PSTMTClobElement extends PSTMTElement
{
	Clob clob;

	/**
	 * Constructor
	 */
	public PSTMTClobElement()
	{
		super();
	}

	/**
	 * Constructor
	 */
	public PSTMTClobElement(Clob clob)
	{
		this.clob = clob;
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance()
	 */
	public PSTMTElement getInstance()
	{
		return new PSTMTClobElement();
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance(Object)
	 */
	public PSTMTElement getInstance(Object object)
	{
		// Null passes the cast and yields a NULL element; any non-Clob object throws
		// ClassCastException here.
		return new PSTMTClobElement((Clob)object);
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#setValue(Object)
	 */
	public void setValue(Object object)
	{
		// Same cast rule as getInstance: null clears the value, a non-Clob throws
		// ClassCastException.
		clob = (Clob)object;
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getValue()
	 */
	public Object getValue()
	{
		return clob;
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#bind(java.sql.PreparedStatement, int)
	 */
	public void bind(PreparedStatement pstmt, int pos) throws SQLException
	{
		// Null binds as an SQL NULL of type CLOB.
		if (clob == null)
		{
			pstmt.setNull(pos, Types.CLOB);
		}
		else
		{
			pstmt.setClob(pos, clob);
		}
	}
}
