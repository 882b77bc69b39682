package com.selrobex.drasator.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.plan.cache.PlanCache;

public interface IndexReader extends IndexGroup, IndexAccessor {

    SelectivityStatistics getStatistics();

    /**
     * Default {@link #isEmpty()} implementation, checks whether an iterator over all graphs
     * yields any statement.
     */
    default boolean isEmpty() {
        // Resolves SPOC against this reader (possibly context flipped) and checks all graphs.
        // Try-with-resources closes the iterator after one hasNext.
        try (CloseableIterator<?> i = IndexOrders.selectIterator(this, IndexOrder.SPOC).contexts(ID.ALL_GRAPHS).iterator()) {
            return !i.hasNext();
        }
    }

    /**
     * Compute the estimated number of statements.
     *
     * @return the estimated number of statements.
     */
    long estimatedSize();

    /**
     * @return {@code true} if the reader contains data for only a single context
     */
    default boolean hasSingleContext() {
        return getContextIndex().hasSingleContext();
    }

    /**
     * If {@link #hasSingleContext()}, returns the ID of the single context.
     *
     * @return the ID of the single context
     */
    default long getSingleContext() {
        // Only meaningful when hasSingleContext() is true; the result otherwise is up to the
        // context index.
        return getContextIndex().getSingleContext();
    }

    PlanCache getPlanCache();

    /**
     * Return the IndexReader that this IndexReader is wrapping
     * @return inner IndexReader
     */
    IndexReader getBaseReader();
}
