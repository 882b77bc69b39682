/*
 * Searches subsets of the plan nodes in a scope for the one with the lowest estimated cardinality
 * below a threshold, breadth-first over a FIFO queue. Subclasses supply the starting subsets
 * (initial), which subsets to skip estimating (ignore), how a subset grows (successors) and when
 * growth should stop (stop). Estimates are kept in a size-bounded cache that also marks subsets as
 * already processed. An empty set is returned when no estimate falls below the threshold.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Queues;

import java.util.Collections;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for the different strategy for min cardinality selection
 */
abstract class BaseMinCardinalitySelector implements SubScopeSelector {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseMinCardinalitySelector.class);
    /**
     * Maximum number of cached subset estimates, read from the system property
     * com.drasator.scope.selector.cache with a default of 10000; once entries are evicted, a
     * subset can be queued and estimated again.
     */
    private static final long MAX_CACHE_SPACE = SystemUtil.getPropertyAsLong("com.drasator.scope.selector.cache",10000L);

    private final long mCardinalityThreshold;
    private final boolean mStopEarly;
    private final ToLongFunction<Set<PlanNode>> mEstimator;

    BaseMinCardinalitySelector(ToLongFunction<Set<PlanNode>> estimator, long threshold, boolean stopEarly) {
        this.mCardinalityThreshold = threshold;
        this.mEstimator = estimator;
        this.mStopEarly = stopEarly;
    }

    @Override
    public Set<PlanNode> select(Iterable<? extends PlanNode> scope) {
        return select(scope, CancelCheck.DUMMY);
    }

    public Set<PlanNode> select(Iterable<? extends PlanNode> scope, CancelCheck cancelPoint) {
        if (Iterables.isEmpty(scope)) {
            return Collections.emptySet();
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Input:\n{}\n{}", Joiner.on(System.lineSeparator()).join(Iterables.transform(scope, (PlanNode n) -> PlanUtil.toString(n))), "----");
        }

        final SimpleJoinGraph jGraph = new SimpleJoinGraph(scope);

        final Queue<Set<PlanNode>> todo = Queues.newArrayDeque();
        LoadingCache<Set<PlanNode>, Long> cache = Caffeine
            .newBuilder()
            .maximumSize(MAX_CACHE_SPACE)
            .build(mEstimator::applyAsLong);

        Set<PlanNode> currBest = Collections.emptySet();
        // Starting the minimum at the threshold means only subsets estimated strictly below it can
        // become the best: with threshold 1000 and estimates 1200, 500, 300, the result is the 300
        // subset.
        long minCardinality = mCardinalityThreshold;
        int levelSize = -1;
        initial(scope, jGraph, todo::add);

        Set<PlanNode> next;
        while ((next = todo.poll()) != null) {

            // With stopEarly, the search ends at the first subset whose size differs from the
            // previous one once any best exists, so only the level where a best was found is
            // finished.
            if (mStopEarly && !currBest.isEmpty() && levelSize != next.size()) {

                break;
            }
            levelSize = next.size();

            // Polled once per subset, so cancellation is noticed between estimations.
            cancelPoint.check();

            long estimation;
            // checked already processed node - no need for more complex logic
            if ((cache.getIfPresent(next)) == null) {
                // Ignored subsets are neither estimated nor cached, so they can be polled again if
                // registered again, but they are still expanded below.
                if (!ignore(next)) {
                    // calculate and track local minimum
                    estimation = mEstimator.applyAsLong(next);
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Next subset:\n{}\ncardinality: {}\n{}",
                            Joiner.on(System.lineSeparator()).join(Iterables.transform(next, (PlanNode n) -> PlanUtil.toString(n))), estimation, "----");
                    }

                    // quickly check estimation against current min
                    if (estimation < minCardinality) {
                        // finally, we have a new minimum
                        currBest = next;
                        minCardinality = estimation;
                    }
                    // Putting the estimate marks the subset as processed; the cache's loader is
                    // never used because only getIfPresent and put are called.
                    cache.put(next, estimation);
                }

                // expand the subset unless the stop condition holds for the current best
                if (currBest.isEmpty() || !stop(next, currBest)) {
                    successors(next, jGraph, (n) -> {
                        // this is optimization for already processed nodes
                        // we don't need to visit the same subset second time
                        if (cache.getIfPresent(n) == null) {
                            if (LOGGER.isTraceEnabled()) {
                                LOGGER.trace("To do:\n{}\n{}", Joiner.on(System.lineSeparator()).join(Iterables.transform(n, (PlanNode pn) -> PlanUtil.toString(pn))), "----");
                            }
                            // Subsets already cached are not queued, but a subset can still be
                            // queued twice before it is first processed; the outer cache check
                            // then skips the second copy.
                            todo.add(n);
                        }
                    });
                }
            }
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Final result:\n{}\ncardinality: {}\n{}"
                , Joiner.on(System.lineSeparator()).join(Iterables.transform(currBest, (PlanNode n) -> PlanUtil.toString(n))), minCardinality, "----");
        }
        return currBest;
    }

    /**
     * Must register at least one subset, otherwise select returns the empty set.
     */
    abstract void initial(Iterable<? extends PlanNode> scope, SimpleJoinGraph joinGraph, Consumer<Set<PlanNode>> register);

    abstract boolean ignore(Set<PlanNode> subset);

    abstract void successors(Set<PlanNode> subset, SimpleJoinGraph joinGraph, Consumer<Set<PlanNode>> register);

    /**
     * Called only once a non-empty best exists; returning true prevents successors of next from
     * being queued.
     */
    abstract boolean stop(Set<PlanNode> next, Set<PlanNode> currBest);
}
