// Stand-in for com.brsanthu.dataexporter (DataExporter library, not served by any registry): text table writer.
package com.brsanthu.dataexporter.output.texttable;

import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.Table;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a table as text framed with '+', '-' and '|', each column as wide as its width. A cell
 * text with line breaks takes several lines; a line longer than the column is cut.
 */
public class TextTableWriter {

	private final PrintWriter mOut;

	public TextTableWriter(final Writer theOut) {
		mOut = theOut instanceof PrintWriter ? (PrintWriter) theOut : new PrintWriter(theOut);
	}

	public TextTableWriter(final PrintStream theOut) {
		this(new PrintWriter(theOut));
	}

	/**
	 * The border line between header, rows and the end
	 */
	public void printTopDownBorder() {
		printTopDownBorder(currentColumns);
	}

	private List<Column> currentColumns = new ArrayList<>();

	protected void printTopDownBorder(final List<Column> theColumns) {
		final StringBuilder aLine = new StringBuilder("+");
		for (Column aColumn : theColumns) {
			aLine.append("-".repeat(Math.max(0, aColumn.getWidth()) + 2)).append('+');
		}
		mOut.println(aLine);
		mOut.flush();
	}

	/**
	 * The border above and the titles of the table's columns, with the border below them
	 */
	public void writeHeader(final Table theTable) {
		currentColumns = theTable.getColumns();
		printTopDownBorder();
		final List<String> aTitles = new ArrayList<>();
		currentColumns.forEach(c -> aTitles.add(c.getTitle()));
		writeLine(currentColumns, aTitles, true);
		printTopDownBorder();
	}

	/**
	 * One row of cell texts
	 */
	public void writeRow(final List<Column> theColumns, final List<String> theCells) {
		currentColumns = theColumns;
		writeLine(theColumns, theCells, false);
	}

	/**
	 * The border below the rows
	 */
	public void writeFooter(final List<Column> theColumns) {
		currentColumns = theColumns;
		printTopDownBorder();
	}

	private void writeLine(final List<Column> theColumns, final List<String> theCells, final boolean theHeader) {
		final List<String[]> aLines = new ArrayList<>();
		int aHeight = 1;
		for (String aCell : theCells) {
			final String[] aCellLines = (aCell == null ? "" : aCell).split("\r?\n", -1);
			aLines.add(aCellLines);
			aHeight = Math.max(aHeight, aCellLines.length);
		}
		for (int aLine = 0; aLine < aHeight; aLine++) {
			final StringBuilder aText = new StringBuilder("|");
			for (int i = 0; i < theColumns.size(); i++) {
				final Column aColumn = theColumns.get(i);
				final String[] aCellLines = i < aLines.size() ? aLines.get(i) : new String[0];
				String aValue = aLine < aCellLines.length ? aCellLines[aLine] : "";
				final int aWidth = Math.max(0, aColumn.getWidth());
				if (aValue.length() > aWidth) {
					aValue = aValue.substring(0, aWidth);
				}
				final int aPad = aWidth - aValue.length();
				final boolean aRight = !theHeader && aColumn.getAlign() != null && aColumn.getAlign().isRight();
				final boolean aCenter = theHeader || (aColumn.getAlign() != null && aColumn.getAlign().isCenter());
				final int aLeftPad = aRight ? aPad : aCenter ? aPad / 2 : 0;
				aText.append(' ').append(" ".repeat(aLeftPad)).append(aValue).append(" ".repeat(aPad - aLeftPad)).append(" |");
			}
			mOut.println(aText);
		}
		mOut.flush();
	}
}
