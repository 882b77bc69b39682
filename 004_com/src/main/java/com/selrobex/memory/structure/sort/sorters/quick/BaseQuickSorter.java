/*
 * Sorts a range of fixed-size slots in place, using Hoare-partition quicksort with the middle
 * element as pivot. When recursion reaches the depth limit, it falls back to shell sort over the
 * whole range. Subclasses supply slot addressing, the accessor and a raw compare against the pivot
 * recorded by readCurrent, and results are negated for descending order. gotoSource must bind a
 * source before sort. A non-null OperationTracker switches to variants that report SORTING
 * progress.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.common.base.Disposables;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.SourceAccessor;
import com.selrobex.memory.util.Utilities;

public abstract class BaseQuickSorter<S> extends BaseSorter {

    private static final int SHELL_SORT_INDEX = 3;

    /**
     * Counts levels of quickSort0 recursion; reaching it makes quicksort give up and return false.
     */
    private static final int MAX_STACK_DEPTH = 2048; // 2 ^ 11;

    protected final int mSlotSize;

    protected OperationTracker mOperationTracker;

    protected final SourceAccessor<S> mSourceAccessor;

    protected BaseQuickSorter(final int theSlotSize) {
        mSlotSize = theSlotSize;
        // mSlotSize is assigned first because createAccessor runs before subclass constructors
        // finish and may read slotSize().
        mSourceAccessor = createAccessor();

        Disposables.markCreated(this);
    }

    /**
     * Binds this sorter to the given memory source and an optional operation tracker.
     * @param theMemorySource
     * @param theOperationTracker 
     */
    public BaseQuickSorter gotoSource(final S theMemorySource, final OperationTracker theOperationTracker) {
        // A null tracker selects the untracked sort path in sort0.
        mOperationTracker = theOperationTracker;
        mSourceAccessor.setAccessor(theMemorySource);

        return this;
    }

    public BaseQuickSorter gotoSource(final S theMemorySource) {
    	return gotoSource(theMemorySource, null);
    }

    @Override
    public void dispose() {
        Disposables.markReleased(this);

        setDirection(null);
        mSourceAccessor.setAccessor(null);
    }

    @Override
    protected boolean isLessThanCurrent(final long theIndex) {
        return compare0(theIndex) < 0;
    }

    @Override
    protected boolean isGreaterThanCurrent(final long theIndex) {
        return compare0(theIndex) > 0;
    }

    @Override
    protected void swap(final long theIndex1, final long theIndex2) {
        mSourceAccessor.swap(addressOfIndex(theIndex1), addressOfIndex(theIndex2));
    }

    private int compare0(final long theIndex) {
        // Under ASC the raw result passes through unchanged; under DESC it is negated, which
        // reverses the less-than and greater-than tests.
        final int aCmpResult = compare(theIndex);
        return processDirection(aCmpResult);
    }

    @Override
    protected void sort0(final long lo, final long hi) {
        // falls back to shell sort when the quicksort recursion depth limit is reached
        if (mOperationTracker == null) {
            // A false result means the depth limit was hit partway, so shell sort reorders the
            // entire lo..hi range, already partly partitioned.
            if (!quickSort0(lo, hi, 0)) {
                shellSort(lo, hi);
            }
        } else {
            if (!quickSortAndTrack0(lo, hi, 0)) {
                shellSortAndTrack(lo, hi);
            }
        }
    }

    private void shellSort(final long lo, final long hi) {
        long h = 1;
        // Builds the gap sequence 1, 4, 13, 40…; for hi - lo = 20 the loop stops at 13, giving
        // passes with gaps 13, 4, then 1.
        while (h * 3 <= hi - lo) {
            h = h * 3 + 1;
        }
        while (h > 0) {
            for (long i = lo + h; i <= hi; i++) {
                for (long j = i; j >= lo + h; j -= h) {
                    // Element j becomes the reference, and it moves down by h while the element h
                    // below it is greater under the sort direction.
                    readCurrent(j);
                    if (!isGreaterThanCurrent(j - h)) {
                        break;
                    }
                    swap(j, j - h);
                }
            }
            h /= 3;
        }
    }

    private void shellSortAndTrack(final long lo, final long hi) {
        long h = 1;
        while (h * 3 <= hi - lo) {
            h = h * 3 + 1;
        }
        while (h > 0) {
            for (long i = lo + h; i <= hi; i++) {
                for (long j = i; j >= lo + h; j -= h) {
                    readCurrent(j);
                    if (!isGreaterThanCurrent(j - h)) {
                        break;
                    }
                    swap(j, j - h);
                }
                // Reports once per outer step, not per swap.
                mOperationTracker.onNext(OperationType.SORTING);
            }
            h /= 3;
        }
    }

    private boolean quickSort0(long lo, long hi, int depth) {
        // The depth check comes first, so even an empty range at the limit returns false.
        if (depth >= MAX_STACK_DEPTH) {
            return false;
        }

        if (lo >= hi) {
            return true;
        }

        final long p = sortPartition(lo, hi);

        // && stops at the first range that hits the limit, skipping the right half.
        return quickSort0(lo, p, depth + 1) && quickSort0(p + 1, hi, depth + 1);
    }

    private boolean quickSortAndTrack0(long lo, long hi, int depth) {
        if (depth >= MAX_STACK_DEPTH) {
            // Reports once at each leaf or at the depth limit.
            mOperationTracker.onNext(OperationType.SORTING);

            return false;
        }

        if(lo >= hi) {
            mOperationTracker.onNext(OperationType.SORTING);

            return true;
        }

        final long p = sortPartition(lo, hi);

        return quickSortAndTrack0(lo, p, depth + 1) && quickSortAndTrack0(p + 1, hi, depth + 1);
    }

    private long sortPartition(long lo, long hi) {
        // The pivot is the middle index by shift, so lo 0 and hi 9 choose index 4. readCurrent
        // must capture the pivot's value, since swaps below can move its slot.
        readCurrent(Utilities.divideLongPowerOfTwoAsLong(lo + hi, 1));

        long i = lo - 1, j = hi + 1;

        while(true) {
            while(isLessThanCurrent(++i));
            while(isGreaterThanCurrent(--j));
            if (i >= j) {
                // j is the last index of the left part, and the caller recurses on lo..j and
                // j+1..hi. Both scans stop at the pivot value, so neither leaves the range.
                return j;
            }
            swap(i, j);
        }
    }

    protected final int slotSize() {
        return mSlotSize;
    }

    /**
     * Returns the raw sign of the element at theIndex against the current pivot, before direction
     * is applied.
     */
    protected abstract int compare(final long theIndex);

    protected abstract SourceAccessor<S> createAccessor();

    protected abstract long addressOfIndex(final long theIndex);

}
