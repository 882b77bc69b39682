package com.drasator.stark.query;

import com.drasator.stark.Resource;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The graphs a query reads (FROM, FROM NAMED) and an update writes (WITH, USING).
 */
public interface Dataset {

    /**
     * The graphs merged into the default graph of the query.
     */
    @Nonnull
    Set<Resource> defaultGraphs();

    /**
     * The named graphs of the query.
     */
    @Nonnull
    Set<Resource> namedGraphs();

    /**
     * The graph an update inserts into when it names none.
     */
    @Nonnull
    Optional<Resource> defaultInsertGraph();

    /**
     * The graphs an update removes from when it names none.
     */
    @Nonnull
    Set<Resource> defaultRemoveGraphs();

    /**
     * The graphs taken out of the default and named graphs (also out of the wildcards ALL, NAMED, ...).
     */
    @Nonnull
    default Set<Resource> excludedGraphs() {
        return Collections.emptySet();
    }

    /**
     * Whether the dataset names no graph at all.
     */
    default boolean isEmpty() {
        return defaultGraphs().isEmpty() && namedGraphs().isEmpty() && !defaultInsertGraph().isPresent() && defaultRemoveGraphs().isEmpty()
               && excludedGraphs().isEmpty();
    }
}
