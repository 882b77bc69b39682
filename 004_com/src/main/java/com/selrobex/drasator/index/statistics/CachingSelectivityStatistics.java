/*
 * Wraps another selectivity statistics object and caches its cardinality estimates, keyed by the
 * set of plan nodes being estimated. The cache is built lazily on the first lookup, through a
 * memoized supplier, so it is created at most once on success. If building it throws, the error is
 * logged and a volatile flag routes every later call straight to the wrapped statistics, so
 * creation is never retried. The triple-pattern wrapper caches only its scan-based estimate, as a
 * one-node key, and passes every other call through unchanged.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachingSelectivityStatistics extends DelegatingStatistics {

    private static final Logger LOGGER = LoggerFactory.getLogger(CachingSelectivityStatistics.class);

    private final Supplier<EstimationCache<EstimationKeys.SimpleKey>> mCache;
    /**
     * Volatile so that once one thread sees the cache fail to build, other threads also skip it.
     * Guava's memoize does not remember exceptions, so without this flag every lookup would try to
     * build the cache again.
     */
    private volatile boolean mInitError = false;

    public CachingSelectivityStatistics(SelectivityStatistics theStatistics,
            Supplier<EstimationCache<EstimationKeys.SimpleKey>> theCacheSupplier) {
        super(theStatistics);
        mCache = Suppliers.memoize(theCacheSupplier::get);
    }

    private Cardinality lookup(EstimationKeys.SimpleKey theKey, Supplier<Cardinality> theFallback) {

        if (!mInitError) {
            EstimationCache<EstimationKeys.SimpleKey> aCache;
            try {
                aCache = mCache.get();
            } catch (Exception theE) {
                LOGGER.error("Error while initializing a cardinality estimation cache", theE);
                mInitError = true;
                return theFallback.get();
            }
            // On a miss, the loader ignores its key argument and runs the delegate's estimate
            // through the fallback.
            return aCache.get(theKey, p -> theFallback.get());
        } else {
            return theFallback.get();
        }
    }

    @Override
    public Cardinality getCardinality(final Iterable<? extends PlanNode> theOperators, final IndexReader theReader) {
        return lookup(key(theOperators), () -> super.getCardinality(theOperators, theReader));
    }

    private EstimationKeys.SimpleKey key(Iterable<? extends PlanNode> theOperators) {
        // A Set is used as it is. Any other iterable is copied into an ImmutableSet, so duplicates
        // collapse and [a, b, a] gives the same key as {a, b}.
        Set<PlanNode> aNodes = theOperators instanceof Set ? (Set)theOperators : ImmutableSet.copyOf(theOperators);
        return EstimationKeys.simple(aNodes);
    }

    @Override
    public TriplePatternStatistics getTriplePatternStatistics() {
        // The delegate's statistics are fetched once per call, and each call returns a new wrapper
        // around them.
        TriplePatternStatistics aStats = super.getTriplePatternStatistics();
        return new TriplePatternStatistics() {
            @Override
            public Cardinality estimate(final IndexReader theReader, QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, long[] theNamedGraphs) {
                return aStats.estimate(theReader, theSubject, thePredicate, theObject, theNamedGraphs);
            }

            @Override
            public Cardinality estimate(final IndexReader theReader,
                                        final ScanNode theScan,
                                        Supplier<long[]> theGetActiveGraph) {
                // The single scan is wrapped in a one-element set, so its key matches a
                // getCardinality call on that same scan alone.
                return lookup(key(Collections.singleton(theScan)),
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
        };
    }
}
