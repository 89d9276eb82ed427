package com.melsania.database.helper.pstmt.datatype;

import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class represents an element or column to be bound as a blob value.
 *
 */
public class PSTMTBlobElement extends PSTMTElement
{
	/**
	 * Null means SQL NULL; bind then calls setNull instead of setBlob.
	 */
	Blob blob;

	/**
	 * Constructor
	 */
	public PSTMTBlobElement()
	{
		super();
	}

	/**
	 * Constructor
	 */
	public PSTMTBlobElement(Blob blob)
	{
		this.blob = blob;
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance()
	 */
	public PSTMTElement getInstance()
	{
		return new PSTMTBlobElement();
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance(Object)
	 */
	public PSTMTElement getInstance(Object object)
	{
		// Null passes the cast and yields a NULL element; any non-Blob object throws
		// ClassCastException here.
		return new PSTMTBlobElement((Blob)object);
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#setValue(Object)
	 */
	public void setValue(Object object)
	{
		// Same cast rule as getInstance: null clears the value, a non-Blob throws
		// ClassCastException.
		blob = (Blob)object;
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getValue()
	 */
	public Object getValue()
	{
		return blob;
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#bind(java.sql.PreparedStatement, int)
	 */
	public void bind(PreparedStatement pstmt, int pos) throws SQLException
	{
		if (blob == null)
		{
			pstmt.setNull(pos, Types.BLOB);
		}
		else
		{
			pstmt.setBlob(pos, blob);
		}
	}
}
