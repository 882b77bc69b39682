/*
 * Replays the solutions of an equi-join key group. On the first pass it reads from the source
 * iteration and stores a copy of each solution it returns in a builder. reset() turns that builder
 * into a SolutionSequence and iterates the sequence instead. resetSource() discards the builder,
 * the sequence and any replay iteration, starts a fresh builder and points reading back at the
 * source; the constructor calls it once. mIteration is the single cursor used by hasNext() and
 * next(), and it is either the source or an iteration over the stored sequence.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ResetableEquiJoinIteration<I extends SolutionEquiJoinKeyIteration> implements BiResetableSolutionIteration {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResetableEquiJoinIteration.class);

    private I mSourceIteration;

    private SolutionSequence.Builder mListBuilder = null;
    private SolutionSequence mSolutionList = null;
    private Iteration<Solution, OperatorException> mIteration;
    private final SolutionSequence.BuilderFactory mBuilderFactory;

    ResetableEquiJoinIteration(SolutionSequence.BuilderFactory theBuilderFactory,
                               I theIteration) {
        mSourceIteration = theIteration;
        mBuilderFactory = theBuilderFactory;
        resetSource();
    }

    @Override
    public void close() throws OperatorException {
        // Each resource is closed even if an earlier close fails, and only the last exception
        // caught is rethrown.
        OperatorException ex = null;
        try {
            if (mListBuilder != null)
                mListBuilder.close();
        } catch (OperatorException e) {
            ex = e;
        }
        try {
            if (mSolutionList != null)
                mSolutionList.close();
        } catch (OperatorException e) {
            ex = e;
        }
        try {
            if (mIteration != null)
                mIteration.close();
        } catch (OperatorException e) {
            ex = e;
        }
        try {
            if (mSourceIteration != null)
                mSourceIteration.close();
        } catch (OperatorException e) {
            ex = e;
        }
        mSolutionList = null;
        mListBuilder = null;
        if (ex != null)
            throw ex;
    }

    public boolean hasNext() throws OperatorException {
        return mIteration.hasNext();
    }

    public Solution next() throws OperatorException {
        Solution aNext = mIteration.next();
        // Only solutions read from the source are recorded; during replay mIteration is the
        // sequence, so nothing is added twice. A copy is stored rather than the returned object.
        if (mIteration == mSourceIteration && aNext != null) {
            mListBuilder.add(aNext.copy());
        }
        return aNext;
    }

    public void reset() throws OperatorException {
        // The sequence is built only on the first reset after resetSource(), from the solutions
        // read up to then. Later resets reuse it and only start a new iteration over it, so every
        // reset replays the same recorded solutions.
        if (mSolutionList == null) {
            try {
                mSolutionList = mListBuilder.build();
            } finally {
                mListBuilder.close();
            }
            mListBuilder = null;
        }
        if (mIteration != null) {
            mIteration.close();
        }
        mIteration = mSolutionList.iteration();
    }

    @Override
    public SortType getSortType() {
        return mSourceIteration.getSortType();
    }

    public I getSource() {
        return mSourceIteration;
    }

    @Override
    public void resetSource() {
        try {
            if (mListBuilder != null)
                mListBuilder.close();
        } catch (Exception e) {
            LOGGER.debug("There was an error closing the current builder",e);
        }
        try {
            if (mSolutionList != null)
                mSolutionList.close();
        } catch (Exception e) {
            LOGGER.debug("There was an error closing the list of solutions",e);
        }
        try {
            // The source is left open here because it becomes the cursor again below.
            if (mIteration != mSourceIteration && mIteration != null) {
                mIteration.close();
            }
        } catch (Exception e) {
            LOGGER.debug("There was an error closing the iteration",e);
        }
        mListBuilder = mBuilderFactory.get();
        mSolutionList = null;
        mIteration = mSourceIteration;
    }
}
