// Stand-in for com.brsanthu.dataexporter (DataExporter library, not served by any registry): a text column.
package com.brsanthu.dataexporter.model;

/**
 * A column of text, left aligned, as wide as its title at first.
 */
public class StringColumn extends Column {

	public StringColumn(final String theTitle) {
		this(theTitle, theTitle.length());
	}

	public StringColumn(final String theTitle, final int theWidth) {
		this(theTitle, theWidth, AlignType.TOP_LEFT);
	}

	public StringColumn(final String theTitle, final int theWidth, final AlignType theAlign) {
		super(theTitle, theWidth, theAlign);
	}
}
