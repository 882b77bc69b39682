package com.drasator.stark.io;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.drasator.stark.Namespace;
import com.drasator.stark.io.language.BCP47LanguageHandler;

import java.util.Collections;

import javax.annotation.Nonnull;

/**
 * The options of RDF parsers.
 */
public final class ParserOptions {

    /**
     * The IRI relative IRIs are resolved against.
     */
    public static final Option<String> BASE_IRI = Option.create("stark.io.parser.base.iri", "http://api.drasator.com/");

    /**
     * Namespaces known before parsing starts (prefixes the input may use without declaring them).
     */
    public static final Option<Iterable<Namespace>> NAMESPACES = Option.create("stark.io.parser.namespaces", Collections.<Namespace>emptyList());

    /**
     * The handler checking and normalizing language tags.
     */
    public static final Option<LanguageHandler> LANG_HANDLER = Option.create("stark.io.parser.lang.handler", BCP47LanguageHandler.INSTANCE);

    /**
     * Refuse language tags that are not well formed.
     */
    public static final Option<Boolean> VERIFY_LANG = Option.create("stark.io.parser.verify.lang", false);

    /**
     * Normalize language tags (see {@link LanguageHandler#normalizeLanguageTag}).
     */
    public static final Option<Boolean> NORMALIZE_LANG = Option.create("stark.io.parser.normalize.lang", false);

    /**
     * Refuse literals whose labels are not valid for their built-in datatypes.
     */
    public static final Option<Boolean> VERIFY_DATATYPES = Option.create("stark.io.parser.verify.datatypes", false);

    /**
     * Write the labels of literals of built-in datatypes in their canonical forms.
     */
    public static final Option<Boolean> NORMALIZE_DATATYPES = Option.create("stark.io.parser.normalize.datatypes", false);

    /**
     * Refuse relative IRIs that cannot be resolved against an opaque base IRI.
     */
    public static final Option<Boolean> VERIFY_RELATIVE_IRIS = Option.create("stark.io.parser.verify.relative.iris", false);

    /**
     * Refuse IRIs with characters IRIs may not hold, or with leading or trailing white space.
     */
    public static final Option<Boolean> VERIFY_IRI_SYNTAX = Option.create("stark.io.parser.verify.iri.syntax", false);

    /**
     * Keep the blank node ids of the input instead of making them unique to the parse.
     */
    public static final Option<Boolean> PRESERVE_BNODE_IDS = Option.create("stark.io.parser.preserve.bnode.ids", false);

    /**
     * Accept directives (@prefix, PREFIX, @base, BASE) in any case.
     */
    public static final Option<Boolean> CASE_INSENSITIVE_DIRECTIVES = Option.create("stark.io.parser.case.insensitive.directives", false);

    private ParserOptions() {
        throw new AssertionError();
    }

    /**
     * New options, all at their defaults.
     */
    @Nonnull
    public static Options defaults() {
        return Options.create();
    }

    /**
     * Options that accept what they can: no verification of IRIs, datatypes or language tags.
     */
    @Nonnull
    public static Options lax() {
        return defaults().set(VERIFY_LANG, false)
                         .set(VERIFY_DATATYPES, false)
                         .set(VERIFY_RELATIVE_IRIS, false)
                         .set(VERIFY_IRI_SYNTAX, false)
                         .set(CASE_INSENSITIVE_DIRECTIVES, true);
    }

    /**
     * Options that refuse invalid IRIs, literals and language tags.
     */
    @Nonnull
    public static Options strict() {
        return defaults().set(VERIFY_LANG, true)
                         .set(VERIFY_DATATYPES, true)
                         .set(VERIFY_RELATIVE_IRIS, true)
                         .set(VERIFY_IRI_SYNTAX, true);
    }

    @Nonnull
    public static Options namespaces(@Nonnull final Iterable<Namespace> theNamespaces) {
        return defaults().set(NAMESPACES, theNamespaces);
    }

    @Nonnull
    public static Options baseIRI(@Nonnull final String theBaseIRI) {
        return defaults().set(BASE_IRI, theBaseIRI);
    }
}
