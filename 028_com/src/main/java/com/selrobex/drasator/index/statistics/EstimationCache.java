package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.plan.PlanNode;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Cache keys are sets of plan nodes. On a miss the computation receives the key's node set and may
 * return null when no estimate is possible.
 */
public interface EstimationCache<K extends EstimationKey> {

    /**
     * @return approx number of cached cardinality values
     */
    int estimatedSize();

    /**
     * Return the cardinality of the specified pattern from the cache, or estimate it for a miss.
     *
     * @param theKey pattern to estimate cardinality for
     * @param theComputation value loading function, which returns a Cardinality for a cache miss
     * @return estimated cardinality or NULL if estimation is not possible
     */
    Cardinality get(K theKey, Function<Set<? extends PlanNode>, Cardinality> theComputation);

    /**
     * Fill the cache with provided values, handle eviction if needed
     * @param theValues values to put in the cache
     */
    void populate(Iterator<Map.Entry<K, Cardinality>> theValues);
}
