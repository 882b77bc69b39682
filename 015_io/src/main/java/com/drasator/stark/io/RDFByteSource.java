package com.drasator.stark.io;

import com.google.common.io.ByteSource;

import javax.annotation.Nonnull;

/**
 * The bytes of an RDF document, with its format.
 */
public abstract class RDFByteSource extends ByteSource {

    /**
     * The format of the document.
     */
    @Nonnull
    public abstract RDFFormat format();

    @Nonnull
    public RDFFormat getFormat() {
        return format();
    }
}
