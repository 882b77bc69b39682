package com.selrobex.memory.structure.sort.iterator.impl;

import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.sort.iterator.ConventionalMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.MultiInputIterator;

/**
 * Implementation of {@link ConventionalMultiInputIterator} which is represents
 * conjunction of two iterators that will be seen as one.
 */
public class DualConventionalMultiInputIterator<I extends ConventionalMultiInputIterator<T, F>,
        T extends TapeElementInput, F extends TapeElementInputFactory<T>>
        implements ConventionalMultiInputIterator<T, F> {

    /**
     * Left part of iterator;
     */
    protected final I mLeftInputIterator;
    /**
     * Right part of iterator;
     */
    protected final I mRightInputIterator;

    /**
     * Separated multi iteration behaviour for concatenating of two
     * iterators;
     */
    private final MultiInputIterator mMultiInputIterator;

    /**
     * Constructor creates {@link ConventionalMultiInputIterator} from two other iterators,
     * which might be for different parts of data. Note, this implementation is limited
     * to work with same inputs, which share instance of {@link TapeElementInput} along.
     * @param theLeftProvider of data;
     * @param theRightProvider of data;
     */
    public DualConventionalMultiInputIterator(final I theLeftProvider, final I theRightProvider) {
        // Both parts must already be built. Reset, next and dispose reach them only through the
        // wrapped dual iterator.
        mLeftInputIterator = theLeftProvider;
        mRightInputIterator = theRightProvider;
        mMultiInputIterator = new DualMultiInputIterator<>(theLeftProvider, theRightProvider);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T createInput(final int theInputId, final F theATapeElementInputFactory) {
        // Id 0 goes to the left part as its id 0. Every other id goes to the right part shifted
        // down by one, so id 3 becomes right id 2.
        if (theInputId == 0) {
            return mLeftInputIterator.createInput(theInputId, theATapeElementInputFactory);
        }
        return mRightInputIterator.createInput(theInputId - 1, theATapeElementInputFactory);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T getInput(final int theInputId) {
        // This uses the same id mapping as createInput. takeInput is not overridden, so it falls
        // back to this method.
        if (theInputId == 0) {
            return mLeftInputIterator.getInput(theInputId);
        }
        return mRightInputIterator.getInput(theInputId - 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int availableInputsCount() {
        return mMultiInputIterator.availableInputsCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next(int theInputId) {
        // The id mapping matches createInput and getInput, so advancing an id and reading its
        // input reach the same part.
        return mMultiInputIterator.next(theInputId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        mMultiInputIterator.reset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        mMultiInputIterator.dispose();
    }
}
