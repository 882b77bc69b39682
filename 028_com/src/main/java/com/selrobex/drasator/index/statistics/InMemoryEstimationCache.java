/*
 * Caches cardinality estimates per key in a Caffeine cache, and callers may also insert, replace,
 * iterate and bulk-load entries. get returns a cached value or computes one with the caller's
 * function and stores it. The simple factory bounds the entry count, while the builder bounds the
 * total weight, where each key weighs its node count. With the builder, verified cardinalities can
 * be given weight 0 so that they do not count toward the bound.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.plan.PlanNode;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.collect.Iterators;
import com.google.common.primitives.Ints;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Simple in-memory cache of estimations supporting updates.
 */
public class InMemoryEstimationCache<K extends EstimationKey> implements UpdateableEstimationCache<K>, IterableEstimationCache<K> {

    private final Cache<K, Cardinality> mCache;

    private InMemoryEstimationCache(Cache<K, Cardinality> theCache) {
        mCache = theCache;
    }

    public static <K extends EstimationKey> Builder<K> builder(int theMaxNumberOfNodes) {
        return new Builder<K>(theMaxNumberOfNodes);
    }

    public static <K extends EstimationKey> InMemoryEstimationCache<K> simple(int theMaxNumberOfEstimations) {
        return new InMemoryEstimationCache<>(Caffeine.newBuilder()
                .maximumSize(theMaxNumberOfEstimations)
                .build());
    }

    /**
     * The estimate function must not return null, since Caffeine's put rejects null values.
     */
    @Override
    public Cardinality get(K theNodes, Function<Set<? extends PlanNode>, Cardinality> theEstimateFunc) {
        Cardinality aCardinality = mCache.getIfPresent(theNodes);
        if (aCardinality != null) {
            // cache hit
            return aCardinality;
        }
        aCardinality = theEstimateFunc.apply(theNodes.nodes());
        mCache.put(theNodes, aCardinality);
        return aCardinality;
    }

    @Override
    public int estimatedSize() {
        // The cache reports its size as a long, so it is clamped to the int range instead of
        // wrapping.
        return Ints.saturatedCast(mCache.estimatedSize());
    }

    @Override
    public Iterator<Map.Entry<K, Cardinality>> iterator() {
        return Iterators.transform(mCache.asMap().entrySet().iterator(), e -> EstimationCacheUtils.entry(e.getKey(), e.getValue()));
    }

    @Override
    public void populate(Iterator<Map.Entry<K, Cardinality>> theEstimations) {
        theEstimations.forEachRemaining(e -> mCache.put(e.getKey(), e.getValue()));
    }

    @Override
    public void update(K theNodes, Cardinality theCardinality) {
        mCache.put(theNodes, theCardinality);
    }

    @Override
    public void clear() {
        mCache.invalidateAll();
    }

    public static class Builder<K extends EstimationKey> {

        /**
         * The bound on the total number of plan nodes over all cached keys, for example 100 allows
         * about 33 entries whose keys hold 3 nodes each.
         */
        private final int mWeight;
        private boolean mEvictVerifiedCardinalities = true;

        private Builder(int theMaxWeight) {
            mWeight = theMaxWeight;
        }

        public Builder<K> evictVerifiedCardinalities(boolean theEvict) {
            mEvictVerifiedCardinalities = theEvict;
            return this;
        }

        public InMemoryEstimationCache<K> build() {
            Caffeine<K, Cardinality> aCacheBuilder;
            if (mEvictVerifiedCardinalities) {
                aCacheBuilder = Caffeine.newBuilder()
                        .weigher((K aKey, Cardinality aCardinality) -> aKey.nodes().size());
            } else {
                // Verified entries weigh 0, so they take no share of the maximum weight and the
                // size bound does not evict them.
                aCacheBuilder = Caffeine.newBuilder()
                        .weigher((K aKey, Cardinality aCardinality) -> aCardinality.accuracy() == Accuracy.VERIFIED
                                ? 0 : aKey.nodes().size());
            }
            return new InMemoryEstimationCache<>(aCacheBuilder
                    .maximumWeight(mWeight)
                    .build());
        }
    }
}
