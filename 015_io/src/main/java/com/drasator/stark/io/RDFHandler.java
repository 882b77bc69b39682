package com.drasator.stark.io;

import com.drasator.stark.Statement;

import javax.annotation.Nonnull;

/**
 * Receives the events of an RDF stream: {@link #start()}, then statements and namespaces, then {@link #end()}.
 */
public interface RDFHandler {

    /**
     * Called before any other event.
     */
    void start() throws RDFHandlerException;

    /**
     * Called after all other events.
     */
    void end() throws RDFHandlerException;

    void handle(@Nonnull Statement theStatement) throws RDFHandlerException;

    /**
     * A namespace declaration of the stream.
     */
    void namespace(@Nonnull String thePrefix, @Nonnull String theIRI) throws RDFHandlerException;
}
