/*
 * Builds a text table exporter over an output stream, encoding as UTF-8. Its writer swaps each
 * cell of a word-wrapping column for that column's wrapped lines, joined by newlines, and then
 * passes the row to the base table writer for layout.
 */
package com.selrobex.common.dataexporter;

import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.output.texttable.TextTableExporter;
import com.brsanthu.dataexporter.output.texttable.TextTableWriter;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes rows as a text table whose columns keep their set widths; values of
 * {@link WordWrapStringColumn}s are wrapped onto more lines instead of cut.
 */
public class TableExporter extends TextTableExporter {

	public TableExporter(final OutputStream theOut) {
		// The PrintWriter is made once here and passed to the private constructor, so the exporter
		// and its table writer share the same writer and buffer.
		this(new PrintWriter(new OutputStreamWriter(theOut, StandardCharsets.UTF_8)));
	}

	private TableExporter(final PrintWriter theOut) {
		super(theOut, new FixedTextTableWriter(theOut));
	}

	/**
	 * The table writer of fixed width columns
	 */
	public static class FixedTextTableWriter extends TextTableWriter {

		public FixedTextTableWriter(final PrintStream theOut) {
			super(theOut);
		}

		public FixedTextTableWriter(final Writer theOut) {
			super(theOut);
		}

		@Override
		public void writeRow(final List<Column> theColumns, final List<String> theCells) {
			final List<String> aCells = new ArrayList<>(theCells.size());
			for (int i = 0; i < theCells.size(); i++) {
				// A row may have more cells than columns; a cell past the last column gets a null
				// column and passes through unchanged.
				final Column aColumn = i < theColumns.size() ? theColumns.get(i) : null;
				// Example: with width 10, "alpha beta gamma" breaks at the space at index 10 into
				// "alpha beta" and "gamma", and the cell becomes "alpha beta\ngamma".
				aCells.add(aColumn instanceof WordWrapStringColumn ? String.join("\n", ((WordWrapStringColumn) aColumn).wrap(theCells.get(i)))
				                                                   : theCells.get(i));
			}
			super.writeRow(theColumns, aCells);
		}
	}
}
