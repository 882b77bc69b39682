package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a {@link SolutionEquiJoinKeyIterator} and caches the solutions read from it during the first
 * pass, so that after a reset the iteration is replayed from the cache instead of the source.
 */
final class ResetableEquiJoinIterator<I extends SolutionEquiJoinKeyIterator> implements BiResetableSolutionIterator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResetableEquiJoinIterator.class);

	/**
	 * The iterator over all results
	 */
	private I mSource;

	/**
	 * Accumulates the results of the first epoch - null once the
	 * first epoch has been finished.
	 */
    private SolutionSequence.Builder mListBuilder = null;

    /**
	 * The list of accumulated results - only non null once the
	 * first epoch has been finished.
	 */
    private SolutionSequence mSolutionList = null;
	/**
	 * The real delegate iterator - this will be either
	 * an iterator over mSolutionList or mSource depending on completion of the
	 * first epoch. Never null.
	 */
	private CloseableIterator<Solution> mIterator = SolutionIterator.empty();

	private final SolutionSequence.BuilderFactory mBuilderFactory;

	ResetableEquiJoinIterator(final SolutionSequence.BuilderFactory theBuilderFactory, final I theIterator) {
		mSource = theIterator;
		mBuilderFactory = theBuilderFactory;
        resetSource();
        Disposables.markCreated(this);
	}

	@Override
	public void close() throws OperatorException {
        Disposables.markReleased(this);
        // mIterator may be the same object as mSource.
        AutoCloser.close(mListBuilder, mSolutionList, mIterator, mSource);
        mSolutionList = null;
        mListBuilder = null;
	}

	@Override
	public boolean hasNext() throws OperatorException {
		return mIterator.hasNext();
	}

	@Override
	public Solution next() throws OperatorException {
        Solution aNext = mIterator.next();
		// Only the first pass reads from mSource, so only then is the solution recorded. The copy
		// keeps it from changing when the source reuses the object.
		if (mIterator == mSource && aNext != null) {
			mListBuilder.add(aNext.copy());
		}
		return aNext;
	}

	@Override
	public void reset() throws OperatorException {
		// The first reset freezes the builder into the list; later resets replay that same list.
		if (mSolutionList == null) {
			try {
                mSolutionList = mListBuilder.build();
			} finally {
			    // The builder is closed even when build() throws.
			    mListBuilder.close();
			}
            mListBuilder = null;
		}
		mIterator.close();
		mIterator = mSolutionList.iterator();
	}

    @Override
	public SortType getSortType() {
		return mSource.getSortType();
	}

	public I getSource() {
		return mSource;
	}

    @Override
    public void resetSource() {
        // Closes the cache and any iterator over it, but never mSource itself, then restarts
        // recording from the source.
        AutoCloser.close(mListBuilder, mSolutionList, mIterator != mSource ? mIterator : null);
        mListBuilder = mBuilderFactory.get();
        mSolutionList = null;
        mIterator = mSource;
    }
}
