/*
 * Holds a query result as column metadata keyed by position and cell values keyed by row position,
 * then column position. It is filled through addColumn and addValue and read back through the
 * getters. The getters throw DrasatorException for positions that were never added.
 */
package com.selrobex.drasator.virtual.api;

import com.selrobex.drasator.DrasatorException;

import java.util.HashMap;
import java.util.Map;

public class DataSourceQueryResult {

	/**
	 * Column metadata by position; calling addColumn again at an existing position replaces the
	 * earlier column.
	 */
	private Map<Integer, DataSourceColumn> mColumns = new HashMap<>();
	private Map<Integer, Map<Integer, Object>> mRows = new HashMap<>();

	public void addColumn(int theOrder, String theName, String theType, int theSize) {

		DataSourceColumn aColumn = new DataSourceColumn(theName, theType, theSize);
		mColumns.put(theOrder, aColumn);
	}

	/**
	 * Counts distinct positions rather than the highest one, so columns added at 1 and 5 give 2.
	 */
	public int getColumnCount() {
		return mColumns.size();
	}

	public int getRowCount() {
		return mRows.size();
	}

	public String getColumnName(int theOrder) {
		if (!mColumns.containsKey(theOrder)) {
			throw new DrasatorException("Datasource column not found at position " + theOrder);
		}

		return mColumns.get(theOrder).mName;
	}

	public String getColumnType(int theOrder) {
		if (!mColumns.containsKey(theOrder)) {
			throw new DrasatorException("Datasource column not found at position " + theOrder);
		}

		return mColumns.get(theOrder).mType;
	}

	public int getColumnSize(int theOrder) {
		if (!mColumns.containsKey(theOrder)) {
			throw new DrasatorException("Datasource column not found at position " + theOrder);
		}

		return mColumns.get(theOrder).mSize;
	}

	/**
	 * The first write wins: addValue(0, 1, "a") followed by addValue(0, 1, "b") leaves "a", with
	 * no error.
	 */
	public void addValue(int theRowOrder, int theColumnIndex, Object theValue) {

		if (!mRows.containsKey(theRowOrder)) {
			Map<Integer, Object> colMap = new HashMap<>();
			colMap.put(theColumnIndex, theValue);
			mRows.put(theRowOrder, colMap);
		}
		else if (!mRows.get(theRowOrder).containsKey(theColumnIndex)) {
			mRows.get(theRowOrder).put(theColumnIndex, theValue);
		}
	}

	public Object getValue(int theRowOrder, int theColumnIndex) {

		if (!mRows.containsKey(theRowOrder)) {
			throw new DrasatorException("Datasource row not found at position " + theRowOrder);
		}

		// The column must have been declared through addColumn; a value stored for an undeclared
		// index cannot be read.
		if (!mColumns.containsKey(theColumnIndex)) {
			throw new DrasatorException("Datasource column not found at position " + theColumnIndex);
		}

		// Returns null for a declared column that has no value in this row.
		return mRows.get(theRowOrder).get(theColumnIndex);
	}

	private class DataSourceColumn {
		private String mName;
		private String mType;
		private int mSize;

		public DataSourceColumn(String theName, String theType, int theSize) {
			mName = theName;
			mType = theType;
			mSize = theSize;
		}
	}

}
