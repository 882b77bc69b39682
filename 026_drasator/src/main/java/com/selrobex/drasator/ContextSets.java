package com.selrobex.drasator;

import com.google.common.collect.ImmutableSet;

import org.openrdf.model.IRI;

/**A static class containing immutable sets related to contexts
 *
 */
public final class ContextSets {
    /**
     * Static holder only; it is never instantiated.
     */
    private ContextSets() {
        // Throwing here also stops instantiation through reflection.
        throw new AssertionError();
    }

    /**
     * Constant used in places where the default graph should be used by default.
     * If no default graph is specified, then no triples will be returned.
     */
    public static final ImmutableSet<IRI> DEFAULT_ONLY = ImmutableSet.of(Contexts.DEFAULT);

    /**
     * Constant used in places where the default graph should not be used by default, but all the named graphs should be used.
     * If no default graphs are specified, then all of the named graphs will be used by default.
     */
    public static final ImmutableSet<IRI> ALL = ImmutableSet.of(Contexts.ALL);
}
