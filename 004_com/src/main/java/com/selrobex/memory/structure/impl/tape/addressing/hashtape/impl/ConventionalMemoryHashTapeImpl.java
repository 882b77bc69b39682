/*
 * Keeps a partitioned open-addressing hash index over elements stored in a data memory block
 * chain, and links elements with equal keys into a chain behind a head element when keys need not
 * be unique. Before a key is looked up, initContext hashes it with the comparator set through
 * setComparator, or else with the default one. It then picks the partition, points the main table
 * at it and copies both hash codes into the shared hash table context. During a resize, resizeSlot
 * moves single 16-byte slots into the destination table. resizeUsingDataSpace instead clears all
 * partitions and reinserts every element by walking the data chain; if that fails, it rebuilds the
 * old layout the same way.
 */
package com.selrobex.memory.structure.impl.tape.addressing.hashtape.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.DataAreaAccessor;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.comparator.HashComparator;
import com.selrobex.memory.structure.impl.hashtable.comparator.MemoryHashComparator;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.hashtable.context.impl.ConventionalHashTableContextImpl;
import com.selrobex.memory.structure.impl.hashtable.openaddressing.DefaultOpenAddressingTable;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.ConventionalMemoryHashTape;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;
import com.selrobex.memory.structure.sort.iterator.ConventionalMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.MemoryChainMultiInputIterator;
import com.selrobex.memory.util.Utilities;

import java.util.function.Supplier;

