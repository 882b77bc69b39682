package com.drasator.stark.io;

import javax.annotation.Nonnull;

/**
 * An {@link RDFHandler} writing what it is handed in an {@link RDFFormat}. {@link #end()} flushes the output.
 */
public interface RDFWriter extends RDFHandler {

    @Nonnull
    RDFFormat format();

    /**
     * Write a comment, where the format has comments.
     */
    void comment(@Nonnull String theComment) throws RDFHandlerException;

    /**
     * Write out to the stream what the writer holds back, and flush the stream.
     */
    void flush() throws RDFHandlerException;
}
