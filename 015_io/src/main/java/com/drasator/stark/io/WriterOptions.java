package com.drasator.stark.io;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.drasator.stark.Namespace;

import java.util.Collections;

import javax.annotation.Nonnull;

/**
 * The options of RDF writers.
 */
public final class WriterOptions {

    /**
     * Group statements by subject and predicate, and abbreviate where the format allows.
     */
    public static final Option<Boolean> PRETTY_PRINT = Option.create("stark.io.writer.pretty.print", true);

    /**
     * Namespaces written at the start of the output, and used to abbreviate IRIs.
     */
    public static final Option<Iterable<Namespace>> NAMESPACES = Option.create("stark.io.writer.namespaces", Collections.<Namespace>emptyList());

    /**
     * Write xsd:string literals as plain literals ("a" rather than "a"^^xsd:string).
     */
    public static final Option<Boolean> XSD_STRING_TO_PLAIN_LITERAL = Option.create("stark.io.writer.xsd.string.plain", true);

    /**
     * The base IRI; IRIs below it may be written relative to it where the format allows.
     */
    public static final Option<String> BASE_IRI = Option.create("stark.io.writer.base.iri");

    private WriterOptions() {
        throw new AssertionError();
    }

    @Nonnull
    public static Options defaults() {
        return Options.create();
    }

    @Nonnull
    public static Options namespaces(@Nonnull final Iterable<Namespace> theNamespaces) {
        return defaults().set(NAMESPACES, theNamespaces);
    }
}
