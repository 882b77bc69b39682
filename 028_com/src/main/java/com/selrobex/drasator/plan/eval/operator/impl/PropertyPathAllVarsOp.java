/*
 * Computes a property path whose start and end are both variables, with minimum length one, while
 * keeping the order of one sort variable. A one-step iteration over the path expression yields the
 * sorted base results. Each new (sort value, other value) pair it produces is queued. The queue is
 * drained by re-running the path from the node reached while pinning the sort variable back to its
 * original value. All child iterations share one visited set and one queue, so each pair is
 * returned once, and every expansion of a base result is emitted before the next base result.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.Variables;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIteration;
import com.selrobex.drasator.plan.filter.Expressions;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.Queue;
import java.util.Set;

import org.openrdf.model.Value;

final class PropertyPathAllVarsOp extends AbstractPropertyPathOperator {

    /**
     * Pairs already returned, built from the sort-variable and other-variable ids; it may be
     * supplied by the caller and is set to null on close.
     */
    private Set<UnaryCount> mVisited;

    /**
     * Pairs waiting to be expanded, in the order they were first seen; only pairs whose two ids
     * differ are added.
     */
    private Queue<UnaryCount> mQueue = Queues.newArrayDeque();

    /**
     * Created lazily on the first computeNext and discarded by performReset; it wraps the
     * unoptimized one-step path and is the only source used for skipTo.
     */
    private SortedPathResultIteration mSortedOp;

    /**
     * Starts empty so the first computeNext falls through to the queue and the base iteration;
     * replaced for each pair taken from the queue.
     */
    private Iteration<Solution, OperatorException> mChildOp = Iterations.emptyIteration();

    private final int mSortVar;

    private final int mOtherVar;

    PropertyPathAllVarsOp(ExecutionContext theIndex,
                          PlanNode thePathExpr,
                          long theMinLength,
                          QueryTerm thePathStart,
                          QueryTerm thePathEnd,
                          QueryTerm theContext,
                          long[] theActiveGraph,
                          SortType theSortType,
                          PlanVarInfo theInfo) {
        this(theIndex, thePathExpr, theMinLength, thePathStart, thePathEnd, theContext, theActiveGraph, theSortType, theInfo, Sets.<UnaryCount>newHashSet());
    }

    PropertyPathAllVarsOp(ExecutionContext theIndex,
                          PlanNode thePathExpr,
                          long theMinLength,
                          QueryTerm thePathStart,
                          QueryTerm thePathEnd,
                          QueryTerm theContext,
                          long[] theActiveGraph,
                          SortType theSortType,
                          PlanVarInfo theInfo,
                          Set<UnaryCount> theVisited) {
        super(theIndex, thePathExpr, theMinLength, thePathStart, thePathEnd, theContext, theActiveGraph, theSortType, theInfo);

        Preconditions.checkArgument(!thePathStart.isConstant() && !thePathEnd.isConstant(), "No constants expected: {%s, %s}", thePathStart, thePathEnd);
        Preconditions.checkArgument(theMinLength == 1, "Min length should be 1: %d", theMinLength);
        Preconditions.checkArgument(theSortType.getSortKeys().size() <= 1, "Sort type %s should be fixed to a single value", theSortType.toString());
        Preconditions.checkArgument(!theSortType.isSorted() || theSortType.getSingleSortKey() == thePathExpr.getSortType().getSingleSortKey(), "Invalid sort type: %s != %s", theSortType, thePathExpr.getSortType());

        LOGGER.debug("Sort type: {}", theSortType);

        // try to figure out which key we're ordering by
        boolean forward = !theSortType.isSorted() || theSortType.getSingleSortKey() == thePathStart.getName();

        // When the operator is unsorted or sorted by the start, the start stays fixed and
        // expansion follows the path forward; a sort on the end swaps the roles, so expansion
        // walks the path backwards.
        mSortVar = (forward ? thePathStart : thePathEnd).getName();
        mOtherVar = (forward ? thePathEnd : thePathStart).getName();

        mVisited = theVisited;
    }

    @Override
    public void close() throws OperatorException {
        super.close();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Visited: {}", (mVisited == null ? "-1" : mVisited.size()));
        }
        mVisited = null;
        mQueue = null;

        if (mSortedOp != null) {
            mSortedOp.close();
        }

        if (mChildOp != null) {
            mChildOp.close();
        }
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        checkCanceled();

        if (mSortedOp == null) {
            mSortedOp = new SortedPathResultIteration(createOpWithoutOptimization(getPath()));

            // The base iteration must be ordered by the same single key this operator reports,
            // because skipTo is delegated to it.
            if (getSortType().isSorted() && getSortType().getSingleSortKey() != mSortedOp.getSortType().getSingleSortKey()) {
                throw new IllegalStateException("Path expression not sorted: " + getSortType() + " != " + mSortedOp.getSortType());
            }
        }

        // A queued pair is taken only when the current expansion is exhausted; when the queue is
        // also empty, one base result is returned, and its pair may refill the queue for the next
        // call.
        while (!mChildOp.hasNext()) {
            if (mQueue.isEmpty()) {
                final Solution next = mSortedOp.hasNext() ? mSortedOp.next() : endOfData();

                return next;
            }

            final UnaryCount pair = mQueue.poll();

            final MappingDictionary dict = getMappings();
            final Value valueX = dict.getValue(pair.getX());
            final Value valueY = dict.getValue(pair.getCount());

            // Forward example: for a queued pair (a, b), the sort variable is bound to b so the
            // path yields successors c of b, and the bind node writes a back into the sort
            // variable, giving (a, c).
            PlanNode node = PlanNodes.applyBindings(getPath(), ImmutableMap.of(mSortVar, Variables.of(valueY, pair.getCount())));
            node = PlanNodes.bind()
                            .bindTo(mSortVar, Expressions.constant(valueX, pair.getX()))
                            .arg(node)
                            .build();

            mChildOp.close();
            mChildOp = new PathResultIteration(createOp(node));
        }

        final Solution next = mChildOp.hasNext() ? mChildOp.next() : endOfData();

        return next;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Solution computeSkipTo(Solution theSoln) throws OperatorException {
        Solution next = computeNext();
        if (next == null) {
            return endOfData();
        }

        final Comparator<Solution> comparator = comparator();

        // When the current solution sorts before the target, pending expansions and the child are
        // dropped and the skip goes to the base iteration, whose result still passes the visited
        // filter and may queue a new pair.
        if (comparator.compare(next, theSoln) < 0) {
            mQueue.clear();
            mChildOp.close();
            mChildOp = Iterations.emptyIteration();

            next = mSortedOp.skipTo(theSoln);
        }

        return next == null ? endOfData() : next;
    }

    /**
     * The base iteration is rebuilt on the next computeNext; clearing the visited set also clears
     * a set supplied by the caller.
     */
    protected void performReset() throws OperatorException {
        if (mSortedOp != null) {
            mSortedOp.close();
        }
        mSortedOp = null;
        mChildOp.close();
        mChildOp = Iterations.emptyIteration();
        mVisited.clear();
        mQueue.clear();
    }

    /**
     * Wraps one path operator and filters its output against the shared visited set, queuing each
     * newly seen pair for expansion.
     */
    private class PathResultIteration
            extends AbstractIteration<Solution, OperatorException>
            implements SolutionIteration {
        protected final Operator mResultOp;

        protected PathResultIteration(Operator theOp) {
            mResultOp = theOp;
        }


        /**
         * {@inheritDoc}
         */
        @Override
        protected Solution computeNext() throws OperatorException {
            Solution soln = mResultOp.hasNext() ? mResultOp.next() : endOfData();

            return nextNotVisited(soln);
        }

        /**
         * Starting from soln, passes over solutions whose pair was already visited by pulling more
         * from the wrapped operator, and returns the first new one or end of data.
         */
        public Solution nextNotVisited(Solution soln) throws OperatorException {
            while (soln != null) {
                UnaryCount pair = UnaryCounts.create(soln.get(mSortVar), soln.get(mOtherVar), -1L);

                if (!mVisited.add(pair)) {
                    soln = mResultOp.hasNext() ? mResultOp.next() : endOfData();
                    continue;
                }

                if (pair.getX() != pair.getCount()) {
                    mQueue.offer(pair);
                }

                break;
            }

            return soln;
        }

        @Override
        public void close() throws OperatorException {
            super.close();
            mResultOp.close();
        }

        @Override
        public SortType getSortType() {
            return mResultOp.getSortType();
        }
    }

    /**
     * Version of the {@link PathResultIteration} which supports skipTo(), delegating the call to the inner iterator
     */
    private class SortedPathResultIteration extends PathResultIteration {

        private SortedPathResultIteration(Operator theOp) {
            super(theOp);
        }

        /**
         * Skips the wrapped operator first, then applies the same visited filter, so a target pair
         * already returned is passed over.
         */
        public Solution skipTo(Solution theSoln) throws OperatorException {
            Solution soln = mResultOp.skipTo(theSoln);

            return nextNotVisited(soln);
        }
    }
}
