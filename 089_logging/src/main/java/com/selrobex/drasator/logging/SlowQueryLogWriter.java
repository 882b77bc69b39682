/*
 * Writes each slow query event as a labelled block of user, address, database, reasoning flag,
 * times, duration, flags and query text, ended by a dashed separator. Its factory resolves the
 * file through AbstractFileBasedLogWriterFactory and registers under the key that
 * SlowQueryLog.Provider uses as its default type.
 */
package com.selrobex.drasator.logging;

import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.QueryInfo;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.IOException;

/**
 * Writes the details of slow queries to a file.
 */
final class SlowQueryLogWriter extends AbstractFileLogWriter {

    public SlowQueryLogWriter(final File theFile) throws IOException {
        super(theFile);
    }

    @Override
    protected void _write(final KernelEvent theEvent) throws IOException {
        // The cast expects a QueryInfo value; the slow query log only passes QueryEnd events to
        // its writer.
        final QueryInfo aInfo = (QueryInfo) theEvent.getValue();
        mStream.append("Username : ").println(theEvent.getUser());
        mStream.append("IP       : ").println(theEvent.getIP());
        mStream.append("Database : ").println(aInfo.getDB());
        mStream.append("Reasoning: ").println(aInfo.isReasoningEnabled());
        // Argument 1 is used twice: tF prints it as year-month-day and tr as a 12-hour time with
        // an AM/PM marker.
        mStream.format("Started  : %1$tF %1$tr%n", aInfo.getStartTime());
        mStream.format("Ended    : %1$tF %1$tr%n", aInfo.getEndTime());
        mStream.append("Duration : ").println(DurationFormat.LONG.format(aInfo.getExecutionTime()));
        if (!theEvent.getFlags().isEmpty()) {
            mStream.append("Flags    : ").println(theEvent.getFlags());
        }
        mStream.println("Query    : ");
        mStream.println(aInfo.getQuery());

        mStream.println("---------------------------------");

        // Flushing after every block puts each complete entry in the file right away, since the
        // stream is opened without automatic flushing.
        mStream.flush();
    }

    /**
     * With no header, a file reopened by rehup after rotation starts with its first entry.
     */
    @Override
    protected void writeHeader() throws IOException {
        // don't add a header
    }

    static final class Factory extends AbstractFileBasedLogWriterFactory {

        @Inject
        Factory(@Named("drasator.home") final File theHome) {
            super(theHome);
        }

        @Override
        protected LogWriter create(final File theOutput) throws IOException {
            return new SlowQueryLogWriter(theOutput);
        }

        @Override
        public String getKey() {
            return "slow_query";
        }
    }
}
