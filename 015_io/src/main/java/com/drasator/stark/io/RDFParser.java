package com.drasator.stark.io;

import com.selrobex.common.base.Options;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.annotation.Nonnull;

/**
 * Parses one {@link RDFFormat}, reporting what it reads to an {@link RDFHandler}.
 */
public interface RDFParser {

    @Nonnull
    RDFFormat format();

    /**
     * Parse the input.
     *
     * @throws InvalidRDF if the input is not valid in the format
     */
    void parse(@Nonnull InputStream theInput, @Nonnull RDFHandler theHandler, @Nonnull Options theOptions) throws IOException;

    /**
     * Parse character input. By default the characters are encoded in the format's charset and parsed as bytes.
     */
    default void parse(@Nonnull final Reader theInput, @Nonnull final RDFHandler theHandler, @Nonnull final Options theOptions) throws IOException {
        parse(new org.apache.commons.io.input.ReaderInputStream(theInput, format().charset()), theHandler, theOptions);
    }

    default void parse(@Nonnull final InputStream theInput, @Nonnull final RDFHandler theHandler) throws IOException {
        parse(theInput, theHandler, ParserOptions.defaults());
    }

    /**
     * A reader of the input in the format's charset.
     */
    default Reader reader(@Nonnull final InputStream theInput) {
        return new InputStreamReader(theInput, format().charset());
    }
}
