package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This wraps an equi-join iteration and allows it to be reset().
 * Primarily this is a wrapper around the source iteration but when reset() is
 * called this is replaced with one that iterates over a previous list of results. It is used to cache
 * solutions and then provide access to them again.
 */
class ResetableEquiJoinIteration<I extends SolutionEquiJoinKeyIteration>  implements BiResetableSolutionIteration {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResetableEquiJoinIteration.class);
    
    /**
     * The source iteration. This may be reset.
     */
    private I mSourceIteration;

    /**
     * The builder, non-null when we're building a new list of solutions. Note that the lifecycle
     * of this is mixed with mSolutionList to know what to close.
     */
    private SolutionSequence.Builder mListBuilder = null;

    /**
     * The finished list. The lifecycle of this is tied to mListBuilder and this is non-null
     * whenever that is null.
     */
    private SolutionSequence mSolutionList = null;

    /**
     * The solutions to operate on
     */
    private Iteration<Solution, OperatorException> mIteration;

    private final SolutionSequence.BuilderFactory mBuilderFactory;

    /**
     * resetSource creates the first builder and points mIteration at the source, so rows are
     * cached from the start.
     */
    ResetableEquiJoinIteration(SolutionSequence.BuilderFactory theBuilderFactory, I theIteration) {
        mSourceIteration = theIteration;
        mBuilderFactory = theBuilderFactory;

        resetSource();
    }

    @Override
    public void close() throws OperatorException {
        // Every resource gets a close attempt. If several fail, only the last exception is
        // rethrown.
        OperatorException ex = null;

        try {
            if(mListBuilder != null) {
                mListBuilder.close();
            }
        }
        catch(OperatorException e) {
            ex = e;
        }

        try {
            if(mSolutionList != null) {
                mSolutionList.close();
            }
        }
        catch(OperatorException e) {
            ex = e;
        }

        try {
            if(mIteration != null) {
                mIteration.close();
            }
        }
        catch(OperatorException e) {
            ex = e;
        }

        try {
            if(mSourceIteration != null) {
                mSourceIteration.close();
            }
        }
        catch(OperatorException e) {
            ex = e;
        }

        mSolutionList = null;
        mListBuilder = null;
        // note, we don't null out the iteration so we still support hasNext once we're closed
        if(ex != null) {
            throw ex;
        }
    }

    @Override
    public boolean hasNext() throws OperatorException {
        return mIteration.hasNext();
    }

    @Override
    public Solution next() throws OperatorException {
        Solution aNext = mIteration.next();

        // if we're processing the source iteration for the first time
        // and we actually get a result, then add it to the list to save
        // it for later.
        if(mIteration == mSourceIteration && aNext != null) {
            mListBuilder.add(aNext.copy());
        }

        return aNext;
    }

    @Override
    public void reset() throws OperatorException {
        // if we haven't done all the pre-comp or we haven't finished building
        // our list for some reason, then build the list now
        if(mSolutionList == null) {
            try {
                mSolutionList = mListBuilder.build();
            }
            finally {
                // The builder is closed whether or not build succeeds.
                mListBuilder.close();
            }
            mListBuilder = null;
        }

        // and set up so that we can iterate over the list
        if (mIteration != null && mIteration != mSourceIteration) {
            mIteration.close();
        }

        // Every reset after the first replays the same built list from its beginning.
        mIteration = mSolutionList.iteration();
    }

    @Override
    public SortType getSortType() {
        return mSourceIteration.getSortType();
    }

    /**
     * Accessor for the wrapped source iteration
     *
     * @return the iteration
     */
    public I getSource() {
        return mSourceIteration;
    }

    @Override
    public void resetSource() {
        try {
            if(mListBuilder != null) {
                mListBuilder.close();
            }
        }
        catch(Exception e) {
            LOGGER.debug("There was an error closing the current builder", e);
        }

        try {
            if(mSolutionList != null) {
                mSolutionList.close();
            }
        }
        catch(Exception e) {
            LOGGER.debug("There was an error closing the list of solutions", e);
        }

        try {
            // The source is left open because it becomes the current iteration again.
            if(mIteration != mSourceIteration && mIteration != null) {
                mIteration.close();
            }
        }
        catch(Exception e) {
            LOGGER.debug("There was an error closing the iteration", e);
        }

        mListBuilder = mBuilderFactory.get();
        mSolutionList = null;
        mIteration = mSourceIteration;
    }
}
