/*
 * Formats query results as a plain-text table and can add a one-line summary after it. The
 * inherited writer machinery fills the exporter that createExporter builds over the output. end
 * then writes that exporter out and, if the summary is on, reports the row count and elapsed time.
 * The nested factory registers the writer under its format and builds a new one for each output
 * stream and options.
 */
package com.selrobex.common.rdf.query.resultio;

import com.brsanthu.dataexporter.DataExporter;
import com.selrobex.common.base.Options;
import com.selrobex.common.dataexporter.TableExporter;
import com.selrobex.common.timer.DurationFormat;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultWriter;
import com.drasator.stark.query.io.QueryResultWriterFactory;

import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * A writer for the TextTable query result format. Uses selrobex's {@link TableExporter} to write out the results.
 */
public class TextTableQueryResultWriter extends AbstractDataExporterQueryResultWriter {
    public final static QueryResultFormat FORMAT = QueryResultFormats.TEXT_TABLE;

    private boolean mShowSummary;
    private DurationFormat mTimeFormat;
    /**
     * Epoch milliseconds, taken in the constructor by default, so the reported time includes any
     * delay before results arrive unless setStartTime moves it.
     */
    private long mStartTime;

    public TextTableQueryResultWriter(final OutputStream theOut, @Nonnull final Options theOptions) {
        super(theOut, theOptions, FORMAT);

        mShowSummary = true;
        mTimeFormat = DurationFormat.LONG;
        mStartTime = System.currentTimeMillis();
    }

    public boolean isShowSummary() {
        return mShowSummary;
    }

    public void setShowSummary(final boolean theShowSummary) {
        mShowSummary = theShowSummary;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(final long theStartTime) {
        mStartTime = theStartTime;
    }

    @Override
    public void end() {
        // The row count returned here is what the summary reports.
        final long aResultCount = mExporter.output();

        if (mShowSummary) {
            // Example: a start of 1000 and a current time of 3500 give 2500 ms, which is then
            // formatted in the long duration style.
            final long aTime = System.currentTimeMillis() - mStartTime;
            // The leading %n separates the summary from the table, and %,d groups digits, e.g.
            // 12345 as 12,345 in an English locale.
            mOut.format("%nQuery returned %,d results in %s%n", aResultCount, mTimeFormat.format(aTime));
        }
    }

    @Override
    protected DataExporter createExporter() {
        return new TableExporter(mOut);
    }

    DurationFormat getTimeFormat() {
        return mTimeFormat;
    }

    /**
     * Maps the text-table format to a fresh writer for each stream, passing the options through
     * unchanged.
     */
    public static final class TextTableQueryResultWriterFactory implements QueryResultWriterFactory {

        @Nonnull
        @Override
        public QueryResultFormat format() {
            return FORMAT;
        }

        @Nonnull
        @Override
        public QueryResultWriter create(@Nonnull final OutputStream theOutputStream,
                                        @Nonnull final Options theOptions) {
            return new TextTableQueryResultWriter(theOutputStream, theOptions);
        }
    }
}
