/*
 * Evaluates a path with both ends unbound and a minimum length of one by repeated expansion. The
 * path is first run once unbound, in sorted order. Each new (sort variable, other variable) pair
 * is recorded in mVisited and queued unless both nodes are the same. A queued pair (x, y) reruns
 * the path with the sort variable fixed to y and then rebinds that variable to x, giving the nodes
 * x reaches through y; these pairs are recorded and queued the same way. Queued work is drained
 * before the next sorted result is taken, so output stays grouped by the sort variable.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIteration;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.util.BindVarsToConstants;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.Queue;
import java.util.Set;

import org.openrdf.model.Value;

/**
 * <p/>
 * Property paths with both start and end unbound
 */
final class PropertyPathAllVarsOp extends AbstractPropertyPathOperator {

    /**
     * Pairs already returned; the caller may supply this set through the second constructor, and
     * it is dropped on close.
     */
    private Set<UnaryCount> mVisited;

    private Queue<UnaryCount> mQueue = Queues.newArrayDeque();

    /**
     * The unbound run of the whole path, created lazily by the first computeNext.
     */
    private SortedPathResultIteration mSortedOp;

    /**
     * The expansion for the current queued pair; it starts empty, so the first calls go straight
     * to the sorted run.
     */
    private Iteration<Solution, OperatorException> mChildOp = Iterations.emptyIteration();

    private final int mSortVar;

    private final int mOtherVar;

    PropertyPathAllVarsOp(ExecutionContext theIndex, PlanNode thePathExpr, long theMinLength,
                                 Variable thePathStart, Variable thePathEnd,
                                 Variable theContext, long[] theActiveGraph,
                                 SortType theSortType, PlanVarInfo theInfo) {
        this(theIndex, thePathExpr, theMinLength, thePathStart, thePathEnd, theContext, theActiveGraph,
             theSortType, theInfo, Sets.<UnaryCount>newHashSet());
    }

    PropertyPathAllVarsOp(ExecutionContext theIndex, PlanNode thePathExpr, long theMinLength,
                                 Variable thePathStart, Variable thePathEnd,
                                 Variable theContext, long[] theActiveGraph,
                                 SortType theSortType, PlanVarInfo theInfo, Set<UnaryCount> theVisited) {
        super(theIndex, thePathExpr, theMinLength, thePathStart, thePathEnd, theContext, theActiveGraph,
              theSortType, theInfo);

        // Only the unbound case with minimum length one and at most a single sort key is accepted,
        // and any sort key must match the path expression's key.
        Preconditions.checkArgument(!thePathStart.hasValue() && !thePathEnd.hasValue(),
                      "No constants expected: {%s, %s}", thePathStart, thePathEnd);
        Preconditions.checkArgument(theMinLength == 1, "Min length should be 1: %d", theMinLength);
        Preconditions.checkArgument(theSortType.getSortKeys().size() <= 1, "Sort type %s should be fixed to a single value", theSortType.toString());
        Preconditions.checkArgument(!theSortType.isSorted() || theSortType.getSingleSortKey() == thePathExpr.getSortType().getSingleSortKey(),
                      "Invalid sort type: %s != %s", theSortType, thePathExpr.getSortType());
        LOGGER.debug("Sort type: {}", theSortType);
        // Expansion runs from the start variable when the output is unsorted or sorted by the
        // start. When it is sorted by the end, the roles swap and the end becomes the sort
        // variable.
        final boolean aForward = !theSortType.isSorted() || theSortType.getSingleSortKey() == thePathStart.getName();
        mSortVar = (aForward ? thePathStart : thePathEnd).getName();
        mOtherVar = (aForward ? thePathEnd : thePathStart).getName();
        mVisited = theVisited;
    }

    @Override
    public void close() throws OperatorException {
        super.close();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Visited: {}", mVisited == null ? "-1" : mVisited.size());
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
            // Fails if the unoptimized path does not come out sorted on the key this operator
            // advertises.
            if (getSortType().isSorted() && getSortType().getSingleSortKey() != mSortedOp.getSortType().getSingleSortKey()) {
                throw new IllegalStateException("Path expression not sorted: " + getSortType() + " != " +
                                                mSortedOp.getSortType());
            }
        }

