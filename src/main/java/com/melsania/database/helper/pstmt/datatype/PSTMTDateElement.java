/*
 * Wraps a java.sql.Date for binding to a prepared statement parameter, converting several date
 * forms to it on the way in. getInstance(Object) and setValue accept null, java.util.Date
 * subclasses, Long epoch milliseconds and Calendar, and any other type raises
 * IllegalArgumentException. bind sends SQL NULL typed as DATE when no date is held, otherwise the
 * date itself.
 */
package com.melsania.database.helper.pstmt.datatype;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * This class represents an element or column to be bound as a date value.
 *
 */
public class PSTMTDateElement extends PSTMTElement
{
	Date date;

	/**
	 * Constructor
	 */
	public PSTMTDateElement()
	{
		super();
	}

	/**
	 * Constructor
	 */
	public PSTMTDateElement(Date date)
	{
		this.date = date;
	}

	/**
	 * Constructor
	 */
	public PSTMTDateElement(java.util.Date date)
	{
		// Expects a non-null date; getInstance routes null to the no-argument constructor rather
		// than here.
		this.date = new Date(date.getTime());
	}

	/**
	 * Constructor
	 */
	public PSTMTDateElement(Long date_time)
	{
		// A null Long leaves the date unset, so bind later sends SQL NULL.
		if (date_time != null)
		{
			this.date = new Date(date_time.longValue());
		}
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance()
	 */
	public PSTMTElement getInstance()
	{
		return new PSTMTDateElement();
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance(Object)
	 */
	public PSTMTElement getInstance(Object object)
	{
		if (object == null)
		{
			return new PSTMTDateElement();
		}
		else if (object instanceof java.util.Date)
		{
			// A java.sql.Date also matches here, since it extends java.util.Date, and is copied by
			// its millisecond value.
			return new PSTMTDateElement((java.util.Date)object);
		}
		else if (object instanceof Timestamp)
		{
			return new PSTMTDateElement((Timestamp)object);
		}
		else if (object instanceof Long)
		{
			return new PSTMTDateElement((Long)object);
		}
		else if (object instanceof Calendar)
		{
			return new PSTMTDateElement(((Calendar)object).getTime());
		}
		else
		{
			throw new IllegalArgumentException("The object specified is not a valid date");
		}
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#setValue(Object)
	 */
	public void setValue(Object object)
	{
		if (object != null)
		{
			// Unlike getInstance, a java.sql.Date is kept as the same object, not copied.
			if (object instanceof Date)
			{
				this.date = (Date)object;
			}
			else if (object instanceof java.util.Date)
			{
				this.date = new Date(((java.util.Date)object).getTime());
			}
			else if (object instanceof Long)
			{
				// The Long counts milliseconds since the epoch; for example 86400000 gives one day
				// after it.
				this.date = new Date(((Long)object).longValue());
			}
			else if (object instanceof Calendar)
			{
				this.date = new Date(((Calendar)object).getTimeInMillis());
			}
			else
			{
				throw new IllegalArgumentException("The object specified is not a valid date");
			}
		}
		else
		{
			date = null;
		}
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getValue()
	 */
	public Object getValue()
	{
		return date;
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#bind(java.sql.PreparedStatement, int)
	 */
	public void bind(PreparedStatement pstmt, int pos) throws SQLException
	{
		if (date == null)
		{
			pstmt.setNull(pos, Types.DATE);
		}
		else
		{
			pstmt.setDate(pos, date);
		}
	}
}
