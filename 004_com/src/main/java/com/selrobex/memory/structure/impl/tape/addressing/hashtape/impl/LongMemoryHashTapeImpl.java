package com.selrobex.memory.structure.impl.tape.addressing.hashtape.impl;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.LongHashTableContext;
import com.selrobex.memory.structure.impl.hashtable.context.impl.LongHashTableContextImpl;
import com.selrobex.memory.structure.impl.hashtable.openaddressing.LongOpenAddressingTableImpl;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.LongMemoryHashTape;
import com.selrobex.memory.structure.openaddressing.LongOpenAddressingTable;

/**
 * <p>
 * Implementation of {@link LongMemoryHashTape}.
 * </p>
 *
 */
public final class LongMemoryHashTapeImpl extends BaseMemoryHashTape<LongOpenAddressingTable<MemoryBlock>, LongHashTableContext> implements LongMemoryHashTape {

    /**
     * Key most recently passed to initContext; calculatePartitionId and restoreHashTableContext
     * both read it, so they reflect only that last call.
     */
    private long mLongValue;

    /**
     * Three separate tables let a resize read the source and write the destination without
     * rebinding the accessor this table holds for the current partition.
     */
    private final LongOpenAddressingTable<MemoryBlock> mOpenAddressingTable;
    private final LongOpenAddressingTable<MemoryBlock> mDstOpenAddressingTable;
    private final LongOpenAddressingTable<MemoryBlock> mSrcOpenAddressingTable;

    public LongMemoryHashTapeImpl(final PartitionsArea thePartitionsArea, final MemoryContext theMemoryContext,
                                  final int theDefaultPartitionCount, final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                  final MemoryBlockChainFactory theMemoryBlockChainFactory) {
        super(thePartitionsArea, theMemoryContext, theDefaultPartitionCount, theMemoryTypeUsageStrategy, theMemoryBlockChainFactory);
        mOpenAddressingTable = new LongOpenAddressingTableImpl(theMemoryContext.getBlockSize());
        mDstOpenAddressingTable = new LongOpenAddressingTableImpl(theMemoryContext.getBlockSize());
        mSrcOpenAddressingTable = new LongOpenAddressingTableImpl(theMemoryContext.getBlockSize());
    }

    @Override
    protected LongHashTableContext createHashTableContext() {
        return new LongHashTableContextImpl();
    }

    @Override
    public int calculatePartitionId() {
        return calculatePartitionId(mLongValue, mPartitionsArea.getPartitionsCount());
    }

    @Override
    public LongOpenAddressingTable<MemoryBlock> getOpenAddressingTable() {
        return mOpenAddressingTable;
    }

    @Override
    protected LongOpenAddressingTable<MemoryBlock> getDstOpenAddressingTable() {
        return mDstOpenAddressingTable;
    }

    @Override
    protected LongOpenAddressingTable<MemoryBlock> getSourceOpenAddressingTable() {
        return mSrcOpenAddressingTable;
    }

    /**
     * Resize slot to the destination areas.
     * @param theSlotAddress slot address
     * @param theOldPartitionCount old partition count
     * @param theOldOverFlowBlocksCount old overflow blocks count
     * @param theNewPartitionCount new partition count
     * @param theSourcePartition source partition to which the slot belongs
     * @return TRUE if pushed successfully, otherwise FALSE
     */
    @Override
    protected boolean resizeSlot(final int theSlotAddress, final int theOldPartitionCount, final int theOldOverFlowBlocksCount,
                                 final int theNewPartitionCount, final MemoryBlock theSourcePartition) {
        final long aLongValue = theSourcePartition.getLong(theSlotAddress);

        // The partition is computed against the new count and offset by the old count. With 4 old
        // partitions and a key mapping to 2, the real index is 6.
        final int aDstPartitionId = HashTableUtil.calculateLongPartition(aLongValue, theNewPartitionCount);
        final int aRealPartitionIdx = theOldPartitionCount + aDstPartitionId;

        // A null result leaves the key unwritten and makes the method return false.
        final MemoryBlock aDstPartition = checkPartitionSlotAvailable(mDstOpenAddressingTable, mPartitionsArea.getPartition(aRealPartitionIdx), aRealPartitionIdx, theOldOverFlowBlocksCount);

        if (aDstPartition != null) {
            // The destination table's putIfAbsent receives the key read from the source slot.
            mDstOpenAddressingTable.putIfAbsent(aLongValue);
            return true;
        }
        return false;
    }

    @Override
    public long getLongValue() {
        return mLongValue;
    }

    @Override
    public void initContext(final long theLongValue) {
        // Order matters: the key must be stored before the partition id is derived, and the
        // accessor bound before the context is restored.
        mLongValue = theLongValue;
        mPartitionId = calculatePartitionId(theLongValue, mPartitionsArea.getPartitionsCount());
        mCurrentPartition = getPartition(mPartitionId);
        
        mOpenAddressingTable.setMemoryAccessor(mCurrentPartition);

        restoreHashTableContext();
    }

    @Override
    public void restoreHashTableContext() {
        // The context receives the current key before the base restore runs.
        mHashTableContext.setLongValue(mLongValue);
        super.restoreHashTableContext();
    }

    /**
     * Return TRUE if resizing might be using addressing instead of
     * data moving.
     * @param theAcquiredPartitionCount acquired portion of partitions done with addressing
     * @param theNewPartitionCount new partition count
     * @return true when resize can be performed as addressing mode, or false
     * when can't be performed and data moving should be done.
     */
    @Override
    protected boolean isAddressingBasedResizePossible(final int theAcquiredPartitionCount, final int theNewPartitionCount) {
        // acquired pointers by addressing can be enough
        return theAcquiredPartitionCount >= theNewPartitionCount;
    }

    /**
     * Resize using the existing data space.
     * @param theOldPartitionCount old partition count
     * @param theOldOverFlowBlocksCount old overflow blocks count
     * @param theNewPartitionCount new partition count
     * @param theAcquiredPartitionCount portion of acquired partitions by addressing
     * @return always FALSE
     */
    @Override
    protected boolean resizeUsingDataSpace(final int theOldPartitionCount, final int theOldOverFlowBlocksCount,
                                           final int theNewPartitionCount, final int theAcquiredPartitionCount) {
        // release the partitions acquired by addressing
        releaseLastBlocks(mPartitionsArea, theAcquiredPartitionCount);
        // Partitions acquired for addressing are handed back, and the result is always false.
        return false;
    }

    @Override
    public void calculateDefaultPartitionCount(final int theEstimatedKeysCount) {
        super.calculateDefaultPartitionCount(theEstimatedKeysCount, 8);
    }

    /**
     * The same hash is used in resizeSlot, so lookups and resized placement agree on a key's
     * partition.
     */
    private int calculatePartitionId(final long theLongValue, final int thePartitionCount) {
        return HashTableUtil.calculateLongPartition(theLongValue, thePartitionCount);
    }

}
