package com.melsania.database.helper.pstmt.datatype;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class represents an element or column to be bound as a double value.
 *
 */
public class PSTMTDoubleElement extends PSTMTElement
{
	Double value;

	/**
	 * Constructor
	 */
	public PSTMTDoubleElement()
	{
		super();
	}

	/**
	 * Constructor
	 */
	public PSTMTDoubleElement(Double value)
	{
		this.value = value;
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance()
	 */
	public PSTMTElement getInstance()
	{
		return new PSTMTDoubleElement();
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance(Object)
	 */
	public PSTMTElement getInstance(Object object)
	{
		// Only Double or null is accepted; an Integer or Float is not widened and throws
		// ClassCastException.
		return new PSTMTDoubleElement((Double)object);
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#setValue(Object)
	 */
	public void setValue(Object object)
	{
		// Same cast rule as getInstance; null clears the value.
		this.value = (Double)object;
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
		// Null binds as an SQL NULL typed DOUBLE, not as 0.0.
		if (value == null)
		{
			pstmt.setNull(pos, Types.DOUBLE);
		}
		else
		{
			pstmt.setDouble(pos, value.doubleValue());
		}
	}
}
