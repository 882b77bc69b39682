// Stand-in for com.brsanthu.dataexporter (DataExporter library, not served by any registry): text table exporter.
package com.brsanthu.dataexporter.output.texttable;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.ExportOptions;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.Table;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes rows as a text table (see {@link TextTableWriter}).
 */
public class TextTableExporter extends DataExporter {

	private final TextTableWriter mWriter;

	public TextTableExporter(final Writer theOut) {
		this(theOut, null);
	}

	public TextTableExporter(final OutputStream theOut) {
		this(new OutputStreamWriter(theOut, StandardCharsets.UTF_8), null);
	}

	/**
	 * An exporter writing with the given table writer (null for a plain one on the output)
	 */
	protected TextTableExporter(final Writer theOut, final TextTableWriter theWriter) {
		super(new ExportOptions(), theOut);
		mWriter = theWriter != null ? theWriter : new TextTableWriter(out());
	}

	@Override
	protected void writeHeader(final List<Column> theColumns) {
		final Table aTable = new Table();
		aTable.setColumns(theColumns);
		mWriter.writeHeader(aTable);
	}

	@Override
	protected void writeRow(final List<Column> theColumns, final List<String> theCells) {
		mWriter.writeRow(theColumns, theCells);
	}

	@Override
	protected void writeFooter(final List<Column> theColumns) {
		mWriter.writeFooter(theColumns);
	}
}
