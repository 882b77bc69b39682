/*
 * Sorts 16-byte hash table entries, each holding a long segment address at byte 0, an int hash
 * code at byte 8 and an int partition hash code at byte 12. The order is partition hash code
 * first. Entries with the same segment address count as equal. After that comes hash code, and
 * only on a hash tie are the elements themselves compared, through two tape element inputs read
 * from the supplied data chain and the Comparator given to initSorter. readCurrent caches the
 * pivot's three fields, and gotoSource keeps a one-block chain set to the current source.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.common.base.Disposables;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.sorters.GenericSorterInitiator;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.MemoryBlockAccessor;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.SourceAccessor;

import java.util.function.Supplier;

public final class HashTableSorter extends BasePower2SlotSorter<MemoryBlock> implements GenericSorterInitiator {
    /**
     * Pivot fields are filled by readCurrent and compared against each slot in compare.
     */
    private int mPivotHashCode;
    /**
     * Set by initSorter and consulted only when partition hash and hash code both tie for distinct
     * segments.
     */
    private com.selrobex.memory.structure.Comparator mComparator;
    private int mPivotPartitionHashCode;
    private long mPivotSegmentAddress;
    private final MemoryContext mMemoryContext;
    private final MemoryBlockChain mSingleBlockChain;
    private final HashTableTapeElementInputFactory mTapeElementInputFactory;
    /**
     * Supplies the data chain that holds the elements the segment addresses point into, fetched
     * again for each element comparison.
     */
    private final Supplier<MemoryBlockChain> mMemoryBlockChainObjectSupplier;
    private final HashTableTapeElementInputFactory mPivotTapeElementInputFactory;

    public HashTableSorter(boolean theUniquesMode,
                           Supplier<MemoryBlockChain> theMemoryBlockChainObjectSupplier,
                           MemoryContext theMemoryContext,
                           MemoryBlockChainFactory theMemoryBlockChainFactory) {
        // 16-byte slots, with 4 as the matching power-of-two bit position.
        super(16, 4);
        mTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);
        mPivotTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);
        // Both factories are configured alike: each reads an element header and each gets the same
        // uniqueness mode.
        initFactories(theUniquesMode);
        mMemoryContext = theMemoryContext;
        mMemoryBlockChainObjectSupplier = theMemoryBlockChainObjectSupplier;
        mSingleBlockChain = theMemoryBlockChainFactory.createMemoryBlockChain();
    }

    @Override
    public BaseQuickSorter gotoSource(MemoryBlock theMemorySource,
                                                  OperationTracker theOperationTracker) {
        super.gotoSource(theMemorySource, theOperationTracker);

        // The first call adds the block, and later calls overwrite index 0, so the chain stays at
        // one block.
        if (mSingleBlockChain.size() == 0) {
            mSingleBlockChain.add(theMemorySource);
        } else {
            mSingleBlockChain.setMemoryBlock(0, theMemorySource);
        }
        return this;
    }

    @Override
    protected int compare(long theIndex) {
        long aAddress = addressOfIndex(theIndex);
        long aSegmentAddress = readSegmentAddress(aAddress);
        int aHashCode = readHashCode(aAddress);
        int aPartitionHashCode = readPartitionHashCode(aAddress);
        // The slot's values are passed as the left side and the pivot's as the right, so a
        // negative result means the slot sorts before the pivot.
        return compare(aPartitionHashCode, aSegmentAddress, aHashCode, mPivotPartitionHashCode,
                mPivotSegmentAddress, mPivotHashCode);
    }

    @Override
    protected SourceAccessor<MemoryBlock> createAccessor() {
        return new MemoryBlockAccessor(slotSize());
    }

    @Override
    protected void readCurrent(long theIndex) {
        long aAddress = addressOfIndex(theIndex);
        mPivotSegmentAddress = readSegmentAddress(aAddress);
        mPivotHashCode = readHashCode(aAddress);
        mPivotPartitionHashCode = readPartitionHashCode(aAddress);
    }

    @Override
    public void initSorter(SortOrder theDirection, com.selrobex.memory.structure.Comparator theComparator) {
        mComparator = theComparator;
        // The direction is always set to ascending, and theDirection is not used.
        setDirection(SortOrder.ASC);
    }

    @Override
    public final void dispose() {
        // Marks the sorter released, then disposes both input factories.
        Disposables.markReleased(this);
        mTapeElementInputFactory.dispose();
        mPivotTapeElementInputFactory.dispose();
    }

    private long readSegmentAddress(long theAddress) {
        return mSourceAccessor.readLong(theAddress);
    }

    private int readHashCode(long theAddress) {
        // For example, a slot at address 32 has its segment address at 32, hash code at 40 and
        // partition hash code at 44.
        return mSourceAccessor.readInt(theAddress + 8L);
    }

    private int readPartitionHashCode(long theAddress) {
        return mSourceAccessor.readInt(theAddress + 12L);
    }

    private void initFactories(boolean theUniquesMode) {
        mTapeElementInputFactory.setElementHeader(true);
        mPivotTapeElementInputFactory.setElementHeader(true);
        mTapeElementInputFactory.setUniquenessMode(theUniquesMode);
        mPivotTapeElementInputFactory.setUniquenessMode(theUniquesMode);
    }

    /**
     * The left input is built from the element factory and the right from the pivot factory, over
     * the same data chain; they differ in segment address.
     */
    private int compareElements(long theLeftSegmentAddress, long theRightSegmentAddress) {
        TapeElementInput aLeftTapeElementInput = mTapeElementInputFactory.createMemoryInput
                (mMemoryContext, mMemoryBlockChainObjectSupplier.get(), theLeftSegmentAddress);
        TapeElementInput aRightTapeElementInput = mPivotTapeElementInputFactory.createMemoryInput
                (mMemoryContext, mMemoryBlockChainObjectSupplier.get(), theRightSegmentAddress);
        return mComparator.compare(aLeftTapeElementInput, aRightTapeElementInput);
    }

    /**
     * Example: pivot (partition 5, segment 100, hash 7) and slot (5, 200, 3) tie on partition,
     * have different segments, and Integer.compare(3, 7) gives -1, so the slot sorts first and no
     * element is read.
     */
    private int compare(int theLeftPartitionHashCode,
                        long theLeftSegmentAddress,
                        int theLeftHashCode,
                        int theRightPartitionHashCode,
                        long theRightSegmentAddress,
                        int theRightHashCode) {
        int aCmpResult = Integer.compare(theLeftPartitionHashCode, theRightPartitionHashCode);

        if (aCmpResult != 0) {
            return aCmpResult;
        }

        // The same segment address is the same element, so it is equal without comparing hashes or
        // reading element data.
        if (theLeftSegmentAddress == theRightSegmentAddress) {
            return 0;
        }

        aCmpResult = Integer.compare(theLeftHashCode, theRightHashCode);

        if (aCmpResult != 0) {
            return aCmpResult;
        }

        // Equal partition and hash codes on distinct segments leave only the full element
        // comparison to decide.
        return compareElements(theLeftSegmentAddress, theRightSegmentAddress);
    }
}
