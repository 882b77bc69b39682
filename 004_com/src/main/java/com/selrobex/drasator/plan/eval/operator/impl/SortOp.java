/*
 * Sorts the solutions of its single argument operator by one variable, lazily. The first
 * computeNext or computeSkipTo drains the argument into a sorted builder from the injected
 * factory, builds the sorted sequence and iterates over it. The built sequence is kept until
 * close. A reset therefore rewinds the current iterator, and the call after exhaustion iterates
 * the stored sequence again without re-reading the argument. When an argument plan node is given,
 * the number of solutions read is reported to the execution context's cardinality notifier.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.timer.Timer;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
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

/**
 * SortOp is physical operator for sorting solution sequences by a variable. Sorted
 * results are stored in a solution sequence produced by a {@link SolutionSequence.BuilderFactory}.
 */
final class SortOp extends AbstractUnaryOperator implements SortOperator, CardinalityFeedbackOperator {

    private static final Logger LOGGER = LoggerFactory.getLogger(SortOp.class);

    /**
     * Asked for one builder per sort, with this operator as the hook.
     */
    private final SolutionSequence.BuilderFactory<? extends SolutionSequence.SortedBuilder> mBuilderFactory;

    /**
     * Plan node whose cardinality is reported after sorting; null when built with the shorter
     * constructor, which disables reporting.
     */
    private final PlanNode mArgNode;
    /**
     * Result iterator for the solutions in the {@link SolutionSequence.SortedSolutionSequence} which holds the sorted solutions
     */
    private SkippingIterator<Solution> mResultIter = null;

    /**
     * SolutionSequence which holds the sorted solutions
     */
    private SolutionSequence.SortedSolutionSequence mSequence;


    SortOp(ExecutionContext theExecutionContext, Operator theOp, PlanNode theArgNode, SortType theSortType, SolutionSequence.BuilderFactory<? extends SolutionSequence.SortedBuilder> theBuilderFactory) {
        super(theExecutionContext, theOp, theSortType);

        mBuilderFactory = theBuilderFactory;
        mArgNode = theArgNode;
    }

    SortOp(ExecutionContext theExecutionContext, Operator theOp, SortType theSortType, SolutionSequence.BuilderFactory<? extends SolutionSequence.SortedBuilder> theBuilderFactory) {
        this(theExecutionContext, theOp, null, theSortType, theBuilderFactory);
    }

    /**
     * Closes the parent first. The finally blocks release the iterator and the sequence even if
     * that fails. mSequence is set to null even when closing it throws, so a later init re-sorts
     * from the argument.
     */
    @Override
    public void close() throws OperatorException {
        try {
            super.close();
        }
        finally {
            try {
                if (mResultIter != null) {
                    mResultIter.close();
                }

                if (mSequence != null) {
                    mSequence.close();
                }
            }
            finally {
                mSequence = null;
            }
        }
    }

    @Override
    public Solution computeNext() throws OperatorException {
        // A null iterator means either nothing has been sorted yet or the previous pass ended;
        // init covers both.
        if (mResultIter == null) {
            init();
        }

        checkCanceled();

        // On exhaustion the iterator is closed and cleared, so the next call builds a fresh
        // iterator over the stored sequence.
        if (mResultIter.hasNext()) {
            return mResultIter.next();
        } else {
            mResultIter.close();
            mResultIter = null;

            return endOfData();
        }
    }

    private void init() throws OperatorException {
        if (mSequence == null) {
            long aCardinality = 0;
            // Try-with-resources closes the builder after build, and also when adding solutions
            // throws.
            try (SolutionSequence.SortedBuilder aBuilder = mBuilderFactory.get(this)) {

                Timer sortTimer = null;

                // The timer is created only under debug logging, and the debug check below guards
                // every use of it.
                if (LOGGER.isDebugEnabled()) {
                    sortTimer = new Timer();
                    sortTimer.start();
                }

                //buffer all solutions in the solution sequence builder
                aCardinality = addAll(aBuilder);


                //build the solutions sequence which holds the sorted solutions
                mSequence = aBuilder.build();
                if (LOGGER.isDebugEnabled()) {
                    sortTimer.stop();

                    LOGGER.debug("{} solutions sorted in {} ms", mSequence.size(), sortTimer.getTotal());
                }
            }

            // Reported only after the builder is closed, and only when an argument node was given.
            if (mArgNode != null) {
                mExecutionContext.getCardinalityNotifier().notify(aCardinality, mArgNode);
            }

        }

        //iterator over the sorted solutions
        mResultIter = mSequence.iterator();
    }

    private long addAll(SolutionSequence.Builder theBuilder) {
        // Counts through SolutionSequences.addAll only when a node exists and listeners are
        // registered. Otherwise the argument is drained directly and the builder's size is
        // returned.
        if (mArgNode != null && mExecutionContext.getCardinalityNotifier().hasListeners()) {
            return SolutionSequences.addAll(theBuilder, mArg);
        }

        mArg.forEachRemaining(theBuilder::add);
        return theBuilder.size();
    }

    @Override
    protected Solution computeSkipTo(Solution theSoln) throws OperatorException {
        if (mResultIter == null) {
            init();
        }

        // A null from skipTo is treated as exhaustion: the iterator is closed and cleared just as
        // in computeNext.
        final Solution aSoln = mResultIter.skipTo(theSoln);

        if (aSoln != null) {
            return aSoln;
        }

        mResultIter.close();
        mResultIter = null;

        return endOfData();
    }

    /**
     * @see com.selrobex.drasator.plan.eval.operator.Operator#reset()
     */
    @Override
    protected void performReset() throws OperatorException {
        // Only an existing iterator is rewound; if it is null, the next call re-initialises from
        // the stored sequence anyway.
        super.performReset();
        if (mResultIter != null) {
            mResultIter.reset();
        }
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return "Sort[sort key=" + getSortKey() + "]";
    }

    /**
     * The key comes from the single sort key of the operator's sort type.
     */
    @Override
    public int getSortKey() {
        return getSortType().getSingleSortKey();
    }

}
