/*
 * Buffers the first rows so column widths can be sized from real values before anything is
 * written, then streams later rows straight to the exporter. Rows come in through addRow: below
 * the prefetch limit each one is copied and measured, and when the limit is reached the widths get
 * their minimum, the optional merged-column header is printed, export starts and the buffered rows
 * are flushed. output must be called last, since it flushes when the limit was never passed and
 * finishes exporting. Merged columns are flattened into their member columns, and only a
 * TableExporter may be given them.
 */
package com.selrobex.common.dataexporter;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.CellDetails;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.Table;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TextTabularOutput {

	private final DataExporter mExporter;

	/**
	 * The output stream given at construction, or null when an exporter was passed in.
	 */
	private OutputStream mOut;

	private final ImmutableList<Column> mColumns;

	private final ImmutableList<MergedColumn> mMergedColumns;

	private final List<Object[]> mPrefetchedRows;

	private int mMinColWidth = 5;

	private int mMaxColWidth = 80;

	private int mPrefetchLimit = 1000;

	private long mResultCount;

	public TextTabularOutput(OutputStream theOut, String... theColNames) {
		this(theOut, Lists.transform(Arrays.asList(theColNames), name -> Columns.string(name)));
	}

	public TextTabularOutput(OutputStream theOut, Column... theColumns) {
		this(theOut, Arrays.asList(theColumns));
	}

	public TextTabularOutput(OutputStream theOut, Iterable<Column> theColumns) {
		this(new TableExporter(theOut), theColumns);
		// Assigned after delegating because this() must come first; it is read only when printing
		// the merged-column top header.
		mOut = theOut;
	}

	public TextTabularOutput(DataExporter theExporter, Iterable<Column> theColumns) {
		mExporter = theExporter;
		ImmutableList.Builder<Column> aColumnsBuilder = ImmutableList.builder();
		ImmutableList.Builder<MergedColumn> aMergedColumnsBuilder = ImmutableList.builder();
		boolean hasMergedColumns = false;
		for (Column aColumn : theColumns) {
			if (aColumn instanceof MergedColumn) {
				MergedColumn aMergedColumn = (MergedColumn) aColumn;
				aMergedColumnsBuilder.add(aMergedColumn);
				aColumnsBuilder.addAll(aMergedColumn.getColumns());
				hasMergedColumns = true;
			}
			else {
				// Each plain column is wrapped in a merge with an empty title so the top header
				// still has a cell above it.
				aMergedColumnsBuilder.add(Columns.merge("", aColumn));
				aColumnsBuilder.add(aColumn);
			}
		}

		//below this, just use mColumns presuming no column is an instanceof MergedColumn
		Preconditions.checkArgument(!hasMergedColumns || theExporter instanceof TableExporter, "Merged columns can only be used with table exporter");
		mColumns = aColumnsBuilder.build();
		// An empty list tells printTopHeader to print nothing.
		mMergedColumns = hasMergedColumns ?  aMergedColumnsBuilder.build() : ImmutableList.<MergedColumn>of();
		mColumns.forEach(mExporter::addColumns);
		mPrefetchedRows = Lists.newArrayList();
	}

	public long output() {
		// Flushes here only if addRow never did: with a limit of 1000, 1000 rows are flushed here,
		// while a 1001st row was already flushed in addRow when the count stood at 1000.
		if (mResultCount <= mPrefetchLimit) {
			exportPretechedResults();
		}

		mExporter.finishExporting();
		return mResultCount;
	}

	private void prefetchResult(Object... theRow) {
		// copy the row to preserve the values
		mPrefetchedRows.add(Arrays.copyOf(theRow, theRow.length));
		CellDetails cell = new CellDetails();
		for (int i = 0; i < theRow.length; i++) {
			// Null cells are skipped, so they neither widen the column nor are formatted.
			if (theRow[i] == null) {
				continue;
			}

			cell.setColumn(mColumns.get(i));
			cell.setCellValue(theRow[i]);
			// Width is measured from the column's own formatted text and capped at mMaxColWidth.
			int aColWidth = mColumns.get(i).format(cell).length();
			Columns.ensureWidth(mColumns.get(i), Math.min(mMaxColWidth, aColWidth));
		}
	}

	private void printTopHeader() {
		if(!mMergedColumns.isEmpty()) {
			for (MergedColumn aMergedColumn : mMergedColumns) {
				aMergedColumn.adjustWidth();
			}
			// This header goes to the given output stream, or to System.out when an exporter was
			// passed in.
			TableExporter.FixedTextTableWriter aWriter = new TableExporter.FixedTextTableWriter(mOut != null ? new PrintStream(mOut) : System.out) {
				@Override
				public void printTopDownBorder() {
					//disable
				}
			};
			Table aTable = new Table();
			aTable.setColumns(mMergedColumns);

			aWriter.writeHeader(aTable);
		}
	}

	private void exportPretechedResults() {
		for (Column aColumn : mColumns) {
			// The minimum width is applied only at flush time, so setMinColWidth must be called
			// before the flush to take effect.
			Columns.ensureWidth(aColumn, mMinColWidth);
		}

		printTopHeader();
		mExporter.startExporting();
		for (Object[] aRow : mPrefetchedRows) {
			mExporter.addRow(aRow);
		}
	}

	public void addRow(Object... theRow) {
		// The length must match the flattened column count, which counts each member of a merged
		// column.
		if (theRow.length != mColumns.size()) {
			throw new IllegalArgumentException("Invalid number of columns: " + theRow.length);
		}

		if (mResultCount < mPrefetchLimit) {
			prefetchResult(theRow);
		}
		else {
			// The equality check flushes the buffer exactly once, on the first row past the limit.
			if (mResultCount == mPrefetchLimit) {
				exportPretechedResults();
			}

			mExporter.addRow(theRow);
		}
		mResultCount++;
	}

	public int getPrefetchLimit() {
		return mPrefetchLimit;
	}

	public void setPrefetchLimit(int thePrefetchLimit) {
		// The limit is read on each addRow and in output.
		mPrefetchLimit = thePrefetchLimit;
	}

	public int getMinColWidth() {
		return mMinColWidth;
	}

	public void setMinColWidth(int theMinColWidth) {
		mMinColWidth = theMinColWidth;
	}

	public int getMaxColWidth() {
		return mMaxColWidth;
	}

	public void setMaxColWidth(int theMaxColWidth) {
		mMaxColWidth = theMaxColWidth;
	}

	public Column getColumn(int index) {
		return mColumns.get(index);
	}

	public List<Column> getColumns() {
		return Collections.unmodifiableList(mColumns);
	}

}
