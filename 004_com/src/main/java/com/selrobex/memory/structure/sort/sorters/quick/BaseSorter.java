package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.common.base.Disposable;
import com.selrobex.memory.structure.sort.SortOrder;

public abstract class BaseSorter implements Disposable {

    protected SortOrder mDirection;

    protected int processDirection(final int theCmpResult) {
        // Anything other than ASC, including the null left by dispose, reverses the result;
        // Integer.MIN_VALUE stays negative when negated.
        return mDirection == SortOrder.ASC ? theCmpResult : -theCmpResult;
    }

    protected void setDirection(final SortOrder theDirection) {
        mDirection = theDirection;
    }

    /**
     * theStartIndex + theLength becomes an exclusive upper bound, passed on as an inclusive index;
     * a length of 0 gives an index below the start, so nothing is sorted.
     */
    public final void sort(final long theStartIndex, final long theLength) {
        sort0(theStartIndex, theStartIndex + theLength - 1);
    }

    protected abstract void readCurrent(final long theIndex);

    protected abstract boolean isLessThanCurrent(final long theIndex);

    protected abstract boolean isGreaterThanCurrent(final long theIndex);

    protected abstract void swap(final long theIndex1, final long theIndex2);

    protected abstract void sort0(final long from, final long to);
}
