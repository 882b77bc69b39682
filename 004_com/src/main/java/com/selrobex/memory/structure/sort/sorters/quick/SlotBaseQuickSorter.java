package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.common.base.Disposables;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.SourceAccessor;

/**
 * Base for quicksorters over fixed-size slots in a source of type S. Subclasses map an index to a
 * byte address and compare it against the pivot cached by readCurrent.
 */
public abstract class SlotBaseQuickSorter<S> extends BaseQuickSorter {

    /**
     * The size of a slot in bytes.
     */
    protected final int mSlotSize;

    /**
     * Holds the sort direction (Ascending, Descending)
     */
    protected final SortOrder mDirection;

    /**
     * Holds the source for the sorter.
     */
    protected final SourceAccessor<S> mSourceAccessor;

    /**
     * Constructor.
     *
     * @param theSlotSize the size of a slot.
     * @param theSortOrder the sort order (asc, desc)
     */
    protected SlotBaseQuickSorter(final int theSlotSize, final SortOrder theSortOrder) {
        mSlotSize = theSlotSize;
        mDirection = theSortOrder;
        // createAccessor is called from this constructor before subclass fields are assigned, so
        // implementations must not depend on subclass state.
        mSourceAccessor = createAccessor();
        Disposables.markCreated(this);
    }

    /**
     * Creates the accessor for this sorter
     *
     * @return the accessor
     */
    protected abstract SourceAccessor<S> createAccessor();

    /**
     * Returns the size of a slot in bytes
     *
     * @return the slot size
     */
    protected final int slotSize() {
        return mSlotSize;
    }

    /**
     * Modifies the result of the compare operator to include the sort direction.
     *
     * @param theCmpResult the results of comparing x and y in a specific sort order.
     * @return the result of the comparison specifying the given sort direction
     */
    protected int processDirection(final int theCmpResult) {
        // Any order other than ASC is treated as descending, by negating the raw result.
        return mDirection == SortOrder.ASC ? theCmpResult : -theCmpResult;
    }

    /**
     * Returns the byte address of the given address in the source.
     *
     * @param theIndex the index position in the address space
     * @return the byte position of the given index
     */
    protected abstract long addressOfIndex(long theIndex);

    /**
     * Sets the accessor to use.
     *
     * @param theMemorySource the source.
     * @param theTracker the operation tracking object to check for cancelled sorts.
     */
    public void gotoSource(final S theMemorySource, final OperationTracker theTracker) {
        // The tracker may be null; the one-argument overload passes null.
        mOperationTracker = theTracker;
        mSourceAccessor.setAccessor(theMemorySource);
    }

    /**
     * Sets the accessor to use.
     *
     * @param theMemorySource the source.
     */
    public void gotoSource(final S theMemorySource) {
        gotoSource(theMemorySource, null);
    }

    /**
     * Compares the value at the next index with the pivot value and determines if the value to
     * compare is less than the current pivot
     *
     * @param theIndex the index to compare to the current pivot
     * @return true if the value at the comparison index is less than the current pivot.
     */
    @Override
    protected boolean isLessThanCurrent(final long theIndex) {
        // Uses the direction-adjusted result, so the partitioning logic is the same for ascending
        // and descending sorts.
        return compare0(theIndex) < 0;
    }

    /**
     * Compares the value at the next index with the pivot value and determines if the value to
     * compare is greater than the current pivot
     *
     * @param theIndex the index to compare to the current pivot
     * @return true if the value at the comparison index is greater than the current pivot.
     */
    @Override
    protected boolean isGreaterThanCurrent(final long theIndex) {
        return compare0(theIndex) > 0;
    }

    private int compare0(final long theIndex) {
        return processDirection(compare(theIndex));
    }

    /**
     * Compares the value at the given index with the current pivot value, ignoring the sort direction.
     *
     * @param theIndex the index to compare to the current pivot value.
     *
     * @return 0 if x == y, < 0 if x < y, > 0 if x > y
     */
    protected abstract int compare(final long theIndex);

    /**
     * Swaps the values in the source at the given index.
     *
     * @param theIndex1 the first index to swap
     * @param theIndex2 the second index to swap
     */
    @Override
    protected void swap(final long theIndex1, final long theIndex2) {
        // The accessor swaps by byte address, so indices are converted first.
        mSourceAccessor.swap(addressOfIndex(theIndex1), addressOfIndex(theIndex2));
    }

    @Override
    public void dispose() {
        super.dispose();
        // Drops the source reference after the parent disposes; reads through the accessor after
        // this find no source.
        mSourceAccessor.setAccessor(null);
    }
}
