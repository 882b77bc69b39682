// Stand-in for com.brsanthu.dataexporter (DataExporter library, not served by any registry): CSV writer.
package com.brsanthu.dataexporter.output.csv;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.Column;

import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes rows as delimited text (RFC 4180 quoting).
 */
public class CsvExporter extends DataExporter {

	private final CsvExportOptions mOptions;

	public CsvExporter(final CsvExportOptions theOptions) {
		this(theOptions, System.out);
	}

	public CsvExporter(final CsvExportOptions theOptions, final OutputStream theOut) {
		super(theOptions, theOut);
		mOptions = theOptions;
	}

	public CsvExporter(final CsvExportOptions theOptions, final Writer theOut) {
		super(theOptions, theOut);
		mOptions = theOptions;
	}

	private String quote(final String theText) {
		final boolean aQuote = mOptions.isStrictQuoting() || theText.contains(mOptions.getDelimiter()) || theText.contains("\"")
		                       || theText.contains("\n") || theText.contains("\r");
		return aQuote ? '"' + theText.replace("\"", "\"\"") + '"' : theText;
	}

	private void line(final List<String> theCells) {
		final List<String> aQuoted = new ArrayList<>(theCells.size());
		theCells.forEach(c -> aQuoted.add(quote(c)));
		out().print(String.join(mOptions.getDelimiter(), aQuoted));
		out().print("\r\n");
	}

	@Override
	protected void writeHeader(final List<Column> theColumns) {
		final List<String> aTitles = new ArrayList<>();
		theColumns.forEach(c -> aTitles.add(c.getTitle()));
		line(aTitles);
	}

	@Override
	protected void writeRow(final List<Column> theColumns, final List<String> theCells) {
		line(theCells);
	}

	@Override
	protected void writeFooter(final List<Column> theColumns) {
	}
}
