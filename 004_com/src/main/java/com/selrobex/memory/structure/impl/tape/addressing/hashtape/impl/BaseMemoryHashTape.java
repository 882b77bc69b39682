/*
 * Stores hash-table data as partitions, each an open-addressing table laid over one memory block,
 * and grows them when a partition fills. When a partition passes its expansion threshold,
 * checkPartitionSlotAvailable moves the full block into the overflow area and installs a fresh
 * block in its place. The overflow blocks are linked through header ints at offsets 32 and 36.
 * resize() either starts the first partition or acquires more blocks and rehashes every slot of
 * the old partitions and their overflow lists through subclass hooks, then recomputes mPartitionId
 * and mCurrentPartition. Subclasses supply partition selection, the source and destination tables,
 * the hash context and the per-slot rehash.
 */
package com.selrobex.memory.structure.impl.tape.addressing.hashtape.impl;

import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.HashTableContext;
import com.selrobex.memory.structure.impl.tape.BaseDataMemoryTape;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.MemoryHashTape;
import com.selrobex.memory.structure.openaddressing.OpenAddressingIterator;
import com.selrobex.memory.structure.openaddressing.OpenAddressingTable;
import com.selrobex.memory.util.Utilities;

/**
 * <h2>Overview</h2>
 * <p>The table uses {@link com.selrobex.memory.structure.openaddressing.OpenAddressingTable}
 * as partition, with full partitions moved into an overflow area.
 * </p>
 */
