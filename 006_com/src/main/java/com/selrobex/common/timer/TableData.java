/*
 * Collects headers and rows of strings and renders them as a text table. toString first finds each
 * column's width, then writes the header, a dashed rule and each row, with cells left-aligned and
 * columns joined by a bar.
 */
package com.selrobex.common.timer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A small table of values (e.g. timing reports) printed as aligned text by {@link #toString()}.
 */
public class TableData {

	private final List<String> mHeaders;

	private final List<List<String>> mRows = new ArrayList<>();

	public TableData(final List<String> theHeaders) {
		// Copies the headers; their count fixes how many columns are shown.
		mHeaders = new ArrayList<>(theHeaders);
	}

	/**
	 * Add a row, one value per column
	 */
	public void add(final List<?> theRow) {
		final List<String> aRow = new ArrayList<>(theRow.size());
		for (Object aValue : theRow) {
			// Each value is stored as text, so a null becomes the word null.
			aRow.add(String.valueOf(aValue));
		}
		mRows.add(aRow);
	}

	public List<String> getHeaders() {
		return Collections.unmodifiableList(mHeaders);
	}

	@Override
	public String toString() {
		final int[] aWidths = new int[mHeaders.size()];
		for (int i = 0; i < aWidths.length; i++) {
			aWidths[i] = mHeaders.get(i).length();
			for (List<String> aRow : mRows) {
				// Short rows are allowed; cells beyond the header count are never shown.
				if (i < aRow.size()) {
					aWidths[i] = Math.max(aWidths[i], aRow.get(i).length());
				}
			}
		}
		final StringBuilder aText = new StringBuilder();
		line(aText, mHeaders, aWidths);
		for (int i = 0; i < aWidths.length; i++) {
			aText.append(i == 0 ? "" : " | ").append("-".repeat(aWidths[i]));
		}
		aText.append('\n');
		for (List<String> aRow : mRows) {
			line(aText, aRow, aWidths);
		}
		return aText.toString();
	}

	private static void line(final StringBuilder theText, final List<String> theCells, final int[] theWidths) {
		for (int i = 0; i < theWidths.length; i++) {
			final String aCell = i < theCells.size() ? theCells.get(i) : "";
			// Example: headers name and ms with the row parse, 12 give widths 5 and 2, so the
			// lines are "name  | ms", "----- | --" and "parse | 12".
			theText.append(i == 0 ? "" : " | ").append(aCell).append(" ".repeat(theWidths[i] - aCell.length()));
		}
		theText.append('\n');
	}
}
