/*
 * Holds a Long and binds it to a prepared statement parameter as BIGINT, sending SQL NULL when no
 * value is held. getInstance(Object) and setValue only cast, so a non-Long argument raises
 * ClassCastException while null is accepted.
 */
package com.melsania.database.helper.pstmt.datatype;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class represents a BIGINT value in a database.
 *
 */
public class PSTMTLongElement extends PSTMTElement
{
	Long value;

	/**
	 * Constructor
	 */
	public PSTMTLongElement()
	{
		super();
	}

	/**
	 * Constructor
	 */
	public PSTMTLongElement(Long value)
	{
		this.value = value;
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance()
	 */
	public PSTMTElement getInstance()
	{
		return new PSTMTLongElement();
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance(Object)
	 */
	public PSTMTElement getInstance(Object object)
	{
		// A null argument yields an element with no value, the same as the no-argument instance.
		return new PSTMTLongElement((Long)object);
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#setValue(Object)
	 */
	public void setValue(Object object)
	{
		this.value = (Long)object;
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
		if (value == null)
		{
			// Typed as BIGINT so the driver knows the column type of the null.
			pstmt.setNull(pos, Types.BIGINT);
		}
		else
		{
			pstmt.setLong(pos, value.longValue());
		}
	}
}
