/*
 * Shared base for pairing two long providers: iteration, reset, dispose and the input count are
 * delegated to a DualMultiInputIterator over the same pair, while getProvider lets subclasses pick
 * the provider whose current values should be read.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.MultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.DualMultiInputIterator;

abstract class BaseDualMultiInputIterator<I extends LongMultiInputIterator> implements MultiInputIterator {

    protected final I mLeftProvider;
    protected final I mRightProvider;
    private final MultiInputIterator mDualMultiInputIterator;

    public BaseDualMultiInputIterator(final I theLeftProvider, final I theRightProvider) {
        mLeftProvider = theLeftProvider;
        mRightProvider = theRightProvider;
        mDualMultiInputIterator = new DualMultiInputIterator<>(theLeftProvider, theRightProvider);
    }

    @Override
    public boolean next(final int theInputId) {
        return mDualMultiInputIterator.next(theInputId);
    }

    /**
     * Id 0 picks the left provider and any other id picks the right one; the id is not adjusted
     * here, so each subclass decides what id to pass to the chosen provider.
     */
    protected I getProvider(final int theInputId) {
        return theInputId == 0 ? mLeftProvider : mRightProvider;
    }

    @Override
    public void reset() {
        mDualMultiInputIterator.reset();
    }

    @Override
    public void dispose() {
        mDualMultiInputIterator.dispose();
    }

    @Override
    public int availableInputsCount() {
        return mDualMultiInputIterator.availableInputsCount();
    }
}
