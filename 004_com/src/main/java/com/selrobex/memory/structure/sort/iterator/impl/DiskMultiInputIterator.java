package com.selrobex.memory.structure.sort.iterator.impl;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.sort.iterator.ConventionalMultiInputIterator;

/**
 * {@link ConventionalMultiInputIterator} realization for disk data source.
 *
 * @param <T> represents {@link TapeElementInput} supported by implementation of iterator;
 * @param <F> represents {@link TapeElementInputFactory} supported by implementation of iterator;
 */
public class DiskMultiInputIterator<T extends TapeElementInput, F extends TapeElementInputFactory<T>> implements ConventionalMultiInputIterator<T, F> {

    /**
     * Current iterating input;
     */
    private T mTapeElementInput;
    /**
     * Factory of inputs;
     */
    private final F mTapeElementInputFactory;
    /**
     * Disk input data;
     */
    private final FileReader mDiskInput;

    /**
     * Constructor creates iterator with certain input data and instance of {@link TapeElementInputFactory}
     * @param theDiskInput to iterate over it;
     * @param theTapeElementInputFactory to get input from it;
     */
    public DiskMultiInputIterator(final FileReader theDiskInput, final F theTapeElementInputFactory) {
        mDiskInput = theDiskInput;
        mTapeElementInputFactory = theTapeElementInputFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next(int theInputId) {
        // The current input is finished first so the reader moves past the element just read. The
        // held input is then dropped so the next access creates one at the new position.
        finish();
        reset();
        // At least 8 bytes must remain for another element to be reported.
        return mDiskInput.checkAvailable(8);
    }

    /**
     * {@inheritDoc}
     * Note, this implementation does not use parameter {@code theInputId} as its convenient if concrete iterator has only one input.
     */
    @Override
    public T createInput(final int theInputId, final F theATapeElementInputFactory) {
        // An existing input is reset and returned, so the supplied factory is only used when no
        // input is held.
        if (checkCurrentInput()) {
            return mTapeElementInput;
        }
        mTapeElementInput = theATapeElementInputFactory.createSpillingInput(mDiskInput);
        return mTapeElementInput;
    }

    /**
     * {@inheritDoc}
     * Note, this implementation does not use parameter {@code theInputId} as its convenient if concrete iterator has only one input.
     */
    @Override
    public T getInput(final int theInputId) {
        if (checkCurrentInput()) {
            return mTapeElementInput;
        }
        return createInput(theInputId, mTapeElementInputFactory);
    }

    /**
     * {@inheritDoc}
     * Note, this implementation does not use parameter {@code theInputId} as its convenient if concrete iterator has only one input.
     * As it has one private core input field, its obviously not the best solution to do this in iterator implementation,
     * as consumer of this iterator may not be know about such logic or see {@link DiskMultiInputIterator} as disk input.
     */
    @Override
    public T takeInput(final int theInputId) {
        // Only an input created since the last next or reset can be taken. It is returned without
        // a reset.
        if (mTapeElementInput != null) {
            return mTapeElementInput;
        }
        throw new IllegalStateException("No input for take");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        mTapeElementInput = null;
        mTapeElementInputFactory.reset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // Unlike reset, the factory is disposed rather than reset.
        mTapeElementInput = null;
        mTapeElementInputFactory.dispose();
    }

    /**
     * Method assures current input is finished to be reread on next iterating;
     */
    private void finish() {
        if (mTapeElementInput != null) {
            // Without finishing, the reader could still point into the middle of the current
            // element.
            mTapeElementInput.finish();
        }
    }

    /**
     * Method resets current input, if present, for reread;
     * @return true if current input exists;
     */
    private boolean checkCurrentInput() {
        if (mTapeElementInput != null) {
            mTapeElementInput.reset();
            return true;
        }
        return false;
    }
}
