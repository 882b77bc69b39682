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

/**
 * Outputs the data in text format with the data aligned under the column names.  That is,
 * the columns grow to fit the data it contains.
 */
public class TextTabularOutput implements LogOutputter {

    /** The wrapped {@link DataExporter} */
    private final DataExporter mExporter;

    /** The output stream given at construction, or null when an exporter was passed in. */
    private OutputStream mOut;

    /** The columns to display. */
    private final ImmutableList<Column> mColumns;
    /**
     * One entry per constructor column, with plain columns wrapped in an unnamed merge so the top
     * header lines up. The list is empty when no merged column was given, and then no top header
     * is printed.
     */
    private final ImmutableList<MergedColumn> mMergedColumns;

    /** The minimum column width (can be 0 to dynamically size the columns) */
    private int mMinColWidth = 5;

    /**
     * Caps the width taken from prefetched values, so one long value cannot widen its column past
     * this. It does not limit mMinColWidth.
     */
    private int mMaxColWidth = 80;

    /**
     * The number of rows to prefetch and dynamically set the column widths; fewer rows might be
     * fetched if the total number of rows is less than this amount.
     */
    private int mPrefetchLimit = 1000;

    /** The total number of rows fetched. */
    private long mResultCount = 0;

    /** The rows that have been fetched. */
    private final List<Object[]> mPrefetchedRows;

    /**
     * Creates a new TextTabularOutput outputting to the specified {@link OutputStream}.
     *
     * @param theOut         The output stream used.
     * @param theColNames    The names of the columns retrieved
     */
    public TextTabularOutput(final OutputStream theOut, final String... theColNames) {
        this(theOut, Lists.transform(Arrays.asList(theColNames), name -> Columns.string(name)));
    }


    /**
     * Creates a new TextTabularOutput outputting to the specified {@link OutputStream}.
     *
     * @param theOut         The output stream used.
     * @param theColumns     The column definitions.
     */
    public TextTabularOutput(final OutputStream theOut, Column... theColumns) {
        this(theOut, Arrays.asList(theColumns));
    }

    /**
     * Creates a new TextTabularOutput outputting to the specified {@link OutputStream}.
     *
     * @param theOut         The output stream used.
     * @param theColumns  The column definitions.
     */
    public TextTabularOutput(final OutputStream theOut, final Iterable<Column> theColumns) {
        this(new TableExporter(theOut), theColumns);
        mOut = theOut;
    }


