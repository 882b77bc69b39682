package com.drasator.stark;

import javax.annotation.Nonnull;

/**
 * An RDF statement: subject, predicate, object and context. Statements in the default graph have
 * {@link Values#DEFAULT_GRAPH} as context. Two statements are equal when their four parts are equal.
 * <p>
 * A statement is also a {@link Resource}: a quoted (embedded) triple, as RDF-star and SPARQL-star write
 * {@code << s p o >>}, can be the subject or object of another statement.
 */
public interface Statement extends Resource {

    @Nonnull
    Resource subject();

    @Nonnull
    IRI predicate();

    @Nonnull
    Value object();

    /**
     * The context (named graph) of the statement; {@link Values#DEFAULT_GRAPH} for the default graph.
     */
    @Nonnull
    Resource context();

    /**
     * Whether the statement is in a named graph rather than the default graph.
     */
    default boolean hasContext() {
        return context() != null && !Values.isDefaultGraph(context());
    }
}
