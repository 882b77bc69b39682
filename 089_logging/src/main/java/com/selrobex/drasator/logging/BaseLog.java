package com.selrobex.drasator.logging;

import com.selrobex.drasator.KernelEvent;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.io.IOException;

/**
 * The base implementation of the {@link Log} which outputs events from a listener
 * to a resource of some type. The type of resource is up to implementations. See the sub-classes
 * of {@code BaseLog} provided in the public API for details.
 *
 */
public class BaseLog implements Log {
    /**
     * The predicate used to test if an event should be logged
     */
    private final Predicate<KernelEvent> mEventFilter;

    /**
     * The log writer for this log
     */
    private final LogWriter mLogWriter;

    /**
     * Creates a new Log which writes events to a resource which is tested by the predicate
     *
     * @param theEventFilter predicate which determines if an event should get logged
     * @param theLogWriter the log writer
     */
    public BaseLog(final Predicate<KernelEvent> theEventFilter,
                   final LogWriter theLogWriter) {
        // A null filter or writer fails here with NullPointerException rather than at the first
        // event.
        Preconditions.checkNotNull(theEventFilter);
        Preconditions.checkNotNull(theLogWriter);

        mEventFilter = theEventFilter;
        mLogWriter = theLogWriter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void log(final KernelEvent theEvent) throws IOException {
        // Events the filter rejects are dropped without touching the writer.
        if (mEventFilter.apply(theEvent)) {
            mLogWriter.write(theEvent);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void close() throws IOException {
        // This is reached from the LogListener shutdown hook, once per log.
        mLogWriter.close();
    }
}
