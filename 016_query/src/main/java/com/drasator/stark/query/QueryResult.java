package com.drasator.stark.query;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

/**
 * The results of a query, read one by one. Close it when done (closing the stream of {@link #stream()} closes it too).
 *
 * @param <T> the type of the results
 */
public interface QueryResult<T> extends Iterator<T>, AutoCloseable {

    @Override
    boolean hasNext() throws QueryExecutionFailure;

    @Override
    T next() throws QueryExecutionFailure;

    @Override
    void close() throws QueryExecutionFailure;

    /**
     * The remaining results as a stream, which closes this result when it is closed.
     */
    @Nonnull
    default Stream<T> stream() {
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(this, Spliterator.ORDERED), false).onClose(this::close);
    }
}
