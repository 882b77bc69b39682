package com.drasator.stark.io;

import com.drasator.stark.IRI;

import javax.annotation.Nonnull;

/**
 * An RDF serialization format. Formats are compared by identity: get them from {@link RDFFormats}.
 */
public interface RDFFormat extends FileFormat {

    /**
     * The IRI naming the format (http://www.w3.org/ns/formats/...).
     */
    @Nonnull
    IRI iri();

    /**
     * Whether the format can carry named graphs.
     */
    boolean supportsContexts();

    /**
     * Whether the format is binary rather than text.
     */
    boolean isBinary();

    /**
     * A binary format: its bytes are parsed as they are, without a text decoding.
     */
    interface BinaryRDFFormat extends RDFFormat {

        @Override
        default boolean isBinary() {
            return true;
        }
    }
}
