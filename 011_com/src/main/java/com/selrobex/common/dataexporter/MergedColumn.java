package com.selrobex.common.dataexporter;

import com.brsanthu.dataexporter.model.AlignType;
import com.brsanthu.dataexporter.model.Column;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A column with a title over several columns, written as one header cell spanning them.
 */
public class MergedColumn extends Column {

	/**
	 * The width of the separator between two cells of a text table (" | ")
	 */
	private static final int SEPARATOR_WIDTH = 3;

	private final List<Column> mColumns;

	public MergedColumn(final String theTitle, final List<? extends Column> theColumns) {
		super(theTitle, theTitle.length(), AlignType.TOP_CENTER);
		mColumns = ImmutableList.copyOf(theColumns);
	}

	/**
	 * The columns under this one
	 */
	public List<Column> getColumns() {
		return mColumns;
	}

	/**
	 * Make this column exactly as wide as the columns under it with their separators; if its title is
	 * wider, the last column under it grows to make room
	 */
	public void adjustWidth() {
		int aWidth = SEPARATOR_WIDTH * (mColumns.size() - 1);
		for (Column aColumn : mColumns) {
			aWidth += aColumn.getWidth();
		}
		final int aTitleWidth = getTitle().length();
		if (aTitleWidth > aWidth && !mColumns.isEmpty()) {
			final Column aLast = mColumns.get(mColumns.size() - 1);
			aLast.setWidth(aLast.getWidth() + aTitleWidth - aWidth);
			aWidth = aTitleWidth;
		}
		setWidth(aWidth);
	}
}
