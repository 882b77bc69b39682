// Stand-in for com.brsanthu.dataexporter (DataExporter library, not served by any registry): HTML table writer.
package com.brsanthu.dataexporter.output.html;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.Column;
import com.google.common.html.HtmlEscapers;

import java.io.OutputStream;
import java.util.List;

/**
 * Writes rows as an HTML table.
 */
public class HtmlExporter extends DataExporter {

	private final HtmlExportOptions mOptions;

	private boolean mOpened = false;

	public HtmlExporter(final HtmlExportOptions theOptions, final OutputStream theOut) {
		super(theOptions, theOut);
		mOptions = theOptions;
	}

	private void write(final int theIndent, final String theText) {
		if (mOptions.isPrettyPrint()) {
			out().print("  ".repeat(theIndent));
			out().print(theText);
			out().print('\n');
		}
		else {
			out().print(theText);
		}
	}

	private void open() {
		if (!mOpened) {
			mOpened = true;
			write(0, "<table>");
		}
	}

	@Override
	protected void writeHeader(final List<Column> theColumns) {
		open();
		write(1, "<tr>");
		for (Column aColumn : theColumns) {
			write(2, "<th>" + HtmlEscapers.htmlEscaper().escape(aColumn.getTitle()) + "</th>");
		}
		write(1, "</tr>");
	}

	@Override
	protected void writeRow(final List<Column> theColumns, final List<String> theCells) {
		open();
		write(1, "<tr>");
		for (String aCell : theCells) {
			write(2, "<td>" + HtmlEscapers.htmlEscaper().escape(aCell) + "</td>");
		}
		write(1, "</tr>");
	}

	@Override
	protected void writeFooter(final List<Column> theColumns) {
		open();
		write(0, "</table>");
	}
}
