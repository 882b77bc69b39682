package com.selrobex.common.dataexporter;

import com.brsanthu.dataexporter.model.AlignType;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.StringColumn;

import java.util.Arrays;
import java.util.Locale;

/**
 * Factories of columns for tabular output.
 */
public final class Columns {

	private Columns() {
		throw new AssertionError();
	}

	/**
	 * A left aligned text column
	 */
	public static Column string(final String theTitle) {
		return new StringColumn(theTitle);
	}

	/**
	 * A text column with the given alignment
	 */
	public static Column string(final String theTitle, final AlignType theAlign) {
		return new StringColumn(theTitle, theTitle.length(), theAlign);
	}

	/**
	 * A right aligned column of whole numbers, written with thousands separators
	 */
	public static Column integer(final String theTitle) {
		return new StringColumn(theTitle, theTitle.length(), AlignType.TOP_RIGHT) {
			@Override
			public String format(final Object theValue) {
				return theValue instanceof Number ? String.format(Locale.ROOT, "%,d", ((Number) theValue).longValue()) : super.format(theValue);
			}
		};
	}

	/**
	 * A right aligned column of numbers written with the given number of decimals
	 */
	public static Column decimal(final String theTitle, final int theDecimals) {
		return new StringColumn(theTitle, theTitle.length(), AlignType.TOP_RIGHT) {
			@Override
			public String format(final Object theValue) {
				return theValue instanceof Number ? String.format(Locale.ROOT, "%,." + theDecimals + "f", ((Number) theValue).doubleValue())
				                                  : super.format(theValue);
			}
		};
	}

	/**
	 * A column titled over the given columns
	 */
	public static MergedColumn merge(final String theTitle, final Column... theColumns) {
		return new MergedColumn(theTitle, Arrays.asList(theColumns));
	}

	/**
	 * Widen the column to the given width if it is narrower
	 */
	public static void ensureWidth(final Column theColumn, final int theWidth) {
		if (theColumn.getWidth() < theWidth) {
			theColumn.setWidth(theWidth);
		}
	}
}
