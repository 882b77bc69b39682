/*
 * Writes SELECT query results as a plain-text table through the base class, optionally followed by
 * a one-line summary of the row count and elapsed time. The clock starts when the writer is built
 * unless setStartTime resets it, and the time is printed in the long duration format. A registered
 * TEXT format (text/plain, txt) names the writer, and a nested factory creates writers for it. The
 * path writers subclass it to reuse the exporter, the summary switch and the timing.
 */
package com.selrobex.common.rdf.query.resultio;

import com.brsanthu.dataexporter.DataExporter;
import com.selrobex.common.base.Options;
import com.selrobex.common.dataexporter.TableExporter;
import com.selrobex.common.timer.DurationFormat;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.Values;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultWriter;
import com.drasator.stark.query.io.QueryResultWriterFactory;

import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * <p>A text file writer used by drasator to produce tabular text output.</p>
 *

 */
public class TextTableQueryResultWriter extends AbstractDataExporterQueryResultWriter {

	public TextTableQueryResultWriter(final OutputStream theOut, @Nonnull final Options theOptions) {
        // FORMAT is static, so it is already registered when this constructor runs, even though
        // its declaration comes later.
        super(theOut, theOptions, FORMAT);
    }

    /**
     * The format to produce my output in
     */
    public static final QueryResultFormat FORMAT = QueryResultFormats.register("TEXT", Values.iri("urn:drasator:query:io:text"), ImmutableList.of("text/plain"), ImmutableList.of("txt"));

    /**
     * Should we show the summary.
     */
	private boolean mShowSummary = true;

    /**
     * The format to output the time in
     */
	private DurationFormat mTimeFormat = DurationFormat.LONG;

    /**
     * The start time
     */
	private long mStartTime;

    {
        // Instance initializer: it runs on every construction before the constructor body, so
        // elapsed time counts from when the writer is created.
        mStartTime = System.currentTimeMillis();
    }

    /**
     * @return the mShowSummary
     */
    public boolean isShowSummary() {
        return mShowSummary;
    }

    /**
     * @param theShowSummary the showSummary to set
     */
    public void setShowSummary(final boolean theShowSummary) {
        // Turning this off suppresses only the summary line; end still writes the table.
        mShowSummary = theShowSummary;
    }

    /**
     * @return the startTime
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * @param theStartTime the startTime to set
     */
    public void setStartTime(final long theStartTime) {
        // Lets a caller measure elapsed time from a chosen moment instead of from construction.
        mStartTime = theStartTime;
    }

    @Override
    public void end() {
        // output() writes the collected table and returns the count shown in the summary. It needs
        // variables() to have run first, because mExporter is created there.
        long mResultCount = mExporter.output();

        if (mShowSummary) {
            long aTime = System.currentTimeMillis() - mStartTime;
            // %,d groups digits, so 12345 prints as 12,345 in an English locale. The leading %n
            // leaves a blank line after the table.
            mOut.format("%nQuery returned %,d results in %s%n", mResultCount, mTimeFormat.format(aTime));
        }
    }

    @Override
    protected DataExporter createExporter() {
        // A new exporter is created on each variables() call, and it writes to the resolved mOut.
        return new TableExporter(mOut);
    }

    /**
     * Package-private so the path writers in this package can format their summaries the same way.
     */
    DurationFormat getTimeFormat() {
        return mTimeFormat;
    }

    public static final class TextTableQueryResultWriterFactory implements QueryResultWriterFactory {

        @Nonnull
        @Override
        public QueryResultFormat format() {
            return FORMAT;
        }

        @Nonnull
        @Override
        public QueryResultWriter create(@Nonnull final OutputStream theOutputStream, @Nonnull final Options theOptions) {
            // Each call returns an independent writer with its own start time and column state.
            return new TextTableQueryResultWriter(theOutputStream, theOptions);
        }
    }
}
