/*
 * Common base for open-addressing hash tables laid out in one memory accessor with a fixed
 * power-of-two capacity. A slot's address is the table base plus slot × slot length, probing is
 * linear and wraps through the capacity mask, and compactTable() moves runs of used slots down
 * into preceding runs of free slots in place. Subclasses store the slot count, test whether a slot
 * is used and create the table, all through the accessor set by setMemoryAccessor(), which must
 * therefore be set before any of those run. Capacity never changes after construction.
 */
package com.selrobex.memory.structure.impl.hashtable.openaddressing;

import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.structure.openaddressing.OpenAddressingTable;
import com.selrobex.memory.util.Utilities;
import com.google.common.base.Preconditions;

public abstract class BaseOpenAddressingTable<M extends MemoryAccessor> implements OpenAddressingTable<M> {

    /* table address */
    protected int mTableAddress;

    /* slot length */
    protected final int mSlotBytesLength;

    protected final int mInitialCapacity;

    /**
     * Capacity minus one; for example, capacity 16 gives mask 15, so nextProbe(15) wraps to slot
     * 0.
     */
    protected final int mInitialCapacityMask;

    /**
     * With load factor 1.0 this equals the capacity, but it is never below 2.
     */
    protected final int mExpansionThreshold;

    protected M mMemoryAccessor;

    /**
     * Reused across compactions: the source context tracks a pending run of used slots, and the
     * target context tracks the run of free slots they will be copied into.
     */
    private final CompactionContext mSourceContext;

    private final CompactionContext mTargetContext;

    protected BaseOpenAddressingTable(final int theSlotBytesLength,
                                      final int theInitialCapacity) {
        // The mask arithmetic only works for power-of-two capacities, so any other value is
        // rejected here.
        Preconditions.checkArgument(Utilities.isPositivePowerOfTwo(theInitialCapacity));

        mInitialCapacity    = theInitialCapacity;
        mSlotBytesLength    = theSlotBytesLength;
        mSourceContext      = new CompactionContext();
        mTargetContext      = new CompactionContext();
        mInitialCapacityMask= mInitialCapacity - 1;
        mExpansionThreshold = maxSizeForCapacity(mInitialCapacity, 1.0F);
    }

    @Override
    public final int baseTableAddress() {
        return mTableAddress;
    }

    @Override
    public final void switchToAddress(final int theAddress) {
        mTableAddress = theAddress;
    }

    @Override
    public final long switchToNew() {
        createTable(mInitialCapacity);
        return baseTableAddress();
    }

    @Override
    public final void setMemoryAccessor(final M theMemoryAccessor) {
        mMemoryAccessor = theMemoryAccessor;
    }

    @Override
    public int getTableCapacity() {
        return mInitialCapacity;
    }

    @Override
    public int getExpansionThreshold() {
        return mExpansionThreshold;
    }

    @Override
    public void compactTable() {
        final long aSlotsCount = getSlotsCount();
        // An empty table has nothing to move.
        if (aSlotsCount == 0) {
            return;
        }

        final long aCapacity = getTableCapacity();
        // A table with every slot used has no gaps to close.
        if (aCapacity == aSlotsCount) {
            return;
        }

        mSourceContext.reset();
        mTargetContext.reset();

        for (int aSlotNumber = 0; aSlotNumber < aCapacity; aSlotNumber++) {
            final boolean aIsAssigned                     = isSlotUsed(aSlotNumber);
            final CompactionContext aCompactionContext    = aIsAssigned ? mSourceContext : mTargetContext;
            // A used slot joins the source run only after a free gap has been seen; used slots
            // before the first gap already sit in place. Free slots always extend the target run.
            boolean aNeedToUpdateContext                  = !aIsAssigned || mTargetContext.mSlotsCount > 0;
            // A free slot that follows a pending used run ends that run, so the run is flushed
            // into the free run before this slot is counted.
            boolean aNeedToCopy                           = !aIsAssigned && mTargetContext.mSlotsCount > 0 && mSourceContext.mSlotsCount > 0;
            final boolean aIsLastSlot                     = isLastSlot(aSlotNumber);

            // The last slot always forces a flush so that no pending run is left when the loop
            // ends.
            aNeedToCopy = aNeedToCopy || aIsLastSlot;

            if (aIsLastSlot) {
                // The last slot is added to its run before the flush so that a trailing used run
                // includes it; clearing the flag keeps it from being counted twice.
                updateContext(aSlotNumber, aCompactionContext);
                aNeedToUpdateContext = false;
            }

            if (aNeedToCopy) {
                copySlots();
            }

            if (aNeedToUpdateContext) {
                updateContext(aSlotNumber, aCompactionContext);
            }
        }
    }

