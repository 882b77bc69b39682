// Stand-in for com.brsanthu.dataexporter (DataExporter library, not served by any registry): a cell being written.
package com.brsanthu.dataexporter.model;

/**
 * The value of a cell and its column.
 */
public class CellDetails {

	private Column mColumn;

	private Object mCellValue;

	private int mRowIndex;

	public Column getColumn() {
		return mColumn;
	}

	public void setColumn(final Column theColumn) {
		mColumn = theColumn;
	}

	public Object getCellValue() {
		return mCellValue;
	}

	public void setCellValue(final Object theCellValue) {
		mCellValue = theCellValue;
	}

	public int getRowIndex() {
		return mRowIndex;
	}

	public void setRowIndex(final int theRowIndex) {
		mRowIndex = theRowIndex;
	}
}
