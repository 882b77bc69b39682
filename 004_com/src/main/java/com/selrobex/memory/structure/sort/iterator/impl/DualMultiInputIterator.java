package com.selrobex.memory.structure.sort.iterator.impl;

import com.selrobex.memory.structure.sort.iterator.MultiInputIterator;

/**
 * Concrete iterator implementation which is a conjunction of two
 * {@link MultiInputIterator} implementations that works with tape elements and are not dependent on its own structure;
 *
 * @param <I> represents concrete implementation of {@link MultiInputIterator} as well object
 *            that is wrapped by concrete iterator for inputs provision.
 */
public final class DualMultiInputIterator<I extends MultiInputIterator>
        implements MultiInputIterator {

    /**
     * Left part of iterator;
     */
    private final I mLeftInputIterator;
    /**
     * Right part of iterator;
     */
    private final I mRightInputIterator;

    /**
     * Constructor creates {@link MultiInputIterator} from two other iterators,
     * which might be for different parts of data. Note, this implementation is limited
     * to work with same inputs, which share instance of {@link TapeElementInput} along.
     * @param theLeftProvider of data;
     * @param theRightProvider of data;
     */
    public DualMultiInputIterator(final I theLeftProvider, final I theRightProvider) {
        // Both parts are stored as given and not reset here.
        mLeftInputIterator = theLeftProvider;
        mRightInputIterator = theRightProvider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int availableInputsCount() {
        // The count is the sum of both parts. The id mapping in next gives the left part only id
        // 0.
        return mLeftInputIterator.availableInputsCount() + mRightInputIterator.availableInputsCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next(final int theInputId) {
        if(theInputId == 0) {
            // Id 0 advances the left part at its id 0. Every other id advances the right part at
            // the id minus one.
            return mLeftInputIterator.next(theInputId);
        }
        return mRightInputIterator.next(theInputId - 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // Both parts are always reset, left first.
        mLeftInputIterator.reset();
        mRightInputIterator.reset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        mLeftInputIterator.dispose();
        mRightInputIterator.dispose();
    }
}