public final class ConventionalMemoryHashTapeImpl
        extends BaseMemoryHashTape<ConventionalOpenAddressingTable<MemoryBlock>, ConventionalHashTableContext>
        implements ConventionalMemoryHashTape {
    private final Comparator mDefaultComparator;
    private final HashComparator mMemoryHashComparator;
    private final ConventionalMultiInputIterator mMemoryIterator;
    private final DataAreaAccessor mDataMemoryBlockChainAccessor;
    /**
     * Holds an optional per-call comparator; readers call get(mDefaultComparator), passing the
     * default as the value to use otherwise, and the hash comparator shares this holder, so
     * setComparator takes effect without rebuilding anything.
     */
    private final ObjectSupplier<Comparator> mComparatorHolder = new ObjectSupplier<>();
    /**
     * All three tables share one hash comparator and the block size: the main table serves lookups
     * and reinsertion, the destination table receives moved slots in resizeSlot, and the source
     * table is handed to the base class through getSourceOpenAddressingTable.
     */
    private final ConventionalOpenAddressingTable<MemoryBlock> mOpenAddressingTable;
    private final ConventionalOpenAddressingTable<MemoryBlock> mDstOpenAddressingTable;
    private final ConventionalOpenAddressingTable<MemoryBlock> mSrcOpenAddressingTable;
    /**
     * Set by calculateHashCodes and copied into the hash table context by restoreHashTableContext,
     * so both must see the same key.
     */
    private int mCachedHashCode;
    /**
     * When true, duplicates met while reinserting are skipped instead of being merged into the
     * head element's chain.
     */
    private boolean mKeyUniqueness;
    private int mPartitionCachedHashCode;

    /**
     * Constructor ConventionalMemoryHashTapeImpl creates a new ConventionalMemoryHashTapeImpl instance.
     *
     * @param thePartitionsArea a partitionsArea.
     * @param theMemoryContext a memoryContext.
     * @param thePartitionCount requested partition count
     * @param theDefaultComparator a defaultComparator.
     * @param theDataAreaAccessor a dataAreaAccessor.
     * @param theMemoryTypeUsageStrategy a memoryTypeUsageStrategy.
     * @param theMemoryBlockChainFactory a memoryBlockChainFactory.
     */
    public ConventionalMemoryHashTapeImpl(PartitionsArea thePartitionsArea,
                                       MemoryContext theMemoryContext,
                                       int thePartitionCount,
                                       Comparator theDefaultComparator,
                                       DataAreaAccessor theDataAreaAccessor,
                                       MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                       MemoryBlockChainFactory theMemoryBlockChainFactory) {
        super(thePartitionsArea, theMemoryContext, thePartitionCount,
                theMemoryTypeUsageStrategy, theMemoryBlockChainFactory);

        mDefaultComparator = theDefaultComparator;
        mDataMemoryBlockChainAccessor = theDataAreaAccessor;
        // The hash comparator gets the holder rather than a fixed comparator, so a comparator set
        // later is used for comparisons too.
        mMemoryIterator = new MemoryChainMultiInputIterator(theDataAreaAccessor, theMemoryContext);
        mMemoryHashComparator = new MemoryHashComparator(mDataMemoryBlockChainAccessor,
                mDefaultComparator, mComparatorHolder, theMemoryContext);

        // The tables are created only after mMemoryHashComparator is assigned, because
        // createOpenAddressingTable reads it; moving these lines up would hand each table a null
        // comparator.
        mOpenAddressingTable = createOpenAddressingTable();
        mDstOpenAddressingTable = createOpenAddressingTable();
        mSrcOpenAddressingTable = createOpenAddressingTable();
    }

    /** {@inheritDoc} */
    @Override
    public void calculateDefaultPartitionCount(int theEstimatedKeysCount) {
        // The 16 matches the 16 bytes copied per slot in resizeSlot.
        super.calculateDefaultPartitionCount(theEstimatedKeysCount, 16);
    }

    private ConventionalOpenAddressingTable<MemoryBlock> createOpenAddressingTable() {
        return new DefaultOpenAddressingTable(mMemoryHashComparator, mMemoryContext.getBlockSize());
    }

    /** {@inheritDoc} */
    @Override
    public ConventionalOpenAddressingTable<MemoryBlock> getOpenAddressingTable() {
        return mOpenAddressingTable;
    }

    /** {@inheritDoc} */
    @Override
    protected ConventionalOpenAddressingTable<MemoryBlock> getDstOpenAddressingTable() {
        return mDstOpenAddressingTable;
    }

    /** {@inheritDoc} */
    @Override
    protected ConventionalOpenAddressingTable<MemoryBlock> getSourceOpenAddressingTable() {
        return mSrcOpenAddressingTable;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean resizeSlot(int theSlotAddress,
                                 int theOldPartitionCount,
                                 int theOldOverFlowBlocksCount,
                                 int theNewPartitionCount,
                                 MemoryBlock theSourcePartition) {
        // The partition hash code is stored in its own cell next to the slot's hash code, so the
        // key can be redistributed without being read and hashed again.
        final int aHashCodeCellAddress = mOpenAddressingTable.getHashCodeCellAddress(theSlotAddress);
        final int aPartitionHashCodeCellAddress = mOpenAddressingTable.getPartitionHashCodeCellAddress(aHashCodeCellAddress);
        final int aPartitionHashCode = theSourcePartition.getInt(aPartitionHashCodeCellAddress);
        // New partitions sit after the old ones, so the index is offset by the old count; for
        // example, with 4 old and 8 new partitions and partition hash 13, 13 % 8 = 5 and the real
        // index is 9.
        final int aDstPartitionId = HashTableUtil.calculateIntPartition(aPartitionHashCode, theNewPartitionCount);
        final int aRealPartitionIdx = theOldPartitionCount + aDstPartitionId;
        final MemoryBlock aDstPartition = checkPartitionSlotAvailable(mDstOpenAddressingTable,
                mPartitionsArea.getPartition(aRealPartitionIdx),
                aRealPartitionIdx,
                theOldOverFlowBlocksCount);

        // A null partition means the destination has no free slot, and false tells the caller that
        // this resize path failed.
        if (aDstPartition == null) {
            return false;
        }

        final int aHashCode = theSourcePartition.getInt(aHashCodeCellAddress);
        // Within the destination partition, the slot is chosen by the full hash code, not by the
        // partition hash.
        final int aDstSlotAddress = mDstOpenAddressingTable.findAvailableSlot(aHashCode);

        // copy the whole 16-byte slot into the destination partition
        aDstPartition.copyFromMemoryBlock(theSourcePartition, theSlotAddress, aDstSlotAddress, 16);
        mDstOpenAddressingTable.incrementSlotCount();

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int getHashCode() {
        return mCachedHashCode;
    }

    /** {@inheritDoc} */
    @Override
    public int getPartitionHashCode() {
        return mPartitionCachedHashCode;
    }

    /** {@inheritDoc} */
    @Override
    public void updatePartitionHashCode(MemoryBlock thePartition, int theHashCodeCellAddress) {
        // Only a positive cell address belongs to a newly taken slot; zero or a negative address
        // (an existing key) leaves the partition untouched.
        if (theHashCodeCellAddress > 0) {
            final int aPartitionHashCodeCellAddress = mOpenAddressingTable.getPartitionHashCodeCellAddress(theHashCodeCellAddress);
            thePartition.putInt(aPartitionHashCodeCellAddress, mHashTableContext.getCachedPartitionHashCode());
        }
    }

    /** {@inheritDoc} */
    @Override
    public void restoreHashTableContext() {
        // The base state is restored first, and the cached hash codes are written afterwards so
        // that they end up in the context.
        super.restoreHashTableContext();
        mHashTableContext.setCachedHashCode(mCachedHashCode);
        mHashTableContext.setPartitionHashCode(mPartitionCachedHashCode);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isAddressingBasedResizePossible(int theAcquiredPartitionCount, int theNewPartitionCount) {
        // Addressing-based resize needs an empty overflow area and at least as many acquired
        // partitions as the new count requires.
        return mOverFlowPartitionsArea.getMemoryBlocksCount() == 0 && theAcquiredPartitionCount >= theNewPartitionCount;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean resizeUsingDataSpace(int theOldPartitionCount,
                                           int theOldOverFlowBlocksCount,
                                           int theNewPartitionCount,
                                           int theAcquiredPartitionCount) {
        // Surplus partitions beyond the new count are released first; the rebuild then spreads
        // elements over only the remaining ones.
        releaseLastBlocks(mPartitionsArea, mPartitionsArea.getPartitionsCount() - theNewPartitionCount);

        boolean aResult = resizeUsingDataBlocks();
        // On failure, the table is rebuilt with the previous partition and overflow counts so that
        // it stays usable.
        if (!aResult) {
            restoreHashTable(theOldOverFlowBlocksCount, theAcquiredPartitionCount);
        }

        return aResult;
    }

    /** {@inheritDoc} */
    @Override
    public void initContext(final ByteReader theKeyReader) {
        // Hashing comes before restoring the context, because the restore copies the freshly
        // cached codes; the reader is reset last so the caller reads the key from its start.
        calculateHashCodes(theKeyReader);
        restoreHashTableContext();
        mHashTableContext.setKeyReader(theKeyReader);
        Utilities.resetByteReader(theKeyReader);
    }

    /** {@inheritDoc} */
    @Override
    public void setComparator(final Comparator theComparator) {
        mComparatorHolder.set(theComparator);
    }

    /** {@inheritDoc} */
    @Override
    public int calculatePartitionId() {
        // Uses the cached partition hash, so it is valid only after initContext or
        // calculateHashCodes has run for the current key.
        return HashTableUtil.calculateIntPartition(mPartitionCachedHashCode, mPartitionsArea.getPartitionsCount());
    }

    /** {@inheritDoc} */
    @Override
    public Comparator getDefaultComparator() {
        return mDefaultComparator;
    }

    /** {@inheritDoc} */
    @Override
    public HashComparator getHashComparator() {
        return mMemoryHashComparator;
    }

    /** {@inheritDoc} */
    @Override
    public Supplier<Comparator> getComparatorHolder() {
        return mComparatorHolder;
    }

    /** {@inheritDoc} */
    @Override
    public Supplier<MemoryBlockChain> getDataMemoryBlockChainSupplier() {
        return mDataMemoryBlockChainAccessor;
    }

    /** {@inheritDoc} */
    @Override
    public void setUniquenessMode(boolean theKeyUniqueness) {
        // The flag is kept in two places: here it controls merging during reinsertion, and in the
        // comparator it controls lookups.
        mKeyUniqueness = theKeyUniqueness;
        mMemoryHashComparator.setUniquenessMode(theKeyUniqueness);
    }

    @Override
    protected ConventionalHashTableContext createHashTableContext() {
        return new ConventionalHashTableContextImpl();
    }

    /** {@inheritDoc} */
    @Override
    public void dispose() {
        super.dispose();

        mMemoryIterator.dispose();
        // Clearing the holder drops any per-call comparator, so later reads fall back to the
        // default.
        mComparatorHolder.set(null);
        mMemoryHashComparator.dispose();

        mOpenAddressingTable.setMemoryAccessor(null);
        mDstOpenAddressingTable.setMemoryAccessor(null);
    }

    /**
     * Walks every element of the data chain from the start and reinserts it, using one comparator
     * for the whole pass and stopping at the first element that finds no free slot.
     */
    private boolean insertElements() {
        mMemoryIterator.reset();

        final Comparator aComparator = mComparatorHolder.get(mDefaultComparator);

        while (mMemoryIterator.next()) {
            if (!insertNextResized(aComparator)) {
                return false;
            }
        }

        return true;
    }

    private boolean resizeUsingDataBlocks() {
        // Both partition areas are emptied and the overflow memory is released, so reinsertion
        // starts from bare partitions of the current count.
        resetArea(mPartitionsArea);
        resetArea(mOverFlowPartitionsArea);

        mOverFlowPartitionsArea.disposeMemory(mOverFlowPartitionsArea.getId());

        return insertElements();
    }

    /**
     * Reinserts the iterator's current element: it hashes the element's key, takes a slot in the
     * partition chosen by the partition hash, and either records the partition hash in the new
     * slot or handles the duplicate.
     */
    private boolean insertNextResized(Comparator theComparator) {
        final TapeElementInput aTapeElementInput = mMemoryIterator.getInput();
        Utilities.resetByteReader(aTapeElementInput);
        final int aHashCode = theComparator.getHasher().hash(aTapeElementInput);
        final int aPartitionHashCode = theComparator.getPartitionHasher().hash(aTapeElementInput);

        final int aPartitionId = HashTableUtil.calculateIntPartition(aPartitionHashCode, mPartitionsArea.getPartitionsCount());
        final long aElementAddress = aTapeElementInput.address();

        // An overflow count of 0 is passed here, unlike in resizeSlot, which passes the old
        // overflow count.
        MemoryBlock aCurrentPartition = checkPartitionSlotAvailable(mOpenAddressingTable,
                mPartitionsArea.getPartition(aPartitionId), aPartitionId, 0);

        if (aCurrentPartition == null) {
            // The iterator is rewound on failure, so a later pass such as restoreHashTable starts
            // again from the first element.
            mMemoryIterator.reset();
            return false;
        }

        final int aHashCodeCellAddress = mOpenAddressingTable.putIfAbsent(aElementAddress, aHashCode);
        final int aPartitionHashCodeCellAddress = mOpenAddressingTable.getPartitionHashCodeCellAddress(aHashCodeCellAddress);

        // a negative cell address means the key is already present
        if (aHashCodeCellAddress < 0) {
            if (mKeyUniqueness) {
                return true;
            }

            mergeResizingElements(aElementAddress, aCurrentPartition, aHashCodeCellAddress);

            return true;
        }

        // The partition hash is saved in the new slot so that a later resizeSlot can move it using
        // only the stored codes.
        aCurrentPartition.putInt(aPartitionHashCodeCellAddress, aPartitionHashCode);
        return true;
    }

    private void mergeResizingElements(final long theElementAddress,
                                       final MemoryBlock theCurrentPartition,
                                       final int theHashCodeCellAddress) {
        // Negating the negative cell address gives back the existing slot, whose segment cell
        // holds the head element's address.
        final long aSegmentCellAddress = mOpenAddressingTable.getSegmentCellAddress(Math.abs(theHashCodeCellAddress));
        // An element begins with an 8-byte length, followed by the payload and then a trailer: a
        // next link, a last link, a count and a final mode byte; elements that were never heads
        // carry only the next link and the mode byte.
        final long aElementLength = mDataMemoryBlockChainAccessor.readLong(theElementAddress);

        final long aModeAddress = getHeaderAddress(theElementAddress, aElementLength);
        final byte aMode = mDataMemoryBlockChainAccessor.readByte(aModeAddress);

        // mode byte 1 marks a head element; after merging it is switched to mode 2
        if (aMode != 1) {
            return;
        }

        // Returns the address of the head's count field, to which this element's own count is
        // added below.
        final long aHeadElementCountElementAddress =
                mergeElements(theElementAddress, theCurrentPartition, aSegmentCellAddress, aElementLength);

        mDataMemoryBlockChainAccessor.writeByte(aModeAddress, (byte) 2);

        final long aRealElementLength =
                aElementLength - 24L - 1L;

        final long aElementCountElementAddress =
                theElementAddress + aRealElementLength + 24L;

        final long aNewValueCount = mDataMemoryBlockChainAccessor.readLong(aHeadElementCountElementAddress) +
                mDataMemoryBlockChainAccessor.readLong(aElementCountElementAddress);

        mDataMemoryBlockChainAccessor.writeLong(aHeadElementCountElementAddress, aNewValueCount);
    }

    private long getHeaderAddress(long theElementAddress, long theElementLength) {
        // The mode byte is the last byte of the element: for example, address 1000 and length 40
        // give 1000 + 8 + 40 - 1 = 1047.
        return theElementAddress + 8L +
                theElementLength - 1L;
    }

    /** {@inheritDoc} */
    @Override
    public long mergeElements(final long theElementAddress,
                              final MemoryBlock theCurrentPartition,
                              final long theSegmentCellAddress,
                              final long theElementLength) {
        // Appends an element to the chain of the head element that the segment cell points to. It
        // reads the head's last link to find the current tail, writes the new element into the
        // tail's next link, and records it as the head's new last element.
        final long aHeadElementAddress = theCurrentPartition.getLong(theSegmentCellAddress);
        final long aRealHeadElementLength = mDataMemoryBlockChainAccessor.readLong(aHeadElementAddress) -
                24L - 1L;

        // The head's last link lies 16 bytes past its payload, after the next link.
        final long aHeadElementLastElementAddress = aHeadElementAddress + aRealHeadElementLength +
                16L;

        final long aLastElementAddress = mDataMemoryBlockChainAccessor.readLong(aHeadElementLastElementAddress);
        final long aLastElementLength = mDataMemoryBlockChainAccessor.readLong(aLastElementAddress);

        final byte aHeaderMode = mDataMemoryBlockChainAccessor.readByte(getHeaderAddress(aLastElementAddress, aLastElementLength));

        final boolean isHeadLast = aLastElementAddress == aHeadElementAddress;
        // The tail's payload length depends on its layout: the head itself and merged former heads
        // (mode 2) subtract the full trailer, while plain elements subtract only the 8-byte next
        // link and the mode byte.
        final long aRealLastElementLength = getLastElementAddress(aRealHeadElementLength, aLastElementAddress, aHeaderMode, isHeadLast);

        // link the previous last element to the new one and record the new one as last in the head
        mDataMemoryBlockChainAccessor.writeLong(
                aLastElementAddress + aRealLastElementLength + 8L, theElementAddress);

        mDataMemoryBlockChainAccessor.writeLong(
                aHeadElementAddress + aRealHeadElementLength + 16L, theElementAddress);

        return aHeadElementAddress + aRealHeadElementLength +
                24L;
    }

    private long getLastElementAddress(long theRealHeadElementLength,
                                       final long theLastElementAddress, final byte theHeaderMode, final boolean theIsHeadLast) {
        long aRealLastElementLength;

        if (theIsHeadLast) {
            aRealLastElementLength = theRealHeadElementLength;
        } else if (theHeaderMode == 2) {
            aRealLastElementLength = mDataMemoryBlockChainAccessor.readLong(theLastElementAddress) - 24L -
                    1L;
        } else {
            aRealLastElementLength = mDataMemoryBlockChainAccessor.readLong(theLastElementAddress) -
                    8L - 1L;
        }
        return aRealLastElementLength;
    }

    private void restoreHashTable(int theOldOverFlowBlocksCount, int theAcquiredPartitionCount) {
        // Releases every partition acquired for the resize and every overflow block added since it
        // began, then rebuilds the old layout from the data chain.
        releaseLastBlocks(mPartitionsArea, theAcquiredPartitionCount);
        releaseLastBlocks(mOverFlowPartitionsArea, mOverFlowPartitionsArea.getMemoryBlocksCount() - theOldOverFlowBlocksCount);
        resetArea(mPartitionsArea);
        resetArea(mOverFlowPartitionsArea);

        // If even the previous layout cannot hold all elements, the table cannot be recovered, so
        // the method throws instead of returning.
        if (!insertElements()) {
            throw new IllegalStateException("Fatal error: unable to restore HashTable");
        }
    }

    /**
     * The reader is reset so that hashing starts at the first byte of the key.
     */
    private void calculateHashCodes(final ByteReader theReader) {
        Utilities.resetByteReader(theReader);
        final Comparator aComparator = mComparatorHolder.get(mDefaultComparator);
        mCachedHashCode = aComparator.getHasher().hash(theReader);
        int aCachedPartitionHashCode = aComparator.getPartitionHasher().hash(theReader);
        mPartitionCachedHashCode = aCachedPartitionHashCode;
        // Also sets the base class's current partition id and block, which later lookups through
        // the main table use.
        mPartitionId = HashTableUtil.calculateIntPartition(aCachedPartitionHashCode, mPartitionsArea.getPartitionsCount());
        mCurrentPartition = getPartition(mPartitionId);

        // The main table is pointed at the chosen partition, so its slot reads and writes go to
        // that block.
        mOpenAddressingTable.setMemoryAccessor(mCurrentPartition);
    }

    /** {@inheritDoc} */
    @Override
    public PartitionsArea getTapeArea() {
        return mPartitionsArea;
    }
}
