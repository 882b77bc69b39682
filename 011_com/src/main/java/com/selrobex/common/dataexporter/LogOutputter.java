package com.selrobex.common.dataexporter;

/**
 * Writes rows of log records in some format.
 */
public interface LogOutputter {

	/**
	 * Add a row, one value per column
	 */
	void addRow(Object... theRow);

	/**
	 * How many rows may be held back before writing (e.g. to size columns)
	 */
	void setPrefetchLimit(int thePrefetchLimit);

	/**
	 * Write what is held back and end the output
	 *
	 * @return the number of rows written
	 */
	long output();
}
