package com.melsania.database.helper.pstmt.datatype;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class represents an element or column to be bound as a long varchar value,
 * which is passed to the database as a character stream read from a StringReader.
 *
 */
public class PSTMTLongVarcharElement extends PSTMTElement
{
	private StringReader string_reader;
	/**
	 * The text, read anew by every bind.
	 */
	private String text;
	/**
	 * Length in chars from String.length(), passed as the stream length to setCharacterStream,
	 * e.g. "abc" gives 3. Stays 0 while no text is set.
	 */
	private int len;

	public PSTMTLongVarcharElement()
	{
		super();
	}


	/**
	 * Constructor.
	 */
	public PSTMTLongVarcharElement(String  txt)
	{
		if (txt != null)
		{
			this.string_reader = new StringReader(txt);
			this.text = txt;
			this.len = txt.length();
		}
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance()
	 */
	public PSTMTElement getInstance()
	{
		return new PSTMTLongVarcharElement();
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getInstance(Object)
	 */
	public PSTMTElement getInstance(Object object)
	{
		// Non-String input throws ClassCastException; null gives an element that binds SQL NULL.
		return new PSTMTLongVarcharElement((String)object);
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#setValue(Object)
	 */
	public void setValue(Object object)
	{
		if (object != null)
		{
			this.string_reader = new StringReader((String)object);
			this.text = (String)object;
			this.len = ((String)object).length();
		}
		else
		{
			this.string_reader = null;
			// Reset together with the reader so a length never goes with a missing reader.
			this.len = 0;
		}
	}


	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#getValue()
	 */
	public Object getValue()
	{
		// Returns the reader, not the String it was built from.
		return string_reader;
	}

	/**
	 * @see com.melsania.database.helper.pstmt.datatype.PSTMTElement#bind(java.sql.PreparedStatement, int)
	 */
	public void bind(PreparedStatement pstmt, int pos) throws SQLException
	{
		if (string_reader == null)
		{
			pstmt.setNull(pos, Types.LONGVARCHAR);
		}
		else
		{
			// A fresh reader, so that the element can be bound again after a statement read it.
			pstmt.setCharacterStream(pos, new StringReader(text), len);
		}
	}
}
