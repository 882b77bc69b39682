// Stand-in for com.brsanthu.dataexporter (DataExporter library, not served by any registry): a column.
package com.brsanthu.dataexporter.model;

/**
 * A column: its title, width (in characters) and alignment, and how it writes values.
 */
public abstract class Column {

	private String mName;

	private String mTitle;

	private int mWidth;

	private AlignType mAlign;

	protected Column(final String theTitle, final int theWidth, final AlignType theAlign) {
		mName = theTitle;
		mTitle = theTitle;
		mWidth = theWidth;
		mAlign = theAlign;
	}

	/**
	 * The column's name, by which row values are looked up; the title it is made with, unless set.
	 */
	public String getName() {
		return mName;
	}

	public void setName(final String theName) {
		mName = theName;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(final String theTitle) {
		mTitle = theTitle;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(final int theWidth) {
		mWidth = theWidth;
	}

	public AlignType getAlign() {
		return mAlign;
	}

	public void setAlign(final AlignType theAlign) {
		mAlign = theAlign;
	}

	/**
	 * The text of the cell's value
	 */
	public String format(final CellDetails theCell) {
		return format(theCell.getCellValue());
	}

	/**
	 * The text of the value
	 */
	public String format(final Object theValue) {
		return theValue == null ? "" : theValue.toString();
	}
}
