/*
 * Collapses a sorted stream of counted inputs into one output per group, where a group is a run of
 * inputs that the partial comparator finds not greater than the group's first input. Each output
 * carries the group's summed count. mLastInput holds the input that ended the previous group, so
 * the next computeNext begins from it. computeSkipTo moves the base iterator up to the smallest
 * input for the target before grouping again.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;

import java.util.Comparator;
import java.util.function.BiFunction;
import java.util.function.Function;

class StreamingCountingIndexIterator<T extends IndexCount, I extends IndexCount> extends AbstractSkippingIterator<T> {
    private final SkippingIterator<I> mBaseIterator;
    private I mLastInput;
    private long mCount = 0L;
    private final Comparator<I> mPartialInputComparator;
    private final Function<T, I> mGetMinInput;
    private final BiFunction<I, Long, T> mAssignCount;

    StreamingCountingIndexIterator(Comparator<T> theComparator, SkippingIterator<I> theBaseIterator, Comparator<I> thePartialInputComparator, Function<T, I> theMinQuadFromElement, BiFunction<I, Long, T> theAssignCount) {
        super(theComparator);
        mBaseIterator = theBaseIterator;
        mPartialInputComparator = thePartialInputComparator;
        mGetMinInput = theMinQuadFromElement;
        mAssignCount = theAssignCount;
    }

    @Override
    protected T computeNext() {
        I aStart = mLastInput;
        // The input that ended the previous group opens this one, and its count is included.
        mCount = mLastInput != null ? mLastInput.getCount() : 0L;

        while (true) {
            if (!mBaseIterator.hasNext()) {
                mLastInput = null;
                break;
            }

            mLastInput = mBaseIterator.next();
            aStart = aStart == null ? mLastInput : aStart;

            // The first input that sorts after the group start ends the group; it stays in
            // mLastInput for the next call and is not counted here.
            if (aStart != mLastInput && mPartialInputComparator.compare(mLastInput, aStart) > 0) {
                break;
            }

            mCount += mLastInput.getCount();
        }

        // For example, keys a, a, b with counts 2, 3, 4 give (a,5) and then (b,4). Only a positive
        // total produces an output; otherwise iteration ends.
        return mCount > 0L ? mAssignCount.apply(aStart, mCount) : endOfData();
    }

    @Override
    protected T computeSkipTo(T theTarget) {
        I aQuadTarget = mGetMinInput.apply(theTarget);

        // The base is skipped only when the held input is below the target; otherwise the held
        // input already qualifies and is reused.
        if (mLastInput == null || mPartialInputComparator.compare(mLastInput, aQuadTarget) < 0) {
            mLastInput = mBaseIterator.skipTo(aQuadTarget);

            // A base with nothing left ends this iterator too.
            if (mLastInput == null) {
                return endOfData();
            }
        }

        return computeNext();
    }

    protected void performReset() {
        // All state is cleared and the base is rewound, so iteration starts over from the first
        // input.
        mCount = 0L;
        mLastInput = null;
        mBaseIterator.reset();
    }

    @Override
    public void close() {
        super.close();
        // Closing this iterator also closes the base iterator.
        mBaseIterator.close();
    }
}
