/*
 * Declares a closeable row cursor advanced with next, reading columns by index as strings,
 * booleans, timestamps or dates and reporting the current row number.
 */
package com.selrobex.drasator.virtual;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

public interface RelResult extends AutoCloseable {
	public boolean next() throws SQLException;
	public String getString( int i ) throws SQLException;
	public Boolean getBoolean( int i ) throws SQLException;
	public Timestamp getTimestamp(int i) throws SQLException;
	public Date getDate(int i) throws SQLException;
	public int getRow() throws SQLException;
}