    protected final void checkTableInitiated() {
        // This is only checked when assertions are enabled.
        assert mTableAddress != -1L : "HashTable hasn't been yet initiated";
    }

    protected final int slotBase(final int theBaseAddress,
                                 final int theSlot) {
        // For example, with a slot length of 16 and a base of 0, slot 3 starts at byte 48.
        return theBaseAddress + mSlotBytesLength * theSlot;
    }

    protected abstract void setSlotCount(int theNewSize);

    protected abstract void createTable(int theTableCapacity);

    protected abstract boolean isSlotUsed(int theSlot);

    protected int nextProbe(int theSlot) {
        return Utilities.maskIntPowerOfTwoAsInt(theSlot + 1, mask());
    }

    protected int mask() {
        return mInitialCapacityMask;
    }

    protected static int maxSizeForCapacity(final int capacity,
                                            final float loadFactor) {
        // Example: capacity 1 with load factor 1.0 gives ceil(1.0) = 1, which is raised to 2.
        return Math.max(2, (int) Math.ceil(capacity * loadFactor));
    }

    private void updateContext(final int slotNumber,
                               final CompactionContext theCompactionContext) {
        // The first slot added fixes the run's start address and slot number; later slots only
        // lengthen the run.
        if (theCompactionContext.mChunkAddress == -1) {
            theCompactionContext.mChunkAddress  = slotBase(mTableAddress, slotNumber);
            theCompactionContext.mSlotNumber    = slotNumber;
        }

        theCompactionContext.mSlotsCount++;
    }

    private void copySlots() {
        final int aSlotsCount = mSourceContext.mSlotsCount;

        // With no pending used run there is nothing to move, so both runs are dropped and the next
        // gap starts a new free run.
        if (aSlotsCount == 0) {
            mTargetContext.reset();
            mSourceContext.reset();

            return;
        }

        mMemoryAccessor.copyMemory(mSourceContext.mChunkAddress,
                                   mTargetContext.mChunkAddress,
                                   aSlotsCount * mSlotBytesLength);

        // Example: 2 used slots starting at slot 5 and a free run of 3 starting at slot 2 copy 2 ×
        // slot length bytes to slot 2's address; the free run then starts at slot 4 with count |2
        // − 3| = 1.
        final int aNewTargetSlotNumber = mTargetContext.mSlotNumber + aSlotsCount;

        mTargetContext.mChunkAddress   = slotBase(mTableAddress, aNewTargetSlotNumber);
        mTargetContext.mSlotNumber     = aNewTargetSlotNumber;
        mTargetContext.mSlotsCount     = Math.abs(aSlotsCount - mTargetContext.mSlotsCount);

        mSourceContext.reset();
    }

    private boolean isLastSlot(final long slotNumber) {
        return slotNumber == getTableCapacity() - 1;
    }

    /**
     * Describes a run of consecutive slots: its length, first slot number and first slot address,
     * with -1 as the address of an empty run. A new instance has all fields at zero, which is why
     * compactTable() resets both contexts before use.
     */
    private static class CompactionContext {

        int mSlotsCount;

        int mSlotNumber;

        long mChunkAddress;

        void reset() {
            mSlotsCount     = 0;
            mSlotNumber     = 0;
            mChunkAddress   = -1L;
        }
    }
}
