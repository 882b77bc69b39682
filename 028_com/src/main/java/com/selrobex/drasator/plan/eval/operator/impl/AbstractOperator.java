/*
 * Base for query operators that produce solutions as a skipping iterator with a fixed sort type
 * and execution context. The comparator built from the sort key drives the default skip, which
 * scans forward through computeNext. Connection, reader, dictionary, metrics and cancellation are
 * all delegated to the ExecutionContext. So cancel marks the context itself, and checkCanceled in
 * any operator using that context then throws. addCanceller links memory tracking to this
 * operator's cancellation state.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.QueryMetrics;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.mmcollections.trackers.CancellationTracker;
import com.selrobex.drasator.plan.eval.operator.mmcollections.trackers.GlobalTracker;
import com.google.common.base.Preconditions;

import java.util.Comparator;
import java.util.function.Function;

public abstract class AbstractOperator extends AbstractSkippingIterator<Solution> implements Operator {



    /**
     * The sort type of this Operator
     */
    protected final SortType mSortType;

    /**
     * The Context for this execution.
     */
    protected final ExecutionContext mExecutionContext;



    /**
     * Constructor
     * @param theSortType sort of the operator
     */
    public AbstractOperator(ExecutionContext theExecContext, SortType theSortType) {
        // The comparator is keyed on the single sort key. computeSkipTo uses it, and comparator()
        // exposes it.
        super(new SolutionComparator(theSortType.getSingleSortKey()));
        assert theExecContext != null : "Execution context must not be null";
        mExecutionContext = theExecContext;
        mSortType = theSortType;

    }

    /**
     *
     * @return The Execution context that this Operator is running in.
     */
    @Override
    public ExecutionContext getExecutionContext() {
        return mExecutionContext;
    }

    /**
     * common Executioncontext related methods to Subclasses.
     * see ExecutionContext for more info;
     */
    protected ConnectableConnection getConnection() {
        return mExecutionContext.getConnection();
    }
    protected IndexReader getReader() {
        return mExecutionContext.getReader();
    }

    protected MappingDictionary getMappings() {
        return mExecutionContext.getMappings();
    }




    /**
     * Override to specify the covariant super return.
     */
    @Override
    public SolutionComparator comparator() {
        return (SolutionComparator) super.comparator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final SortType getSortType() {
        return mSortType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Solution computeSkipTo(Solution theSolution) throws OperatorException {
        // Skipping is defined only on sorted output. Unsorted operators get an
        // IllegalStateException here.
        Preconditions.checkState(mSortType.isSorted(), "Cannot skip in unsorted operators");
        Comparator<Solution> aComparator = comparator();
        Solution aSoln;
        // Linear scan. With values sorted as 1, 3, 5 and a target of 4, the scan consumes 1 and 3
        // and returns 5. A null from computeNext means the input is exhausted, and that null is
        // returned.
        while ((aSoln = computeNext()) != null) {
            if (aComparator.compare(aSoln, theSolution) < 0) {
                continue; //solution is before
            }
            else {
                break; //we hit or skipped past the solution.
            }
        }
        return aSoln;
    }




    /**
     * The cancellation is recorded on the shared context, not on this operator.
     */
    @Override
    public final void cancel(String theCause) {
        mExecutionContext.cancel(theCause);
    }

    @Override
    @Deprecated
    public final boolean isCanceled() {
        return mExecutionContext.isCanceled();
    }

    /**
     * Throws the exception built by CANCELLATION_THROWER once the context is cancelled. Subclasses
     * call this at the start of each step.
     */
    protected final void checkCanceled() throws OperatorException {
        mExecutionContext.throwIfCancelled(CANCELLATION_THROWER);
    }

    /**
     * A function to generate a well-formed {@code OperatorException}.
     * <p>
     *     Passed to the context's {@link ExecutionContext#throwIfCancelled(Function)}.
     * </p>
     */
    public static final Function<String, OperatorException> CANCELLATION_THROWER = cause -> {
        String theMsg = "Query execution cancelled";
        // A null cause leaves the plain message. Otherwise the cause is appended after a colon.
        if (cause != null) {
            theMsg += ": " + cause;
        }
        return OperatorException.cancelled(theMsg);
    };


    @Override
    public String getCancellationCause() {
        return mExecutionContext.getCancellationCause();
    }

    protected QueryMetrics getQueryMetrics() {
        return mExecutionContext.getQueryMetrics();
    }

    /**
     * A null collector is allowed and ignored. Otherwise its metrics are written into this
     * context's QueryMetrics.
     */
    protected void flushMetricCollector(QueryMetrics.MetricCollector theCollector) {
        if (theCollector != null) {
            theCollector.finish(getQueryMetrics());
        }
    }

    /**
     * Pairs a CancellationTracker bound to this operator with the given collector in one
     * GlobalTracker.
     */
    protected OperationTracker addCanceller(QueryMetrics.OperationTrackingCollector theCollector) {
        return new GlobalTracker(new CancellationTracker(this), theCollector);
    }
}