        // This loops because an expansion can yield nothing new, in which case the next queued
        // pair is tried.
        while (!mChildOp.hasNext()) {
            if (mQueue.isEmpty()) {
                final Solution aNext = mSortedOp.hasNext() ? mSortedOp.next() : endOfData();
                return aNext;
            }
            else {
                final UnaryCount aPair = mQueue.poll();
                final MappingDictionary aDict = getMappings();
                final Value aValueX = aDict.getValue(aPair.getX());
                final Value aValueY = aDict.getValue(aPair.getCount());
                // For pair (x, y), the path is rewritten with the sort variable as the constant y,
                // and a bind on top sets the sort variable back to x. Example: after visiting (a,
                // b), a path step from b to c yields (a, c).
                final BindVarsToConstants aBinder = new BindVarsToConstants(ImmutableMap.of(mSortVar, Variable.of(aValueY, aPair.getCount())));
                PlanNode aNode = TransformingPlanNodeVisitor.transform(getPath(), aBinder);
                aNode = PlanNodes.bind().bindTo(mSortVar, ValueProviders.constant(aValueX, aPair.getX())).arg(aNode).build();
                // The previous expansion is closed before it is replaced.
                mChildOp.close();
                mChildOp = new PathResultIteration(createOp(aNode));
            }
        }

        final Solution aNext = mChildOp.hasNext() ? mChildOp.next() : endOfData();
        return aNext;
    }

    /**
     * Returns the first solution that is not ordered before theSoln. If the next pending result is
     * already at or past the target, it is returned. Otherwise queued pairs and the current
     * expansion are discarded and the sorted run is skipped forward. mVisited is kept, so pairs
     * seen before the jump are still filtered out.
     */
    @Override
    public Solution computeSkipTo(Solution theSoln) throws OperatorException {
        Solution aNext = computeNext();
        if (aNext == null) {
            return endOfData();
        }
        final Comparator<Solution> aComparator = comparator();
        if (aComparator.compare(aNext, theSoln) < 0) {
            mQueue.clear();
            mChildOp.close();
            mChildOp = Iterations.emptyIteration();
            aNext = mSortedOp.skipTo(theSoln);
        }

        return aNext == null ? endOfData() : aNext;
    }

    private class PathResultIteration extends AbstractIteration<Solution, OperatorException> implements SolutionIteration {
        protected final Operator mResultOp;

        protected PathResultIteration(Operator theOp) {
            mResultOp = theOp;
        }

        @Override
        protected Solution computeNext() throws OperatorException {
            Solution aSoln = mResultOp.hasNext() ? mResultOp.next() : endOfData();
            return nextNotVisited(aSoln);
        }

        public Solution nextNotVisited(Solution aSoln) throws OperatorException {
            while (aSoln != null) {
                // getX holds the sort variable's node and getCount holds the other end's node.
                final UnaryCount aPair = UnaryCounts.create(aSoln.get(mSortVar), aSoln.get(mOtherVar), -1);
                // add returns false for a pair already seen, and that solution is skipped. As a
                // result, each pair is queued at most once, which bounds the expansion even when
                // the graph has cycles.
                if (mVisited.add(aPair)) {
                    // A pair whose two ends are equal is returned but not queued, since expanding
                    // it would rerun the path from the same node it started at.
                    if (aPair.getX() != aPair.getCount()) {
                        mQueue.offer(aPair);
                    }
                    break;
                }
                else {
                    aSoln = mResultOp.hasNext() ? mResultOp.next() : endOfData();
                }
            }
            return aSoln;
        }

        @Override
        public SortType getSortType() {
            return mResultOp.getSortType();
        }

        @Override
        public void close() throws OperatorException {
            try {
                mResultOp.close();
            }
            finally {
                super.close();
            }
        }
    }

    private class SortedPathResultIteration extends PathResultIteration {

        private SortedPathResultIteration(Operator theOp) {
            super(theOp);
        }

        /**
         * Skips the underlying sorted run, then applies the same visited filtering and queuing as
         * ordinary iteration.
         */
        public Solution skipTo(Solution theSoln) throws OperatorException {
            final Solution aSoln = mResultOp.skipTo(theSoln);
            return nextNotVisited(aSoln);
        }
    }
}
