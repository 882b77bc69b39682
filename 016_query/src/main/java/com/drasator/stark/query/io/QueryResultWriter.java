package com.drasator.stark.query.io;

import com.drasator.stark.Namespace;

import javax.annotation.Nonnull;

/**
 * Writes query results in a {@link QueryResultFormat}: {@link #start()}, the results, {@link #end()}.
 */
public interface QueryResultWriter {

    @Nonnull
    QueryResultFormat format();

    void start() throws ResultWritingFailed;

    void end() throws ResultWritingFailed;

    /**
     * A namespace, used to abbreviate IRIs where the format allows.
     */
    void namespace(@Nonnull String thePrefix, @Nonnull String theIRI) throws ResultWritingFailed;

    default void addNamespaces(@Nonnull final Iterable<Namespace> theNamespaces) throws ResultWritingFailed {
        for (Namespace aNamespace : theNamespaces) {
            namespace(aNamespace.prefix(), aNamespace.iri());
        }
    }
}
