/*
 * Finds aggregation segments in in-memory hash table partitions and reads their records.
 * nextSegment0 first continues scanning the open-addressing slots of the current partition block.
 * When those run out, it asks the PartitionsIterator for the next block holding slots and points
 * the shared table at it. Each occupied slot yields one segment: its head element address, hash
 * code, partition hash code and record count. The slot is then marked and the table's slot count
 * decremented. hasNext0 splits mElementAddress into a block index and offset and lets the subclass
 * build the element.
 */
package com.selrobex.memory.structure.impl.aggregator.iterator.memory;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.aggregator.iterator.BaseAggregatorSegmentedTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.impl.HashTableUtil;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;
import com.selrobex.memory.structure.openaddressing.OpenAddressingIterator;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

public abstract class BaseAggregatorMemoryTapeIterator extends BaseAggregatorSegmentedTapeIterator {

    /**
     * True while mElementAddress points at a segment's head element; subclasses clear it after the
     * first element.
     */
    protected boolean mIsHeader;
    protected boolean isKeyUnique;
    protected long mElementAddress;
    protected final MemoryContext mMemoryContext;
    protected final PartitionsArea mPartitionsArea;
    protected MemoryBlock mPartitionMemoryBlock;
    private final PartitionsIterator mPartitionsIterator;
    protected OpenAddressingIterator mOpenAddressingIterator;
    protected final HashTableTapeElementInputFactory mTapeElementInputFactory;
    /**
     * Supplies the data memory block chain that element addresses point into; it is read on each
     * use.
     */
    protected final Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder;
    protected final ConventionalOpenAddressingTable<MemoryBlock> mOpenAddressingTable;

    public BaseAggregatorMemoryTapeIterator(final ConventionalOpenAddressingTable<MemoryBlock> theOpenAddressingTable,
                                            final PartitionsArea theAddressPartitions,
                                            final MemoryBlockAddressArea theOverFlowPartitionsArea,
                                            final Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder,
                                            final ConventionalHashTableContext theHashTableContext,
                                            final MemoryContext theMemoryContext) {
        mMemoryContext = theMemoryContext;
        mPartitionsArea = theAddressPartitions;
        mOpenAddressingTable = theOpenAddressingTable;
        this.theDataMemoryBlockChainHolder = theDataMemoryBlockChainHolder;
        mTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(theMemoryContext);
        mPartitionsIterator = new PartitionsIteratorImpl(theAddressPartitions, theOverFlowPartitionsArea, theOpenAddressingTable, theHashTableContext);
    }

    @Override
    public boolean hasNext0() {
        if (mElementAddress == -1) {
            return false;
        }
        // The low bits of the address give the offset inside a data block and the high bits give
        // the block index; with 65536-byte blocks, address 131077 gives block 2, offset 5.
        final int theDataBlockOffset = Utilities.maskLongPowerOfTwoAsInt(mElementAddress, mMemoryContext.getBlockSizeMask());
        final int theDataBlockIndex = Utilities.divideLongPowerOfTwoAsInt(mElementAddress, mMemoryContext.getBlockSizeBitPosition());

        mTapeElementInput = createElement(theDataBlockOffset, theDataBlockIndex, mIsHeader);
        return true;
    }

    protected abstract HashTableTapeElementInput createElement(final int theDataBlockOffset, final int theDataBlockIndex, final boolean theIsHeader);

    @Override
    public boolean nextSegment0() {
        return checkOpenAddressingIterator() || checkPartition();
    }

    @Override
    public HashTableTapeElementInput next0() {
        return mTapeElementInput;
    }

    @Override
    public void reset0() {
        // Drops any partition or slot scan in progress, and the partitions iterator restarts from
        // partition 0; the hash codes fall back to Utilities.DUMMY_INDEX.
        mTapeElementInput = null;
        mPartitionsIterator.reset();
        mPartitionMemoryBlock = null;
        mOpenAddressingIterator = null;
        mRecordsCount = 0;
        mHashCode = Utilities.DUMMY_INDEX;
        mPartitionHashCode = Utilities.DUMMY_INDEX;
    }

    @Override
    public void close0() throws IOException {
        // Closing only drops the scan state; the partitions iterator and the factory are released
        // by dispose0.
        reset0();
    }

    @Override
    public void dispose0() {
        super.dispose0();
        mPartitionsIterator.dispose();
        // The scan pointed the shared table at partition blocks, so its accessor is detached here.
        mOpenAddressingTable.setMemoryAccessor(null);
        mTapeElementInputFactory.dispose();
    }

    private boolean checkPartition() {
        if (!mPartitionsIterator.hasNext()) {
            // With all partitions walked, the scan state is cleared before reporting the end.
            reset0();
            return false;
        }
        mPartitionMemoryBlock = mPartitionsIterator.partitionMemoryBlock();
        mOpenAddressingTable.setMemoryAccessor(mPartitionMemoryBlock);
        mOpenAddressingIterator = mOpenAddressingTable.iterator();
        return checkOpenAddressingIterator();
    }

    protected boolean checkOpenAddressingIterator() {
        // Before a partition has been chosen there is nothing to scan.
        if (mPartitionMemoryBlock == null || mOpenAddressingIterator == null) {
            return false;
        }
        while (mOpenAddressingIterator.hasNext()) {
            final long aSegmentCellAddress = mOpenAddressingIterator.slotAddress();
            final long aSegmentAddress = mPartitionMemoryBlock.getLong(aSegmentCellAddress);

            // Only a non-negative slot value is taken as a segment head address; other slots are
            // skipped.
            if (aSegmentAddress >= 0) {
                mIsHeader = true;
                mElementAddress = aSegmentAddress;
                // Without unique keys, the count is read from the segment's header element through
                // the separate counting factory set to header mode; with unique keys, each segment
                // holds one record.
                if (!isKeyUnique) {
                    mTapeElementInputFactory.setUniquenessMode(false);
                    mTapeElementInputFactory.setElementHeader(true);
                    mRecordsCount = mTapeElementInputFactory.createMemoryInput(mMemoryContext,
                            theDataMemoryBlockChainHolder.get(),
                            aSegmentAddress
                    ).getSegmentElementsCount();
                }
                else {
                    mRecordsCount =1;
                }
                // The slot holds the head address at offset 0, the hash code at offset 8 and the
                // partition hash code at offset 12.
                mHashCode = mPartitionMemoryBlock.getInt(aSegmentCellAddress + 8);
                mPartitionHashCode = mPartitionMemoryBlock.getInt(aSegmentCellAddress + 12);

                // Lowering the slot count matters to PartitionsIteratorImpl, which keeps returning
                // a block while its slot count is non-zero.
                HashTableUtil.markPartitionSlot(mPartitionMemoryBlock, aSegmentCellAddress, aSegmentAddress);
                mOpenAddressingTable.decrementSlotCount();
                return true;
            }
        }
        return false;
    }

}