@SuppressWarnings("WeakerAccess")
abstract class BaseMemoryHashTape<M extends OpenAddressingTable<MemoryBlock>, H extends HashTableContext>
        extends BaseDataMemoryTape<PartitionsArea> implements MemoryHashTape<M, H> {


    /**
     * Multiplier applied to the partition count on resize: 2.0 doubles it, so 4 partitions become
     * 8 (see calculateNewPartitionCount).
     */
    private final static float RESIZE_LOAD_FACTOR = 2.0f;

    /**
     * Index of the partition in use, set by calculatePartitionId in resize and doResizeAndCheck
     * and copied into the hash context by restoreHashTableContext.
     */
    protected int mPartitionId;

    protected final H mHashTableContext;

    /**
     * Number of partitions createTape builds; replaced by calculateDefaultPartitionCount.
     */
    protected int mDefaultPartitionCount;
    /**
     * Block that writes go to; it can be swapped for a fresh block when the full one is moved into
     * the overflow area.
     */
    protected MemoryBlock mCurrentPartition;

    protected final MemoryContext mMemoryContext;
    protected final PartitionsArea mPartitionsArea;
    /**
     * Holds full partition blocks that were replaced; taken once from the partitions area in the
     * constructor.
     */
    protected final MemoryBlockAddressArea mOverFlowPartitionsArea;
    protected final MemoryTypeUsageStrategy mMemoryTypeUsageStrategy;

    protected BaseMemoryHashTape(PartitionsArea theTapeArea,
                                 MemoryContext theMemoryContext,
                                 int theDefaultPartitionCount,
                                 MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                 MemoryBlockChainFactory theMemoryBlockChainFactory) {
        super(theTapeArea, theMemoryContext, theMemoryTypeUsageStrategy, theMemoryBlockChainFactory);
        mMemoryContext = theMemoryContext;
        mPartitionsArea = theTapeArea;
        // createHashTableContext is called inside this constructor, before any subclass field
        // initializer has run, so implementations must not rely on their own fields.
        mHashTableContext = createHashTableContext();
        mDefaultPartitionCount = theDefaultPartitionCount;

        mMemoryTypeUsageStrategy = theMemoryTypeUsageStrategy;
        mOverFlowPartitionsArea = theTapeArea.getOverFlowPartitionsArea();
    }

    protected abstract H createHashTableContext();

    protected void calculateDefaultPartitionCount(int theEstimatedKeysCount, int theOpenAddressingSlotSize) {

        // The default count is read only by createTape, so it may be changed only while the chain
        // manager holds no chains.
        if(mPartitionsArea.getMemoryBlockChainManager().chainSize() > 0) {
            throw new IllegalStateException("Can't re-calculate partition count while having active collection, dispose them firstly");
        }

        mDefaultPartitionCount = HashTableUtil.calculatePartitionCount(mMemoryContext,
                                                         mMemoryTypeUsageStrategy,
                                                         theEstimatedKeysCount,
                                                         theOpenAddressingSlotSize);
    }

    @Override
    public void dispose() {
        // Disposal is keyed by the current area id; the DUMMY_INDEX marker is never passed on.
        if (mPartitionsArea.getId() != Utilities.DUMMY_INDEX) {
            mPartitionsArea.dispose(mPartitionsArea.getId());
        }
    }

    @Override
    public void resetPartitions() {
        // After every partition is cleared its overflow links hold DUMMY_INDEX, which matches the
        // overflow memory being disposed right after.
        resetArea(mPartitionsArea);
        mOverFlowPartitionsArea.disposeMemory(mOverFlowPartitionsArea.getId());
    }

    @Override
    public void resetPartition(MemoryBlock theMemoryBlock) {
        // Resets through the main open-addressing table, which stays attached to this block
        // afterwards.
        resetPartitionMemoryBlock(getOpenAddressingTable(), theMemoryBlock);
    }

    @Override
    public boolean resize() {

        // need to resize. Let's first calculate how many blocks are available at the moment
        // and create same amount of new partitions

        if (mPartitionsArea.isEmpty()) {
            // First-partition case: one block is obtained; if none can be obtained the resize
            // fails with false.
            if (mPartitionsArea.get().obtainNext()) {
                // The chain's spilled-element total is read before reset() and written into the
                // new partition header at offset 24, so it survives the reset.
                long aTotalSpilledElementsCount = mPartitionsArea.get().getTotalSpilledElementsCount();
                mPartitionsArea.get().reset();
                mPartitionId = calculatePartitionId();
                mCurrentPartition = mPartitionsArea.getPartition(mPartitionId);
                resetPartition(mCurrentPartition);

                // The header long at 16 starts at zero, while offset 24 carries the spilled total
                // read above.
                mCurrentPartition.getHeader().putLong(16L, 0L);
                mCurrentPartition.getHeader().putLong(24L, aTotalSpilledElementsCount);
                // Succeeds only if the fresh partition's table is still below its expansion
                // threshold.
                return checkCurrentOpenAddressingTable(mCurrentPartition);
            }
            else {
                return false;
            }
        } else {
            // Free block count is the available memory divided by the block size, given as a bit
            // position; e.g. 1 MiB with bit position 16 (64 KiB blocks) gives 16.
            long aAvailableBlocksCount = Utilities.divideLongPowerOfTwoAsLong(mMemoryContext.getAvailableMemory(mMemoryTypeUsageStrategy),
                                                                       blockSizeBitPosition());

            // Old counts are captured before acquiring because acquisition and overflow moves grow
            // both chains, and the rehash and the rollback both work relative to these values.
            int aOldPartitionCount = mPartitionsArea.getPartitionsCount();
            int aOldOverFlowBlocksCount = mOverFlowPartitionsArea.getMemoryBlocksCount();
            int aNewPartitionCount = getNewPartitionCount();
            int aAcquiredPartitionCount = acquireBlocksForResize(aAvailableBlocksCount, aNewPartitionCount);

            // The chain must hold at least the target partition count; a partial acquisition is
            // chopped off again and the resize reports false.
            if (mPartitionsArea.getPartitionsCount() < aNewPartitionCount) {
                // So not enough memory blocks available - release them and return that no memory available
                releaseLastBlocks(mPartitionsArea, aAcquiredPartitionCount);
                return false;
            } else {
                // Enough blocks are present, so the rehash is delegated together with the counts
                // taken before acquisition.
                return doResizeAndCheck(aOldPartitionCount,
                                        aOldOverFlowBlocksCount,
                                        aNewPartitionCount,
                                        aAcquiredPartitionCount);
            }
        }
    }

    @Override
    public MemoryBlock getPartition(int thePartitionId) {
        // Returns null while the area has no partitions instead of indexing an empty chain.
        return mPartitionsArea.getPartitionsCount() > 0 ? mPartitionsArea.getPartition(thePartitionId) : null;
    }

    @Override
    public abstract int calculatePartitionId();

    @Override
    public MemoryBlock getPartition() {
        return mCurrentPartition;
    }

    @Override
    public int getPartitionId() {
        return mPartitionId;
    }

    @Override
    public int createTape() {

        // Creates and enters a new area, fills it with the default number of partitions and clears
        // them; the returned id is what gotoTape accepts.
        mPartitionsArea.gotoArea(mPartitionsArea.createArea());
        mPartitionsArea.createPartitions(mDefaultPartitionCount);
        resetPartitions();
        return mPartitionsArea.getId();

    }

    @Override
    public abstract M getOpenAddressingTable();

    protected abstract M getDstOpenAddressingTable();

    protected abstract M getSourceOpenAddressingTable();

    @Override
    public H getHashTableContext() {
        return mHashTableContext;
    }

    @Override
    public MemoryBlockAddressArea getOverFlowPartitionsArea() {
        return mOverFlowPartitionsArea;
    }

    @Override
    public MemoryContext getMemoryContext() {
        return mMemoryContext;
    }

    @Override
    public void restoreHashTableContext() {
        // Copies the current partition id and block into the shared context, e.g. after resize has
        // replaced them.
        getHashTableContext().setPartitionId(getPartitionId());
        getHashTableContext().setPartition(getPartition());
    }


    /**
     * Clears every block the area iterates, each through resetPartition and thus the main table.
     */
    public void resetArea(DataArea thePartitionsArea) {
        for (MemoryBlock aMemoryBlock : thePartitionsArea) {
            resetPartition(aMemoryBlock);
        }
    }

    /**
     * Rolls back a failed resize: partitions by the count acquired, overflow by how far it grew
     * past the old count; e.g. old 3 and now 5 chops 2.
     */
    protected void releaseLastBlocks(int theAcquiredPartitionCount, int theOldOverFlowBlocksCount) {
        releaseLastBlocks(mPartitionsArea, theAcquiredPartitionCount);
        releaseLastBlocks(mOverFlowPartitionsArea, mOverFlowPartitionsArea.getMemoryBlocksCount() - theOldOverFlowBlocksCount);
    }

    protected void releaseLastBlocks(DataArea theDataArea, int theAcquiredPartitionCount) {
        // We had acquired already some blocks - no chance to resize -
        // so let's just release acquired blocks
        MemoryBlockChain aMemoryBlockChain = theDataArea.get();
        // acquireBlocksForResize positions at the chain end before appending, so chopping once per
        // acquired block targets those blocks; the current block is then set back to index 0.
        for (int i = 0; i < theAcquiredPartitionCount; i++) {
            aMemoryBlockChain.chop();
        }

        aMemoryBlockChain.setCurrentBlock(0);
    }

    /**
     * Attaches the main table to the partition and reports whether it still has room; a null
     * partition is reported as false.
     */
    protected boolean checkCurrentOpenAddressingTable(MemoryBlock thePartition) {

        if (thePartition == null) {
            return false;
        } else {
            getOpenAddressingTable().setMemoryAccessor(thePartition);
            return getOpenAddressingTable().checkExpansionThreshold();
        }
    }

    protected boolean resizeUsingAddressBlocks(int theOldPartitionCount, int theOldOverFlowBlocksCount) {
        // We do resize with way of address-ability
        resetNewPartitions(theOldPartitionCount, theOldOverFlowBlocksCount);
        // Number of partitions appended by this resize, handed to resizeSlot together with the old
        // counts.
        int aNewPartitionCount = mPartitionsArea.getPartitionsCount() - theOldPartitionCount;
        // For each old partition its overflow list is rehashed first, then the partition block
        // itself; the first false stops the loop and the caller rolls back.
        for (int aPartitionId = 0; aPartitionId < theOldPartitionCount; aPartitionId++) {
            MemoryBlock aSourcePartition = mPartitionsArea.getPartition(aPartitionId);

            if (!(resizeOverFlowBlocks(theOldPartitionCount,
                    theOldOverFlowBlocksCount,
                    aNewPartitionCount,
                    aSourcePartition) &&
                    resizePartitionBlock(theOldPartitionCount,
                            theOldOverFlowBlocksCount,
                            aNewPartitionCount,
                            aSourcePartition))) {
                return false;
            }
        }

        // Trimming happens only after every old block was rehashed, using the counts recorded
        // before acquisition.
        mPartitionsArea.get().trim(theOldPartitionCount);
        mOverFlowPartitionsArea.get().trim(theOldOverFlowBlocksCount);

        return true;
    }

    private boolean resizeOverFlowBlocks(int theOldPartitionCount,
                                         int theOldOverFlowBlocksCount,
                                         int theNewPartitionCount,
                                         MemoryBlock theSourcePartition) {
        MemoryBlock aSourceOverFlowPartitionMemoryBlock;
        // Walks the overflow list starting from the partition header int at offset 32 and
        // following each overflow block's own offset-32 int until DUMMY_INDEX ends it.
        for (int aNextOverFlowBlockId = theSourcePartition.getHeader().getInt(32);
             aNextOverFlowBlockId != Utilities.DUMMY_INDEX;
             aNextOverFlowBlockId = aSourceOverFlowPartitionMemoryBlock.getHeader().getInt(32)) {

            aSourceOverFlowPartitionMemoryBlock = mOverFlowPartitionsArea.getMemoryBlock(aNextOverFlowBlockId);

            if (!resizePartitionBlock(theOldPartitionCount,
                    theOldOverFlowBlocksCount,
                    theNewPartitionCount,
                    aSourceOverFlowPartitionMemoryBlock)) {
                return false;
            }
        }
        return true;
    }

    private boolean resizePartitionBlock(int theOldPartitionCount,
                                         int theOldOverFlowBlocksCount,
                                         int theNewPartitionCount,
                                         MemoryBlock theSourcePartition) {

        // Slots of this block are read through the source table; each slot address goes with the
        // old and new counts to resizeSlot, and the first false aborts.
        M aSourceOpenAddressingTable = getSourceOpenAddressingTable();
        aSourceOpenAddressingTable.setMemoryAccessor(theSourcePartition);
        OpenAddressingIterator aIterator = aSourceOpenAddressingTable.iterator();
        while (aIterator.hasNext()) {
            int aSlotAddress = aIterator.slotAddress();
            if (!resizeSlot(aSlotAddress, theOldPartitionCount, theOldOverFlowBlocksCount, theNewPartitionCount, theSourcePartition)) {
                return false;
            }
        }
        return true;
    }

    // TODO: add protection on partition memory
    protected void resetPartitionMemoryBlock(M theOpenAddressingTable, MemoryBlock theMemoryBlock) {
        // Zeroes the header's first 36 bytes, which covers the longs at 16 and 24, then marks the
        // overflow links at 32 and 36 with DUMMY_INDEX so resizeOverFlowBlocks finds no list.
        theMemoryBlock.getHeader().setMemory(0, 36L, (byte) 0);
        theMemoryBlock.getHeader().putInt(32L, (byte) Utilities.DUMMY_INDEX);
        theMemoryBlock.getHeader().putInt(36L, (byte) Utilities.DUMMY_INDEX);
        theOpenAddressingTable.setMemoryAccessor(theMemoryBlock);
        // The given table is left attached to this block, so callers that reuse the same table
        // must point it elsewhere before reading another block.
        theOpenAddressingTable.setPayLoad(-1);
        theOpenAddressingTable.switchToNew();
    }

    private void resetNewPartitions(int theStartPartitionId, int theStartOverFlowBlockId) {
        M dstOpenAddressingTable = getDstOpenAddressingTable();

        // Partitions from the old count upward were appended by this resize; those below it still
        // hold the data to rehash.
        for (int aPartitionId = theStartPartitionId; aPartitionId < mPartitionsArea.getPartitionsCount(); aPartitionId++) {
            MemoryBlock aTargetPartition = mPartitionsArea.getPartition(aPartitionId);
            resetPartitionMemoryBlock(dstOpenAddressingTable, aTargetPartition);
        }

        // Overflow blocks from the old overflow count upward are likewise the ones added since the
        // resize began.
        for (int aMemoryBlockId = theStartOverFlowBlockId; aMemoryBlockId < mOverFlowPartitionsArea.getMemoryBlocksCount(); aMemoryBlockId++) {
            MemoryBlock aTargetPartition = mOverFlowPartitionsArea.getMemoryBlock(aMemoryBlockId);
            resetPartitionMemoryBlock(dstOpenAddressingTable, aTargetPartition);
        }
    }

    private int acquireBlocksForResize(long theAvailableBlocksCount, int theNewPartitionCount) {

        if (mPartitionsArea.getPartitionsCount() > 0) {
            // Positions at the last block so obtainNext continues from the chain end.
            mPartitionsArea.get().setCurrentBlock(mPartitionsArea.get().size() - 1);
        }

        int aAcquiredPartitionCount = 0;

        // Example with 4 partitions and a target of 8: 10 free blocks requests 8, making a chain
        // of 12; 5 free blocks requests only the 4 missing, making a chain of 8.
        int aRequiredPartitionCount = theAvailableBlocksCount >= theNewPartitionCount ?
                theNewPartitionCount :  // all blocks are available, can fill them
                theNewPartitionCount - mPartitionsArea.getPartitionsCount(); // not all blocks available, extend only for missed ones

        // collect new partitions required for resize
        while (aAcquiredPartitionCount < aRequiredPartitionCount && mPartitionsArea.get().obtainNext()) {
            aAcquiredPartitionCount++;
        }

        return aAcquiredPartitionCount;
    }

    protected boolean doResizeAndCheck(int theOldPartitionCount,
                                       int theOldOverFlowBlocksCount,
                                       int theNewPartitionCount,
                                       int theAcquiredPartitionCount) {
        boolean aResult;

        // The subclass decides between the address-based rehash over the acquired blocks and its
        // own data-space copy.
        if (isAddressingBasedResizePossible(theAcquiredPartitionCount, theNewPartitionCount)) {
            // we are probably not limited in addressing capabilities - let's use quick copy
            aResult = resizeUsingAddressSpace(theOldPartitionCount, theOldOverFlowBlocksCount, theAcquiredPartitionCount);
        } else {
            // We are limited in addressing capabilities - need to add and copy from one data space into another
            aResult = resizeUsingDataSpace(theOldPartitionCount, theOldOverFlowBlocksCount, theNewPartitionCount, theAcquiredPartitionCount);
        }

        // Recomputed whether or not the resize succeeded, since the partition layout may have
        // changed.
        mPartitionId = calculatePartitionId();
        mCurrentPartition = mPartitionsArea.getPartition(mPartitionId);

        if (!aResult) {
            return false;
        } else {
            // If the target partition is already full it is moved to overflow, with an old
            // overflow count of 0 so overflow ids are taken as plain chain indexes.
            MemoryBlock aPartitionMemoryBlock = checkPartitionSlotAvailable(getOpenAddressingTable(),
                    mCurrentPartition,
                    mPartitionId,
                    0);

            if (aPartitionMemoryBlock != null) {
                mCurrentPartition = aPartitionMemoryBlock;
                return true;
            } else {
                return false;
            }
        }
    }

    protected abstract boolean isAddressingBasedResizePossible(int theAcquiredPartitionCount, int theNewPartitionCount);

    private boolean resizeUsingAddressSpace(int theOldPartitionCount, int theOldOverFlowBlocksCount, int theAcquiredPartitionCount) {
        // On failure both the acquired partitions and any overflow blocks added during the rehash
        // are released.
        boolean aResult = resizeUsingAddressBlocks(theOldPartitionCount, theOldOverFlowBlocksCount);
        if (!aResult) {
            releaseLastBlocks(theAcquiredPartitionCount, theOldOverFlowBlocksCount);
        }
        return aResult;
    }

    protected abstract boolean resizeUsingDataSpace(int theOldPartitionCount,
                                                    int theOldOverFlowBlocksCount,
                                                    int theNewPartitionCount,
                                                    int theAcquiredPartitionCount);

    protected MemoryBlock addToOverFlowArea(MemoryBlock theCurrentPartition,
                                            int thePartitionBlockId,
                                            int theOldOverFlowBlocksCount) {
        MemoryBlockChain aOverFlowMemoryBlockChain = mOverFlowPartitionsArea.get();
        // Positions at the last overflow block so the next obtainNext extends the chain.
        if (aOverFlowMemoryBlockChain.size() > 0) {
            aOverFlowMemoryBlockChain.setCurrentBlock(aOverFlowMemoryBlockChain.size() - 1);
        }

        MemoryAccessor aCurrentPartitionHeader = theCurrentPartition.getHeader();
        // The partition header int at 32 holds the first overflow id, relative to
        // theOldOverFlowBlocksCount; a negative value means the partition has no overflow list
        // yet.
        int aOldFirstOverFlowBlockId = aCurrentPartitionHeader.getInt(32);
        MemoryAccessor aFirstMemoryBlockHeader;

        if (aOldFirstOverFlowBlockId >= 0) {
            aFirstMemoryBlockHeader = mOverFlowPartitionsArea.getMemoryBlock(theOldOverFlowBlocksCount + aOldFirstOverFlowBlockId).getHeader();
        } else {
            aFirstMemoryBlockHeader = null;
        }

        // The newly obtained block is taken out of the overflow chain and installed as the
        // partition, while the full block is appended to the overflow chain in its place.
        if (aOverFlowMemoryBlockChain.obtainNext()) {
            MemoryBlock aNextPartitionMemoryBlock = aOverFlowMemoryBlockChain.remove(aOverFlowMemoryBlockChain.size() - 1);
            // Now reset that block
            resetPartition(aNextPartitionMemoryBlock);
            mPartitionsArea.get().setMemoryBlock(thePartitionBlockId, aNextPartitionMemoryBlock);
            // add old memory block to overflow-area
            aOverFlowMemoryBlockChain.add(theCurrentPartition);

            // Relative id of the block just appended; e.g. an old count of 0 and one block now in
            // the chain gives 0.
            int aNewLastOverFlowBlockId = aOverFlowMemoryBlockChain.size() - theOldOverFlowBlocksCount - 1;
            MemoryAccessor aNextPartitionMemoryBlockHeader = aNextPartitionMemoryBlock.getHeader();

            // With no list yet, the new partition's head (32) and tail (36) both point to the
            // moved block, which records 1 at 36 and DUMMY_INDEX at 32 as the end of the list.
            if (aFirstMemoryBlockHeader == null) {
                // So this is first partition added - so no links in its header exists.
                aNextPartitionMemoryBlockHeader.putInt(36, aNewLastOverFlowBlockId);
                aNextPartitionMemoryBlockHeader.putInt(32, aNewLastOverFlowBlockId);

                aCurrentPartitionHeader.putInt(36, 1);
                // Here the partition is the last one in the list, to it the previous partition does not exist,
                // so setting DUMMY_INDEX for it
                aCurrentPartitionHeader.putInt(32, Utilities.DUMMY_INDEX);
                return mPartitionsArea.getPartition(thePartitionBlockId);
            } else {
                // The head overflow block's int at 36 counts the blocks in the list and grows by
                // one here.
                aFirstMemoryBlockHeader.putInt(36, aFirstMemoryBlockHeader.getInt(36) + 1);
                // re-set next partition old last overflow block - to the new added one
                int aOldLastOverFlowBlockId = aCurrentPartitionHeader.getInt(36);
                // The old tail id comes from the moved block's int at 36, still holding the
                // partition's tail link, and that tail block is linked forward to the new block.
                MemoryAccessor aOldLastOverFlowBlockHeader = mOverFlowPartitionsArea.getMemoryBlock(theOldOverFlowBlocksCount + aOldLastOverFlowBlockId).getHeader();
                aOldLastOverFlowBlockHeader.putInt(32, aNewLastOverFlowBlockId);
                // put that partition to be the new last one of the over-flow blocks - setting previous to the old last
                aNextPartitionMemoryBlockHeader.putInt(36, aNewLastOverFlowBlockId);
                // to previous it also sets the old first one - since this one offset is set already as first
                //  - no changes for that one
                aNextPartitionMemoryBlockHeader.putInt(32, aOldFirstOverFlowBlockId);

                // Also since this one was first - next is a new last one
                // TODO think about if setting DUMMY_INDEX is usable here
                aCurrentPartitionHeader.putInt(32,
                        Utilities.DUMMY_INDEX);

                // Both branches return the newly installed partition, looked up by its slot index.
                return mPartitionsArea.getPartition(thePartitionBlockId);
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the block to write into: the same partition while it is under its expansion
     * threshold, otherwise the fresh block from addToOverFlowArea with the table pointed at it, or
     * null when no block can be obtained.
     */
    protected MemoryBlock checkPartitionSlotAvailable(M theOpenAddressingTable, MemoryBlock theCurrentPartition, int thePartitionBlockIdx, int theOldOverFlowBlocksCount) {

        if (theCurrentPartition == null) {
            return null;
        } else {
            theOpenAddressingTable.setMemoryAccessor(theCurrentPartition);
            if (theOpenAddressingTable.checkExpansionThreshold()) {
                // still has capacity
                return theCurrentPartition;
            } else {
                // here the threshold exceeded
                MemoryBlock aPartitionMemoryBlock = addToOverFlowArea(theCurrentPartition, thePartitionBlockIdx, theOldOverFlowBlocksCount);
                if (aPartitionMemoryBlock != null) {
                    theOpenAddressingTable.setMemoryAccessor(aPartitionMemoryBlock);
                }
                return aPartitionMemoryBlock;
            }
        }
    }

    @Override
    public void gotoTape(int theId) {
        mPartitionsArea.gotoArea(theId);
    }

    /*
     * Return amount of partitions based on the new table size. If there are overflow partitions, the result is
     * never lower than the current amount of partitions.
     */
    private int getNewPartitionCount() {

        // Without overflow blocks the count simply doubles, e.g. 4 becomes 8.
        if (mOverFlowPartitionsArea.getMemoryBlocksCount() == 0) {
            return calculateNewPartitionCount(mPartitionsArea.getPartitionsCount());
        } else {

            M aOpenAddressingTable = getOpenAddressingTable();

            int aActualPartitionCount = 0;
            // Count the partition blocks actually used

            aActualPartitionCount = calculateActualPartitionBlocks(mPartitionsArea, aOpenAddressingTable, aActualPartitionCount);
            // With overflow, nonempty partitions plus every overflow block are counted, doubled
            // and kept at least at the current count; e.g. 4 partitions, 3 nonempty and 2 overflow
            // give 5, then 10.
            aActualPartitionCount += mOverFlowPartitionsArea.getMemoryBlocksCount();

            return Math.max(mPartitionsArea.getPartitionsCount(), calculateNewPartitionCount(aActualPartitionCount));
        }
    }

    private int calculateActualPartitionBlocks(DataArea theDataArea, M theOpenAddressingTable, int theActualPartitionCount)
    {
        int aActualPartitionCount = theActualPartitionCount;
        for (MemoryBlock aPartitionMemoryBlock : theDataArea) {
            theOpenAddressingTable.setMemoryAccessor(aPartitionMemoryBlock);
            // Only partitions whose table reports slots count; the table stays attached to the
            // last block visited.
            if (theOpenAddressingTable.getSlotsCount() > 0) {
                aActualPartitionCount++;
            }
        }

        return aActualPartitionCount;
    }

    private int calculateNewPartitionCount(int thePartitionCount) {
        // Zero maps to 1 so an empty area still gets a partition; otherwise 3 becomes 6.
        return thePartitionCount > 0 ? (int) (thePartitionCount * RESIZE_LOAD_FACTOR) : 1;
    }

    @Override
    public PartitionsArea getTapeArea() {
        return mTapeArea;
    }

    protected int blockSize() {
        return mMemoryContext.getBlockSize();
    }

    protected boolean isUseBigEndian() {
        return mMemoryContext.isUseBigEndian();
    }

    @Override
    protected int blockSizeBitPosition() {
        return mMemoryContext.getBlockSizeBitPosition();
    }

    /**
     * Subclass hook that rehashes one slot into the new layout; returning false aborts the whole
     * resize.
     */
    protected abstract boolean resizeSlot(int theSlotAddress, int theOldPartitionCount, int theOldOverFlowBlocksCount, int theNewPartitionCount, MemoryBlock theSourcePartition);
}
