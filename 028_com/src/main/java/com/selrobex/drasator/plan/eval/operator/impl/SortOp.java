/*
 * Reads all of its argument's solutions into a sorted builder on first demand, keeps the resulting
 * sorted sequence, and then serves solutions from an iterator over that sequence. computeNext and
 * computeSkipTo both call init whenever no iterator exists. init builds the sequence only while
 * none is held, and otherwise just opens a fresh iterator, so a second pass after exhaustion or
 * reset reuses the sorted data. When a plan node is attached, the number of input solutions is
 * reported to the cardinality notifier. The memory tracker created for the build is flushed on
 * close.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.timer.Timer;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.QueryMetrics;
import com.selrobex.drasator.plan.eval.operator.CardinalityFeedbackOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.operator.SortOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SortOp extends AbstractUnaryOperator implements SortOperator, CardinalityFeedbackOperator {

    private static final Logger LOGGER = LoggerFactory.getLogger(SortOp.class);
    /**
     * Supplies the sorted builder. Each builder receives the memory tracker after addCanceller has
     * wrapped it.
     */
    private final SolutionSequence.BuilderFactory<? extends SolutionSequence.SortedBuilder> mBuilderFactory;
    /**
     * Plan node that receives cardinality feedback. The four-argument constructor passes null
     * here, which turns all reporting off.
     */
    private final PlanNode mArgNode;

    /**
     * Created in init for the build and flushed in close.
     */
    private QueryMetrics.OperationTrackingCollector mSpillingTracker = null;
    /**
     * A null value means the operator is not initialised yet, or the last iterator has been
     * exhausted and closed.
     */
    private SkippingIterator<Solution> mResultIter = null;
    /**
     * Kept after the iterator is exhausted so that re-initialising does not sort again. It is
     * cleared only by close.
     */
    private SolutionSequence.SortedSolutionSequence mSequence;

    SortOp(final ExecutionContext theExecutionContext,
           final Operator theOp,
           final PlanNode theArgNode,
           final SortType theSortType,
           final SolutionSequence.BuilderFactory<? extends SolutionSequence.SortedBuilder> theBuilderFactory) {
        super(theExecutionContext, theOp, theSortType);
        mBuilderFactory = theBuilderFactory;
        mArgNode = theArgNode;
    }

    SortOp(final ExecutionContext theExecutionContext,
           final Operator theOp,
           final SortType theSortType,
           final SolutionSequence.BuilderFactory<? extends SolutionSequence.SortedBuilder> theBuilderFactory) {
        this(theExecutionContext, theOp, null, theSortType, theBuilderFactory);
    }

    @Override
    public void close() throws OperatorException {
        try {
            // Closes the parent operator state, the iterator and the sorted sequence in one call.
            AutoCloser.close(() -> super.close(), mResultIter, mSequence);
        }
        finally {
            // Runs in finally so that metrics are flushed and fields are cleared even if closing
            // throws. Clearing mSequence makes any later init rebuild from the argument.
            flushMetricCollector(mSpillingTracker);

            mResultIter = null;
            mSequence = null;
        }
    }

    @Override
    public Solution computeNext() throws OperatorException {
        // The iterator is also null after an earlier exhaustion, so this opens a new iterator over
        // the existing sequence.
        if (mResultIter == null) {
            init();
        }

        // Cancellation is checked once per returned solution, not only during the sort.
        checkCanceled();

        if (mResultIter.hasNext()) {
            return mResultIter.next();
        }
        else {
            // The sequence is kept while only the iterator is released.
            mResultIter.close();
            mResultIter = null;
            return endOfData();
        }
    }

    private void init() throws OperatorException {
        if (mSequence == null) {
            mSpillingTracker = getQueryMetrics().createMemoryTracker();

            long aCardinality;
            // try-with-resources closes the builder once the sequence is built. Only the built
            // sequence is kept after that.
            try (final SolutionSequence.SortedBuilder aBuilder = mBuilderFactory.get(addCanceller(mSpillingTracker))) {
                Timer sortTimer = null;
                // The timer is created only when debug logging is enabled, so timing costs nothing
                // otherwise.
                if (LOGGER.isDebugEnabled()) {
                    sortTimer = new Timer();
                    sortTimer.start();
                }

                aCardinality = addAll(aBuilder);
                mSequence = aBuilder.build();

                if (LOGGER.isDebugEnabled()) {
                    sortTimer.stop();
                    LOGGER.debug("{} solutions sorted in {} ms", mSequence.size(), sortTimer.getTotal());
                }
            }

            // Cardinality is reported only for operators built with a plan node.
            if (mArgNode != null) {
                mExecutionContext.getCardinalityNotifier().notify(aCardinality, mArgNode);
            }
        }

        // This runs both after a fresh build and on re-entry with an existing sequence.
        mResultIter = mSequence.iterator();
    }

    private long addAll(final SolutionSequence.Builder theBuilder) {
        // With a plan node and listeners present, the returned count comes from the
        // SolutionSequences helper. Otherwise it is the builder's size after every solution has
        // been added.
        if (mArgNode != null && mExecutionContext.getCardinalityNotifier().hasListeners()) {
            return SolutionSequences.addAll(theBuilder, mArg);
        }
        mArg.forEachRemaining(theBuilder::add);
        return theBuilder.size();
    }

    @Override
    protected Solution computeSkipTo(final Solution theSoln) throws OperatorException {
        if (mResultIter == null) {
            //we haven't been initialized yet, so initialize
            init();
        }

        // A null result means no sorted solution lies at or after the target.
        final Solution aSoln = mResultIter.skipTo(theSoln);

        if (aSoln != null) {
            return aSoln;
        }

        mResultIter.close();
        mResultIter = null;
        return endOfData();
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();

        if (mResultIter != null) {
            mResultIter.reset();
        }
    }

    @Override
    public AbstractUnaryOperator copyForArgument(final Operator theArg) {
        final SortOp aOp = new SortOp(mExecutionContext, theArg, mArgNode, mSortType, mBuilderFactory);
        // A built sequence is shared only when the copy has the same argument, because it holds
        // that argument's sorted output. With a new argument, the copy sorts again.
        if (theArg == mArg) {
            aOp.mSequence = mSequence;
        }
        return aOp;
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return "Sort[sort key=" + getSortKey() + "]";
    }

    @Override
    public int getSortKey() {
        return getSortType().getSingleSortKey();
    }
}
