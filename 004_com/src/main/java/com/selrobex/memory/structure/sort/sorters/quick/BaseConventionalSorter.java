/*
 * Sorts a table of 8-byte slots, each holding a block index int followed by a block offset int
 * that point into a memory block chain, by comparing the elements those pointers refer to.
 * readCurrent records where the pivot's element lives, and compare opens the element at an index
 * and the pivot as tape element inputs for the comparator. initSorter must run before sorting to
 * set that comparator. Swaps move the slots, not the data they point to.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.sorters.GenericSorterInitiator;

import java.util.function.Supplier;

abstract class BaseConventionalSorter<S> extends BasePower2SlotSorter<S> implements GenericSorterInitiator {

    /**
     * memory block chain entry index of the current pivot entry to be sorted against
     */
    private int mPivotBlockIndex;

    /**
     * block offset of the current pivot entry to be sorted against
     */
    private int mPivotBlockOffset;

    private Comparator mDefaultComparator;

    protected final TapeElementInputFactory mLeftTapeElementInputFactory;

    private final TapeElementInputFactory mRightTapeElementInputFactory;

    protected final Supplier<MemoryBlockChain> mDataMemoryBlockChainSupplier;

    public BaseConventionalSorter(final MemoryContext theMemoryContext, final Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier, final MemoryBlockChainFactory theMemoryBlockChainFactory) {
        // Slot size 8 with bit position 3 (2^3 = 8), so index 5 maps to address 40, with its block
        // index at 40 and its offset at 44.
        super(8, 3);

        mDataMemoryBlockChainSupplier = theDataMemoryBlockChainSupplier;

        mLeftTapeElementInputFactory = new DefaultTapeElementInputFactory(theMemoryContext, theMemoryBlockChainFactory);
        mRightTapeElementInputFactory = new DefaultTapeElementInputFactory(theMemoryContext, theMemoryBlockChainFactory);
    }

    @Override
    protected void readCurrent(final long theIndex) {
        // Copies the pivot slot's contents rather than its index, so the pivot stays fixed while
        // partition swaps move its slot.
        final long aAddress = addressOfIndex(theIndex);

        mPivotBlockIndex = blockIndexAtAddress(aAddress);
        mPivotBlockOffset = blockOffsetAtAddress(aAddress);
    }

    @Override
    public void initSorter(final SortOrder theDirection, final Comparator theComparator) {
        setDirection(theDirection);

        mDefaultComparator = theComparator;
        mLeftTapeElementInputFactory.reset();
        mRightTapeElementInputFactory.reset();
    }

    @Override
    protected int compare(final long theIndex) {
        // The chain comes from the supplier on every comparison, so each compare reads whatever
        // chain the supplier returns at that moment.
        final MemoryBlockChain aMemoryBlockChain = mDataMemoryBlockChainSupplier.get();
        final long aAddress = addressOfIndex(theIndex);
        final int aBlockIndex = blockIndexAtAddress(aAddress);
        final int aBlockOffset = blockOffsetAtAddress(aAddress);


        final TapeElementInput aLeftTapeElementInput = mLeftTapeElementInputFactory.createMemoryInput(aMemoryBlockChain, aBlockOffset, aBlockIndex);
        // The pivot is always the right operand: a negative result means the element at theIndex
        // sorts before the pivot, before BaseQuickSorter applies the direction.
        final TapeElementInput aRightTapeElementInput = mRightTapeElementInputFactory.createMemoryInput(aMemoryBlockChain, mPivotBlockOffset, mPivotBlockIndex);
        return mDefaultComparator.compare(aLeftTapeElementInput, aRightTapeElementInput);
    }

    @Override
    public final void dispose() {
        super.dispose();

        // Runs after the parent has cleared the direction and the source accessor; dispose is
        // final, so subclasses cannot add their own cleanup.
        mDefaultComparator = null;

        mLeftTapeElementInputFactory.dispose();
        mRightTapeElementInputFactory.dispose();

    }

    /**
     * Reads the second int of the slot, at byte 4, which holds the block offset.
     */
    protected int blockOffsetAtAddress(final long theAddress) {
        return mSourceAccessor.readInt(theAddress + 4);
    }

    protected int blockIndexAtAddress(final long theAddress) {
        return mSourceAccessor.readInt(theAddress);
    }
}
