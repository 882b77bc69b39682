package com.selrobex.common.rdf.impl;

import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreamProcessor;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of a statement iterator which takes in a reference to an input stream from which
 * data will be lazily parsed.  The iteration should be closed after getting all data.
 *
 */
final class StreamStatementIteration extends AbstractIteration<Statement, IOException> implements StatementIteration<IOException> {
    /**
     * The logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(StreamStatementIteration.class);

    /**
     * The underlying parser iterator
     */
    private StatementIteration<Throwable> mIter;

    /**
     * Create a StreamStatementIteration for the given stream
     *
     * @param theStream The initial stream to try
     */
    public StreamStatementIteration(RDFStream theStream) {
        this(ImmutableList.of(theStream));
    }

    /**
     * Create a StreamStatementIteration for the given streams
     *
     * @param theStreams The initial streams to try
     */
    public StreamStatementIteration(List<RDFStream> theStreams) {
        // All streams feed one underlying iteration built by the processor.
        mIter = RDFStreamProcessor.forStreams(theStreams).iteration();
    }

    @Override
    public Iterable<Namespace> namespaces() {
        try {
            // A failure here is logged and yields no namespaces, rather than failing the read.
            return mIter.namespaces();
        }
        catch (Throwable t) {
            LOGGER.warn("Error getting namespaces", t);
        }

        return ImmutableList.of();
    }

    @Override
    protected Statement computeNext() throws IOException {
        try {
            return mIter.hasNext() ? mIter.next() : endOfData();
        }
        catch (Throwable t) {
            // IOExceptions, runtime exceptions and errors are rethrown as they are; any other
            // checked throwable is wrapped in an IOException.
            Throwables.propagateIfPossible(t, IOException.class);
            throw new IOException(t);
        }
    }

    @Override
    public void close() {
        try {
            // close never throws. A failure is only logged, so cleanup in a finally block is not
            // interrupted.
            mIter.close();
        }
        catch (Throwable t) {
            LOGGER.warn("Failed to close input stream from parsing: {}", t.getMessage() != null ? t.getMessage() : t.toString(), t);
        }
    }
}
