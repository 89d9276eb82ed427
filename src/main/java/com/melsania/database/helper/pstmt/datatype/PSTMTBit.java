package com.melsania.database.helper.pstmt.datatype;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class represents an element or column to be bound as a bit value.
 *
 */
public class PSTMTBit extends PSTMTElement
{
	/**
	 * Null until a value is set; bind then writes an SQL NULL typed as BIT.
	 */
	private Boolean value;

	/**
	 * Constructor
	 */
	public PSTMTBit()
	{
		super();
	}

	/**
	 * Constructor
	 */
	public PSTMTBit(Boolean bool)
	{
		value = bool;
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance()
	 */
	public PSTMTElement getInstance()
	{
		return new PSTMTBit();
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance(Object)
	 */
	public PSTMTElement getInstance(Object object)
	{
		// Null fails validation too, so a NULL bit comes only from the no-argument constructor or
		// PSTMTBit(null).
		validateObject(object);

		return new PSTMTBit((Boolean) object);
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#setValue(Object)
	 */
	public void setValue(Object object)
	{
		validateObject(object);

		value = (Boolean) object;
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#bind(java.sql.PreparedStatement, int)
	 */
	public void bind(PreparedStatement pstmt, int pos) throws SQLException
	{
		if (value == null)
		{
			pstmt.setNull(pos, Types.BIT);
		}
		else
		{
			pstmt.setBoolean(pos, value.booleanValue());
		}
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getValue()
	 */
	public Object getValue()
	{
		return value;
	}

	/**
	 * Returns "1" when the value is true, otherwise "0".
	 */
	public String toString()
	{
		// A null value prints as "0", the same as false.
		if (value != null && value.booleanValue())
		{
			return "1";
		}
		else
		{
			return "0";
		}
	}

	/**
	 * This method is used by the getInstance() and the setValue() methods to validate the object.
	 */
	private void validateObject(Object object)
	{
		// instanceof is false for null, so both callers throw IllegalArgumentException on null
		// input.
		if (!(object instanceof Boolean))
		{
			throw new IllegalArgumentException("Expected a Boolean object");
		}
	}
}