    /**
     * Creates and returns a new TextTabularOutput that wraps the specified DataExporter.
     *
     * @param theExporter    The data exporter to use.
     * @param theColumns     The column definitions to use.
     */
    public TextTabularOutput(final DataExporter theExporter, final Iterable<Column> theColumns) {
        // Merged columns are flattened: their child columns go into mColumns in order, and each
        // row must supply one value per child. For example, a merged column of two children
        // followed by one plain column means 3 row values and 2 top-header cells.
        mExporter           = theExporter;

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
                aMergedColumnsBuilder.add(Columns.merge("", aColumn));
                aColumnsBuilder.add(aColumn);
            }
        }

        Preconditions.checkArgument(!hasMergedColumns || theExporter instanceof TableExporter, "Merged columns can only be used with table exporter");

        mColumns            = aColumnsBuilder.build();
        mMergedColumns = hasMergedColumns ? aMergedColumnsBuilder.build() : ImmutableList.of();
        // Leaf columns are registered in the same order that row arrays index them.
        mColumns.forEach(mExporter::addColumns);
        mPrefetchedRows = Lists.newArrayList();
    }

    /**{@inheritDoc} */
    @Override
    public long output() {
        // Rows are still buffered whenever the count never passed the limit. With exactly the
        // limit, addRow never reached its flush branch, which is why "<=" is needed. For example,
        // with a limit of 1000, 1000 rows are flushed here, while 1001 rows were already flushed
        // on the last addRow.
        if (mResultCount <= mPrefetchLimit) {
            exportPretechedResults();
        }
        // attempt to finish the exporting
        mExporter.finishExporting();
        return mResultCount;
    }

    /**
     * The row is copied so later changes to the caller's array cannot alter buffered data. Null
     * values take no part in sizing.
     */
    private void prefetchResult(final Object... theRow) {
        // prefetch all the rows and capture the column widths so we
        // can make the columns wide enough to display everything
        mPrefetchedRows.add(Arrays.copyOf(theRow, theRow.length));
        // One CellDetails is reused for every cell of the row.
        CellDetails cell = new CellDetails();
        for (int i = 0; i < theRow.length; i++) {
            if (theRow[i] != null) {
                cell.setColumn(mColumns.get(i));
                cell.setCellValue(theRow[i]);
                int aColWidth = mColumns.get(i).format(cell).length();
                // A value formatting to 120 characters with the default maximum of 80 asks for
                // width 80.
                Columns.ensureWidth(mColumns.get(i), Math.min(mMaxColWidth, aColWidth));
            }
        }
    }

    private void printTopHeader() {
        if (!mMergedColumns.isEmpty()) {
            for (MergedColumn aMergedColumn : mMergedColumns) {
                // Merged widths are derived from the already sized child columns, so this has to
                // run after prefetch sizing.
                aMergedColumn.adjustWidth();
            }
            // The border method is overridden to print nothing, so only the header line of the
            // merged columns is written.
            TableExporter.FixedTextTableWriter aWriter = new TableExporter.FixedTextTableWriter(mOut != null ? new PrintStream(mOut) : System.out) {
                @Override
                public void printTopDownBorder() {
                }
            };
            Table aTable = new Table();
            aTable.setColumns(mMergedColumns);
            aWriter.writeHeader(aTable);
        }
    }

    /**
     * Widths must be final before the header and the first row go out. Rows exported after this
     * point are never used for sizing.
     */
    private void exportPretechedResults() {
        for (final Column aColumn : mColumns) {
            final Column aColumnToSize = aColumn;
            Columns.ensureWidth(aColumnToSize, mMinColWidth);
        }

        printTopHeader();

        mExporter.startExporting();
        // now that the columns are big, dump all the fetched data
        for (Object[] aRow : mPrefetchedRows) {
            mExporter.addRow(aRow);
        }
    }


    /**{@inheritDoc} */
    @Override
    public void addRow(final Object... theRow) {
        // The count is checked against the flattened leaf columns, not the merged ones.
        if (theRow.length != mColumns.size()) {
            throw new IllegalArgumentException("Invalid number of columns: " + theRow.length);
        }

        // we first need to peek at the data before we can output it so prefetch it all
        // as long as we have less than the maximum number of rows
        if (mResultCount < mPrefetchLimit) {
            prefetchResult(theRow);
        }
        else {
            // Only the first row past the limit triggers the flush, so buffered rows come out
            // before it. Every later row is written directly, with widths fixed from the first
            // mPrefetchLimit rows. With a limit of 0, nothing is buffered and the flush happens on
            // the first row.
            if (mResultCount == mPrefetchLimit) {
                exportPretechedResults();
            }

            mExporter.addRow(theRow);
        }

        // Incremented last, so the checks above see the number of rows before this one.
        mResultCount++;
    }

    /**
     * Returns the number of rows to prefetch before dynamically setting the column widths.
     *
     * @return the prefetch limit
     */
    public int getPrefetchLimit() {
        return mPrefetchLimit;
    }

    /**
     * Sets the number of rows to prefetch and examine for dynamically setting the column widths.
     * If the number of resulting rows is less than this value, then the column widths will be set
     * and all the data dumped on the output stream only when the entire result set has been
     * examined (on output()).
     *
     * @param thePrefetchLimit        The number of rows to prefetch
     */
    @Override
    public void setPrefetchLimit(final int thePrefetchLimit) {
        mPrefetchLimit = thePrefetchLimit;
    }

    /** Get the minimum column width. **/
    public int getMinColWidth() {
        return mMinColWidth;
    }

    /**
     * This is the minimum column width that should be applied.  Note: if they are
     * showing URI, the columns will be as wide as that if less than the max width
     * forced on them by the min column width setting.
     */
    public void setMinColWidth(final int theMinColWidth) {
        mMinColWidth = theMinColWidth;
    }

    /**
     * Get the max width a column can be made; needed to handle columns that might be very long
     * like a URI and avoid making all the columns really wide.
     */
    public int getMaxColWidth() {
        return mMaxColWidth;
    }

    /**
     * Set the maximum width columns should typically be forced to be; sometimes this can be
     * overridded so a long URI can be displayed in its entirety or dynamic sizing of columns.
     */
    public void setMaxColWidth(final int theMaxColWidth) {
        mMaxColWidth = theMaxColWidth;
    }

    public Column getColumn(int index) {
        return mColumns.get(index);
    }

    public List<Column> getColumns() {
        return Collections.unmodifiableList(mColumns);
    }


}
