/*
 * Turns a skippable stream of base entries into a stream with one element per group. After each
 * entry it emits, it skips the base iterator to the incremented entry, so the rest of that group
 * is jumped over rather than read. The last base entry read sits in mLastQuad and is shared by
 * computeNext and computeSkipTo. mLastSkip records whether that entry came from a skip, and
 * computeSkipTo reuses the entry only when the flag is false. Reset clears both fields and resets
 * the base iterator.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;

import java.util.Comparator;
import java.util.function.Function;

final class StreamingGroupingIndexIterator<T extends IndexCount, I> extends AbstractSkippingIterator<T> {

    private final SkippingIterator<I> mBaseIterator;

    private final Comparator<I> mQuadAsElementComparator;

    /**
     * Applied to the last entry read to get the target the next computeNext skips to; this is how
     * the remaining entries of the same group get passed over.
     */
    private final Function<I, I> mIncrement;

    private I mLastQuad;

    private boolean mLastSkip = false;

    private final Function<T, I> mGetMinQuad;

    private final Function<I, T> mGetElement;

    StreamingGroupingIndexIterator(final Comparator<T> theComparator,
                                   final SkippingIterator<I> theBaseIterator,
                                   final Comparator<I> theQuadAsElementComparator,
                                   final Function<T, I> theMinQuadFromElement,
                                   final Function<I, I> theIncrement,
                                   final Function<I, T> theGetElement) {
        super(theComparator);

        mBaseIterator = theBaseIterator;
        mQuadAsElementComparator = theQuadAsElementComparator;
        mGetMinQuad = theMinQuadFromElement;
        mGetElement = theGetElement;
        mIncrement = theIncrement;
    }

    @Override
    protected T computeNext() {
        // An entry read here comes from a plain advance, so a following computeSkipTo may reuse
        // it.
        mLastSkip = false;

        // the first time we'll get to the beginning
        if (mLastQuad == null) {
            mLastQuad = mBaseIterator.hasNext() ? mBaseIterator.next() : null;
        }
        else {
            // Jump straight past the last entry through the increment instead of reading each base
            // entry, which yields one element per group.
            final I aNewTarget = mIncrement.apply(mLastQuad);
            mLastQuad = mBaseIterator.skipTo(aNewTarget);
        }

        // A null entry, from an empty base or a skip that found nothing, ends iteration.
        return mLastQuad == null ? endOfData() : mGetElement.apply(mLastQuad);
    }

    @Override
    protected T computeSkipTo(final T theTarget) {
        // The element target is turned into the lowest base entry it could match, so the
        // comparison below happens in base-entry terms.
        final I aQuadTarget = mGetMinQuad.apply(theTarget);

        // If our previous read already found what we're looking for, then we just return it
        if (mLastQuad != null && !mLastSkip && mQuadAsElementComparator.compare(mLastQuad, aQuadTarget) >= 0) {

            return mGetElement.apply(mLastQuad);
        }

        mLastQuad = mBaseIterator.skipTo(aQuadTarget);
        // Marks the entry as a skip result so the next skipTo cannot short-circuit on it;
        // computeNext clears the flag again.
        mLastSkip = true;

        if (mLastQuad == null) {
            return endOfData();
        }

        return mGetElement.apply(mLastQuad);
    }

    @Override
    protected void performReset() {
        mLastQuad = null;
        mLastSkip = false;
        mBaseIterator.reset();
    }

    @Override
    public void close() {
        // The finally block makes the superclass close run even when closing the base iterator
        // throws.
        try {
            mBaseIterator.close();
        }
        finally {
          super.close();
        }
    }
}
