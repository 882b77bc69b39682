package com.selrobex.drasator.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.plan.cache.PlanCache;

public interface IndexReader extends IndexGroup, IndexAccessor {
    
    /**
     * Retrieve the stats collected about this index reader
     */
    SelectivityStatistics getStatistics();

    /**
     * Returns {@code true} if this index contains no data in any graph, and {@code false} otherwise.
     */
    default boolean isEmpty() {
        // Only the first element is checked. SPOC is a seed that may resolve to its context flip.
        // try-with-resources closes the iterator even on the early return, and the dummy
        // cancellation point means this check cannot be cancelled.
        try (CloseableIterator<?> aIterator = IndexOrders.selectIterator(this, IndexOrder.SPOC, new DummyCancellationPoint()).contexts(ID.ALL_GRAPHS).iterator()) {
            return !aIterator.hasNext();
        }
    }

    /**
     * Returns an estimate of the number of triples in this index.
     */
    long estimatedSize();

    PlanCache getPlanCache();

    IndexReader getBaseReader();

    // -------------------------------------------------------------------------
    // -- Default implementations
    // -------------------------------------------------------------------------

    default boolean hasSingleContext() {
        // Both single-context methods delegate entirely to the context index.
        return getContextIndex().hasSingleContext();
    }

    default long getSingleContext() {
        return getContextIndex().getSingleContext();
    }
}
