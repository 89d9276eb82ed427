package com.melsania.database.helper.pstmt.datatype;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * An element or column value to be bound to one '?' of a prepared statement. PSTMTHelper creates
 * a prototype of each type with the no-argument constructor and asks it for the instance that
 * holds the value.
 *
 */
public abstract class PSTMTElement
{
	/**
	 * Returns a new element of the same type holding no value.
	 */
	public abstract PSTMTElement getInstance();

	/**
	 * Returns a new element of the same type holding the given value.
	 */
	public abstract PSTMTElement getInstance(Object object);

	public abstract void setValue(Object object);

	public abstract Object getValue();

	/**
	 * Binds the value, or an SQL NULL of the element's type, at the given parameter position.
	 */
	public abstract void bind(PreparedStatement pstmt, int pos) throws SQLException;

	/**
	 * Returns the value's text, as PSTMTHelper.print() shows it in place of its '?'.
	 */
	public String toString()
	{
		return String.valueOf(getValue());
	}
}
