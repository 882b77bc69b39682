/*
 * Groups or de-duplicates the solutions of one argument operator, and does so lazily. The first
 * computeNext or computeSkipTo call runs the chosen GroupifyAlgorithm over the argument and caches
 * the iterator it returns, and later calls read from that cached iterator. Each constructor
 * decides which algorithm to use and which variables to group on. Three of the constructors also
 * create a memory-tracking collector, wrap it with a cancellation tracker and pass it to the
 * algorithm. Reset calls reset on the cached iterator instead of building it again. Close releases
 * the parent and the cached iterator, and always flushes the tracker's metrics.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.QueryMetrics;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.GroupByOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

abstract class AbstractGroupOp<B extends SolutionSequence.ResettableBuilder> extends AbstractUnaryOperator implements GroupByOperator {

    /**
     * Holds the grouped output. It is null until the first computeNext or computeSkipTo call, so
     * grouping does not run until a row is requested.
     */
    private ResettableIterator<Solution> mGroupedSolutionIteration;

    final Set<Integer> mGroupVarIndexes;

    final GroupifyAlgorithm<Operator> mGroupify;

    /**
     * This stays null when the constructor that takes an explicit algorithm is used.
     * flushMetricCollector ignores null, so close still works in that case.
     */
    private QueryMetrics.OperationTrackingCollector mSpillingTracker = null;

    /**
     * Uses the caller's algorithm and grouping variables as given and keeps the argument's sort
     * order. No memory tracker is created.
     */
    AbstractGroupOp(ExecutionContext theExecContext, Operator theArg, Set<Integer> theGroupVarIndexes, GroupifyAlgorithm<Operator> theGroupAlgo) {
        super(theExecContext, theArg, theArg.getSortType());
        mGroupVarIndexes = theGroupVarIndexes;
        mGroupify = theGroupAlgo;
    }

    /**
     * Distinct with no grouping variables. The sorted variant is used only when the input is
     * sorted on a single key; any other input gets the unsorted variant.
     */
    AbstractGroupOp(ExecutionContext theExecContext, Operator theArg, DistinctSolutionsFilterFactory theFilterFactory) {
        super(theExecContext, theArg, theArg.getSortType());
        mGroupVarIndexes = Collections.emptySet();

        mSpillingTracker = getQueryMetrics().createMemoryTracker();
        if (theArg.getSortType().isSimpleSorted()) {
            mGroupify = GroupifyAlgorithms.sortedDistinct(theFilterFactory,
                                                          theArg.getSortType().getSingleSortKey(),
                                                          addCanceller(mSpillingTracker));
        }
        else {
            mGroupify = GroupifyAlgorithms.unsortedDistinct(theFilterFactory, addCanceller(mSpillingTracker));
        }
    }

    /**
     * Distinct for an argument sorted on one key. The argument's first variable becomes the key,
     * and the assertion requires it to equal that sort key. If getVars is empty, next() throws.
     */
    @SuppressWarnings("unchecked")
    AbstractGroupOp(ExecutionContext theExecContext, Operator theArg) {
        super(theExecContext, theArg, theArg.getSortType());
        mGroupVarIndexes = Collections.emptySet();

        mSpillingTracker = getQueryMetrics().createMemoryTracker();
        int aKey = theArg.getVars().iterator().next();
        assert aKey == theArg.getSortType().getSingleSortKey();
        mGroupify = GroupifyAlgorithms.sortedSingleVarDistinct(aKey,
                                                               theExecContext.getSolutionFactory(),
                                                               addCanceller(mSpillingTracker));
    }

    AbstractGroupOp(ExecutionContext theExecContext,
                    Operator theArg,
                    SolutionSequence.BuilderFactory<B> theGroupBuilderFactory,
                    Set<Integer> theGroupVarIndexes) {
        // The output keeps the argument's order only when isSorted holds. For example, input
        // sorted on variable 3 stays sorted with group vars {3,5}, but becomes UNSORTED with {5}.
        super(theExecContext, theArg, isSorted(theArg.getSortType(), theGroupVarIndexes) ? theArg.getSortType() : SortType.UNSORTED);

        mGroupVarIndexes = theGroupVarIndexes;
        mSpillingTracker = getQueryMetrics().createMemoryTracker();

        // mSortType here is the value already derived above. So sortedGroup is chosen only when
        // there are grouping variables and the sort key is one of them. An empty grouping set uses
        // unsortedGroup even when the input is sorted.
        if (!mGroupVarIndexes.isEmpty() && mSortType.isSimpleSorted()) {
            mGroupify = GroupifyAlgorithms.sortedGroup(theGroupBuilderFactory, mSortType.getSingleSortKey(), addCanceller(mSpillingTracker));
        }
        else {
            mGroupify = GroupifyAlgorithms.unsortedGroup(theGroupBuilderFactory, addCanceller(mSpillingTracker));
        }
    }

    /**
     * True when the input is sorted on a single key and either that key is a grouping variable or
     * there are no grouping variables at all.
     */
    private static boolean isSorted(SortType theSortType, Collection<Integer> theGroupVarIndexes) {
        return theSortType.isSimpleSorted() && (theGroupVarIndexes.contains(theSortType.getSingleSortKey())
                                                || theGroupVarIndexes.isEmpty());
    }

    @Override
    public void close() throws OperatorException {
        try {
            AutoCloser.close(() -> super.close(), mGroupedSolutionIteration);
        }
        finally {
            // The finally block ensures the spilling metrics are reported even if closing the
            // argument or the iterator throws.
            flushMetricCollector(mSpillingTracker);
        }
    }

    @Override
    public Set<Integer> getGroupVars() {
        return mGroupVarIndexes;
    }

    @Override
    public String toString() {
        return "Group(" + render() + ")";
    }

    protected abstract String render();

    @Override
    protected Solution computeNext() throws OperatorException {
        checkCanceled();
        // Builds the groups on first demand. Later calls reuse the same iterator.
        if (mGroupedSolutionIteration == null) {
            mGroupedSolutionIteration = buildGroups();
        }

        if (mGroupedSolutionIteration.hasNext()) {
            return mGroupedSolutionIteration.next();
        }

        return endOfData();
    }

    @Override
    protected Solution computeSkipTo(Solution theTarget) throws OperatorException {
        checkCanceled();
        if (mGroupedSolutionIteration == null) {
            mGroupedSolutionIteration = buildGroups();
        }
        // Uses the grouped iterator's own skipTo when it supports skipping. Otherwise it falls
        // back to the base forward scan, which throws unless this operator's sort type is sorted.
        if (mGroupedSolutionIteration instanceof SkippingIterator) {
            SkippingIterator<Solution> aSkippingIt = (SkippingIterator<Solution>) mGroupedSolutionIteration;

            return aSkippingIt.skipTo(theTarget);
        }
        else {
            return super.computeSkipTo(theTarget);
        }
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * Runs the configured algorithm over the argument. Subclasses can override this to change how
     * groups are produced.
     */
    protected ResettableIterator<Solution> buildGroups() throws OperatorException {
        return mGroupify.groupify(mArg);
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();
        // Before any row has been requested there is nothing to rewind. The groups will be built
        // on the next computeNext.
        if (mGroupedSolutionIteration != null) {
            mGroupedSolutionIteration.reset();
        }
    }


}
