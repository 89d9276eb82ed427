/*
 * Holds a java.sql.Timestamp for binding to a prepared statement parameter, converting other time
 * forms to it. getInstance(Object) and setValue take null, java.util.Date, Timestamp, Long epoch
 * milliseconds and Calendar, and raise IllegalArgumentException for any other type. bind sends SQL
 * NULL typed as TIMESTAMP when nothing is held, otherwise the timestamp.
 */
package com.melsania.database.helper.pstmt.datatype;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;

/**
 * This class represents an element or column to be bound as a timestamp value.
 *
 */
public class PSTMTTimestampElement extends PSTMTElement
{
	Timestamp timestamp;

	/**
	 * Constructor
	 */
	public PSTMTTimestampElement()
	{
		super();
	}

	/**
	 * Constructor
	 */
	public PSTMTTimestampElement(Timestamp timestamp)
	{
		this.timestamp = timestamp;
	}

	/**
	 * Constructor
	 */
	public PSTMTTimestampElement(Date date)
	{
		if (date == null)
		{
			this.timestamp = null;
		}
		else
		{
			// Only the millisecond value is carried over, so a Timestamp passed here would lose
			// any nanoseconds beyond the millisecond.
			this.timestamp = new Timestamp(date.getTime());
		}
	}

	/**
	 * Constructor
	 */
	public PSTMTTimestampElement(Long date_time)
	{
		if (date_time == null)
		{
			this.timestamp = null;
		}
		else
		{
			// For example 1500 gives a timestamp one and a half seconds after the epoch, with
			// 500000000 nanoseconds.
			this.timestamp = new Timestamp(date_time.longValue());
		}
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance()
	 */
	public PSTMTElement getInstance()
	{
		return new PSTMTTimestampElement();
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance(Object)
	 */
	public PSTMTElement getInstance(Object object)
	{
		if (object == null)
		{
			return new PSTMTTimestampElement();
		}
		else if (object instanceof Date && !(object instanceof Timestamp))
		{
			// A Timestamp, though a java.util.Date subclass, goes to its own branch below and keeps
			// its nanoseconds.
			return new PSTMTTimestampElement((Date) object);
		}
		else if (object instanceof Timestamp)
		{
			// Stored as the same object, so its nanoseconds survive.
			return new PSTMTTimestampElement((Timestamp) object);
		}
		else if (object instanceof Long)
		{
			return new PSTMTTimestampElement((Long) object);
		}
		else if (object instanceof Calendar)
		{
			// The Calendar's time goes through the Date constructor, so precision stops at
			// milliseconds.
			return new PSTMTTimestampElement(((Calendar)object).getTime());
		}
		else
		{
			throw new IllegalArgumentException("The object specified is not a valid timestamp");
		}
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#setValue(Object)
	 */
	public void setValue(Object object)
	{
		if (object != null)
		{
			if (object instanceof Date && !(object instanceof Timestamp))
			{
				// As in getInstance, a Timestamp goes to its own branch below.
				timestamp = new Timestamp(((Date)object).getTime());
			}
			else if (object instanceof Timestamp)
			{
				// The given Timestamp is kept as the same object, nanoseconds included, not
				// copied.
				timestamp = (Timestamp)object;
			}
			else if (object instanceof Long)
			{
				timestamp = new Timestamp(((Long)object).longValue());
			}
			else if (object instanceof Calendar)
			{
				// Reads the Calendar's milliseconds directly, giving the same instant as the
				// Calendar branch of getInstance.
				timestamp = new Timestamp(((Calendar)object).getTimeInMillis());
			}
			else
			{
				throw new IllegalArgumentException("The object specified is not a valid timestamp");
			}
		}
		else
		{
			// A null clears any earlier value, so the next bind sends SQL NULL.
			timestamp = null;
		}
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getValue()
	 */
	public Object getValue()
	{
		return timestamp;
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#bind(java.sql.PreparedStatement, int)
	 */
	public void bind(PreparedStatement pstmt, int pos) throws SQLException
	{
		if (timestamp == null)
		{
			pstmt.setNull(pos, Types.TIMESTAMP);
		}
		else
		{
			pstmt.setTimestamp(pos, timestamp);
		}
	}
}
