// Stand-in for com.brsanthu.dataexporter (DataExporter library, not served by any registry): the exporter base.
package com.brsanthu.dataexporter;

import com.brsanthu.dataexporter.model.CellDetails;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.StringColumn;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes rows of values under columns: {@link #startExporting()} (writes the header), then
 * {@link #addRow}, then {@link #finishExporting()}. Starting is implied by the first row.
 */
public abstract class DataExporter {

	private final List<Column> mColumns = new ArrayList<>();

	private final ExportOptions mOptions;

	private final PrintWriter mOut;

	private boolean mStarted = false;

	private int mRowIndex = 0;

	protected DataExporter(final ExportOptions theOptions, final Writer theOut) {
		mOptions = theOptions;
		mOut = theOut instanceof PrintWriter ? (PrintWriter) theOut : new PrintWriter(theOut);
	}

	protected DataExporter(final ExportOptions theOptions, final OutputStream theOut) {
		this(theOptions, new OutputStreamWriter(theOut, StandardCharsets.UTF_8));
	}

	public void addColumns(final Column... theColumns) {
		Collections.addAll(mColumns, theColumns);
	}

	/**
	 * Add string columns of the given titles
	 */
	public void addColumn(final String... theTitles) {
		for (String aTitle : theTitles) {
			mColumns.add(new StringColumn(aTitle));
		}
	}

	public List<Column> getColumns() {
		return Collections.unmodifiableList(mColumns);
	}

	public ExportOptions getOptions() {
		return mOptions;
	}

	protected PrintWriter out() {
		return mOut;
	}

	public void startExporting() {
		if (!mStarted) {
			mStarted = true;
			if (mOptions.isPrintHeaders()) {
				writeHeader(getColumns());
			}
		}
	}

	public void addRow(final Object... theValues) {
		startExporting();
		final List<String> aCells = new ArrayList<>(mColumns.size());
		final CellDetails aCell = new CellDetails();
		for (int i = 0; i < mColumns.size(); i++) {
			final Object aValue = i < theValues.length ? theValues[i] : null;
			if (aValue == null) {
				aCells.add(mOptions.getNullString());
			}
			else {
				aCell.setColumn(mColumns.get(i));
				aCell.setCellValue(aValue);
				aCell.setRowIndex(mRowIndex);
				aCells.add(mColumns.get(i).format(aCell));
			}
		}
		writeRow(getColumns(), aCells);
		mRowIndex++;
		mOut.flush();
	}

	public void finishExporting() {
		startExporting();
		writeFooter(getColumns());
		mOut.flush();
	}

	protected abstract void writeHeader(List<Column> theColumns);

	protected abstract void writeRow(List<Column> theColumns, List<String> theCells);

	protected abstract void writeFooter(List<Column> theColumns);
}
