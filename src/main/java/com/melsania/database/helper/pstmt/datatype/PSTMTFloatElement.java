package com.melsania.database.helper.pstmt.datatype;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class represents an element or column to be bound as a float value.
 *
 */
public class PSTMTFloatElement extends PSTMTElement
{
	Float value;

	/**
	 * Constructor
	 */
	public PSTMTFloatElement()
	{
		super();
	}

	/**
	 * Constructor
	 */
	public PSTMTFloatElement(Float value)
	{
		this.value = value;
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance()
	 */
	public PSTMTElement getInstance()
	{
		return new PSTMTFloatElement();
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance(Object)
	 */
	public PSTMTElement getInstance(Object object)
	{
		// Only Float or null is accepted; a Double or Integer is not converted and throws
		// ClassCastException.
		return new PSTMTFloatElement((Float)object);
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#setValue(Object)
	 */
	public void setValue(Object object)
	{
		// Same cast rule as getInstance; null clears the value.
		this.value = (Float)object;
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
		// Null binds as an SQL NULL typed FLOAT, not as 0.0.
		if (value == null)
		{
			pstmt.setNull(pos, Types.FLOAT);
		}
		else
		{
			pstmt.setFloat(pos, value.floatValue());
		}
	}
}
