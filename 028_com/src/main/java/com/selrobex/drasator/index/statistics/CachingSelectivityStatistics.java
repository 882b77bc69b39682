/*
 * Memoizes the wrapped statistics' cardinality estimates in a cache keyed by the set of plan nodes
 * being estimated. Two paths go through lookup: getCardinality, and the single-scan estimate of
 * the triple pattern statistics it returns. lookup asks the cache for the key and supplies the
 * delegate's estimate as the value to compute. The cache itself is created lazily on the first
 * lookup. If creating it throws, the error is logged and a flag is set, and from then on every
 * call goes straight to the delegate without touching the cache.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.EstimationKeys.SimpleKey;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.drasator.index.statistics.EstimationKeys.simple;
import static com.google.common.base.Suppliers.memoize;
import static java.util.Collections.singleton;

/**
 * Wrapper around a {@link SelectivityStatistics}, adding transparent memoization of the result of the estimation methods.
 */
public class CachingSelectivityStatistics extends DelegatingStatistics {

    private static final Logger LOGGER = LoggerFactory.getLogger(CachingSelectivityStatistics.class);

    private final Supplier<EstimationCache<SimpleKey>> mCache;
    /**
     * Volatile so that once one thread has recorded a failed cache creation, other threads see the
     * flag and stop attempting to create the cache.
     */
    private volatile boolean mInitError = false;

    public CachingSelectivityStatistics(final SelectivityStatistics theStatistics,
                                        final Supplier<EstimationCache<SimpleKey>> theCacheSupplier) {
        super(theStatistics);
        // Guava's memoize defers creating the cache until the first lookup and reuses that
        // instance afterwards. Construction of this wrapper therefore never fails because of the
        // cache.
        mCache = memoize(theCacheSupplier::get);
    }

    private Cardinality lookup(final SimpleKey theKey, final Supplier<Cardinality> theFallback) {
        if (!mInitError) {
            EstimationCache<SimpleKey> aCache;
            try {
                aCache = mCache.get();
            } catch (final Exception theE) {
                LOGGER.error("Error while initializing a cardinality estimation cache", theE);
                mInitError = true;
                return theFallback.get();
            }
            // The mapping function ignores the key it is handed and simply runs the fallback,
            // which computes the delegate's estimate.
            return aCache.get(theKey, p -> theFallback.get());
        } else {
            return theFallback.get();
        }
    }

    @Override
    public com.selrobex.drasator.index.statistics.Cardinality getCardinality(final Iterable<? extends PlanNode> theOperators,
                                                                               final IndexReader theReader) {
        return lookup(key(theOperators), () -> super.getCardinality(theOperators, theReader));
    }

    private SimpleKey key(final Iterable<? extends PlanNode> theOperators) {
        // A Set argument is used as it stands, through an unchecked cast. Any other iterable is
        // copied into an ImmutableSet, which drops duplicate nodes, so the set handed to simple
        // does not depend on iteration order or repeats.
        final Set<PlanNode> aNodes = (theOperators instanceof Set) ? (Set<PlanNode>) theOperators : ImmutableSet.copyOf(theOperators);
        return simple(aNodes);
    }

    @Override
    public TriplePatternStatistics getTriplePatternStatistics() {
        final TriplePatternStatistics aStats = super.getTriplePatternStatistics();
        return new TriplePatternStatistics() {

            @Override
            public Cardinality estimate(final IndexReader theReader,
                                        final QueryTerm theSubject,
                                        final QueryTerm thePredicate,
                                        final QueryTerm theObject,
                                        final long[] theNamedGraphs) {
                // Estimates by subject, predicate and object terms are not cached; they always go
                // straight to the delegate.
                return aStats.estimate(theReader, theSubject, thePredicate, theObject, theNamedGraphs);
            }

            @Override
            public Cardinality estimate(final IndexReader theReader,
                                        final ScanNode theScan,
                                        final Supplier<long[]> theGetActiveGraph) {
                // A lone scan is wrapped as a one-element set and keyed through the same key
                // method. getCardinality over just that scan therefore builds its key the same
                // way.
                return CachingSelectivityStatistics.this.lookup(CachingSelectivityStatistics.this.key(singleton(theScan)),
                              () -> aStats.estimate(theReader, theScan, theGetActiveGraph));
            }

            @Override
            public void write(final ByteWriter theWriter) throws IOException {
                aStats.write(theWriter);
            }

            @Override
            public void read(final ByteReader theReader) throws IOException {
                aStats.read(theReader);
            }

            @Override
            public TriplePatternStatistics updateContextStatistics(final ContextStatistics theStatistics) {
                // Returns the delegate's own updated statistics. Scan estimates made through that
                // result no longer pass through this cache.
                return aStats.updateContextStatistics(theStatistics);
            }
        };
    }
}
