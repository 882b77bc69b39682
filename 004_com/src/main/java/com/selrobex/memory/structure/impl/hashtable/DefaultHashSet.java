/*
 * Hash set built on the spilling hash tape, with the tape placed in uniqueness mode. put
 * initialises the hash context from the key and stores it with putUnique. putIfAbsent takes a
 * direct putUnique path while nothing has been spilled and the key's partition has no overflow
 * block. Otherwise it asks the spilling companion whether the key exists, inside a start/stop
 * bracket, and puts only when it does not. Open-addressing writes assign the data address into the
 * table's pending slot and then clear that slot's payload.
 */
package com.selrobex.memory.structure.impl.hashtable;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.HashSet;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.hashtable.spilling.ConventionalSpillingSupportedHashSet;
import com.selrobex.memory.structure.impl.hashtable.spilling.impl.SpillingSupportedHashSetImpl;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.ConventionalMemoryHashTape;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * The same object serves as the collection and as the HashSet view that getCollection returns.
 */
public final class DefaultHashSet extends BaseConventionalHashTable<HashSet, ConventionalSpillingSupportedHashSet> implements HashSet {

    public DefaultHashSet(int theSpillingBufferSize,
                          MemoryContext theMemoryContext,
                          MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                          Comparator mDefaultComparator,
                          int theEstimatedKeysCount) {
        // A null collection factory is passed on to the base class; the operation tracker defaults
        // to OperationTracker.DEFAULT.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, mDefaultComparator, null, theEstimatedKeysCount, OperationTracker.DEFAULT);
    }

    public DefaultHashSet(int theSpillingBufferSize,
                          MemoryContext theMemoryContext,
                          MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                          Comparator theDefaultComparator) {
        // Utilities.DUMMY_INDEX goes to the partition-count calculation in place of a real
        // key-count estimate.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theDefaultComparator, null, Utilities.DUMMY_INDEX, OperationTracker.DEFAULT);
    }

    public DefaultHashSet(int theSpillingBufferSize,
                          MemoryContext theMemoryContext,
                          MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                          Comparator mDefaultComparator,
                          int theEstimatedKeysCount,
                          OperationTracker theOperationTracker) {
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, mDefaultComparator, null, theEstimatedKeysCount, theOperationTracker);
    }

    public DefaultHashSet(int theSpillingBufferSize,
                          MemoryContext theMemoryContext,
                          MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                          Comparator theDefaultComparator,
                          OperationTracker theOperationTracker) {
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theDefaultComparator, null, Utilities.DUMMY_INDEX, theOperationTracker);
    }

    /**
     * Package-private; DefaultHashSetFactory uses this constructor to supply its own origin
     * factory.
     */
    DefaultHashSet(int theSpillingBufferSize,
                          MemoryContext theMemoryContext,
                          MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                          Comparator mDefaultComparator,
                          CollectionFactory<HashSet> theCollectionFactory,
                          int theEstimatedKeysCount,
                          OperationTracker theOperationTracker) {

        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, mDefaultComparator, theCollectionFactory, theEstimatedKeysCount, theOperationTracker);
        // Uniqueness mode is switched on only after super() has built mMemoryHashTape.
        mMemoryHashTape.setUniquenessMode(true);
    }

    @Override
    public int createHashSet() {
        return super.create();
    }

    @Override
    public void gotoHashSet(int theId) {
        super.gotoTable(theId);
    }

    @Override
    protected void handleOpenAddressingPut(MemoryBlock theAddressBlock, long theSegmentDataAddress, int theHashCodeCellAddress) {
        super.updatePartitionHashCode(theAddressBlock, theHashCodeCellAddress);
    }

    @Override
    public void put(ByteReader theByteReader) throws IOException {
        // initContext must run before putUnique so that the hash codes and partition come from
        // this key.
        mMemoryHashTape.initContext(theByteReader);
        putUnique(theByteReader);
    }

    /**
     * Example: when getTotalSpilledBytes() is 0 and the partition header holds -1 at offset 32,
     * the key goes straight to putUnique and its result is returned. If any bytes are spilled, or
     * an overflow block id of 0 or more is present, control falls through to putIfAbsent0.
     */
    @Override
    public boolean putIfAbsent(ByteReader theReader) throws IOException {
        if(mDataMemoryBlockChain.getTotalSpilledBytes() == 0){
            mMemoryHashTape.initContext(theReader);

            // A null partition means nothing has been stored for this hash yet, so putUnique can
            // decide on its own.
            MemoryBlock aMemoryBlock = mMemoryHashTape.getPartition();

            if(aMemoryBlock == null){
                return putUnique(theReader);
            }

            MemoryAccessor aPartitionHeader = aMemoryBlock.getHeader();
            // first overflow block id is stored at offset 32 of the partition header
            int aFirstOverFlowBlockId = aPartitionHeader.getInt(32L);

            if(aFirstOverFlowBlockId < 0){
                return putUnique(theReader);
            }
        }

        return putIfAbsent0(theReader);
    }

    @Override
    protected void writeDataAddressToAddressSpace(int theBlockIndex, int theOffset) throws IOException {
        ConventionalOpenAddressingTable<MemoryBlock> aOpenAddressingTable = mMemoryHashTape.getInitiatedOpenAddressingTable();

        // A payload of -1 means there is no pending open-addressing slot, so the inherited address
        // write is used.
        if(aOpenAddressingTable.payload() == -1) {
            super.writeDataAddressToAddressSpace(theBlockIndex, theOffset);
            return;
        }

        // The block index and offset are packed into a single address using the block-size bit
        // position.
        long aSegmentDataAddress = Utilities.calculateAddress(theBlockIndex, theOffset, blockSizeBitPosition());
        aOpenAddressingTable.assign(aSegmentDataAddress, mMemoryHashTape.getHashCode());
        // The payload holds the hash-code cell address and is narrowed to int for the partition
        // hash-code update.
        handleOpenAddressingPut(mMemoryHashTape.getPartition(), aSegmentDataAddress, (int)aOpenAddressingTable.payload());
        // The payload is reset to -1 so the next write takes the default path unless a slot is
        // pending again.
        aOpenAddressingTable.setPayLoad(-1);
    }

    @Override
    protected boolean isKeyUnique() {
        return true;
    }

    @Override
    public boolean contains(ByteReader theKeyReader) {
        return mSpillingSupportHashTable.contains(theKeyReader);
    }

    @Override
    protected HashSet getCollection() {
        return this;
    }

    @Override
    protected ConventionalSpillingSupportedHashSet createSpillingSupportHashTable(ConventionalMemoryHashTape theMemoryHashTape, OperationTracker theOperationTracker) {
        return new SpillingSupportedHashSetImpl(mSpillingBufferSize,
                mDiskDataBlocksWriter,
                mDiskDataBlocksReader,
                mAddressingSpaceDefaultFileWriter,
                mAddressingSpaceDefaultFileReader,
                mMemoryHashTape,
                mMemoryContext,
                mMemoryBlockChainFactory,
                theOperationTracker);
    }

    /**
     * Used when a key may already sit in spilled data or in an overflow block, where only the
     * companion's contains can tell.
     */
    private boolean putIfAbsent0(ByteReader theReader) throws IOException {
        try {
            // stop() runs in finally, so the bracket closes even when contains throws or returns
            // true.
            start();

            if(contains(theReader)){
                return false;
            }
        } finally {
            stop();
        }

        // The put happens after stop(), and put recomputes the hash context from the same reader.
        put(theReader);
        return true;
    }
}
