package com.melsania.database.helper.pstmt.datatype;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class represents an element or column to be bound as a integer value.
 *
 */
public class PSTMTIntegerElement extends PSTMTElement
{
	Integer value;

	/**
	 * Constructor
	 */
	public PSTMTIntegerElement()
	{
		super();
	}

	/**
	 * Constructor
	 */
	public PSTMTIntegerElement(Integer value)
	{
		this.value = value;
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance()
	 */
	public PSTMTElement getInstance()
	{
		return new PSTMTIntegerElement();
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance(Object)
	 */
	public PSTMTElement getInstance(Object object)
	{
		// Only Integer or null is accepted; a Long or Short is not converted and throws
		// ClassCastException.
		return new PSTMTIntegerElement((Integer)object);
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#setValue(Object)
	 */
	public void setValue(Object object)
	{
		// Same cast rule as getInstance; null clears the value.
		this.value = (Integer)object;
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getValue()
	 */
	public Object getValue()
	{
		return value;
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#bind(java.sql.PreparedStatement, int)
	 */
	public void bind(PreparedStatement pstmt, int pos) throws SQLException
	{
		// Null binds as an SQL NULL typed INTEGER, not as 0.
		if (value == null)
		{
			pstmt.setNull(pos, Types.INTEGER);
		}
		else
		{
			pstmt.setInt(pos, value.intValue());
		}
	}
}
