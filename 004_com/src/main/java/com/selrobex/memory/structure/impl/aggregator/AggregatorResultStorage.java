/*
 * Stores aggregator output as tapes of elements, each taking its length plus 8 bytes, that spill
 * from memory blocks to a disk file, and reads a tape back in address order. The byte count of
 * elements still in memory is tracked per tape: writes add to it, spilling clears it, and
 * switching arrays saves and restores it by data chain. The iterator reads addresses below the
 * spilled byte total from disk and the next mMemoryElementsBytesCount bytes from memory blocks.
 */
package com.selrobex.memory.structure.impl.aggregator;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Array;
import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInputFactory;
import com.selrobex.memory.structure.impl.hashtable.iterator.HashTableDiskMultiInputIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.HashTableMultiInputIterator;
import com.selrobex.memory.structure.impl.tape.ConventionalSpillingSupportedTape;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.iterator.ConventionalAddressableTapeIterator;
import com.selrobex.memory.structure.sort.iterator.ConventionalMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.MemoryChainMultiInputIterator;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

public final class AggregatorResultStorage extends ConventionalSpillingSupportedTape<Array> implements Array {

    /**
     * Bytes of the current tape's in-memory elements; the iterator uses it as the length of the
     * memory address range.
     */
    private long mMemoryElementsBytesCount;
    // In-memory byte counts of the tapes that are not current, keyed by their data chain.
    private final Map<MemoryBlockChain, Long> mMemoryElementsBytesCounts = new IdentityHashMap<>();

    private final ConventionalAddressableTapeIterator<HashTableTapeElementInput> mIterator;
    protected final HashTableMultiInputIterator mDiskInputIterator;
    protected final ConventionalMultiInputIterator mMemoryChainMultiInputIterator;

    public AggregatorResultStorage(int spillingBufferSize, MemoryContext theMemoryContext,
                                   MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theOperationTracker) {
        super(spillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, theOperationTracker);
        mDiskInputIterator = new HashTableDiskMultiInputIterator(mMemoryBlockChainFactory,
                mDiskDataBlocksReader, theMemoryContext);
        mMemoryChainMultiInputIterator = new MemoryChainMultiInputIterator(mDataAreaAccessor, theMemoryContext);
        // Built last because the iterator's constructor calls reset(), and its reset0 uses both
        // multi-input iterators, which must already be assigned.
        mIterator = new DefaultAddressableTapeIterator();
    }

    @Override
    public int createArray() {
        return super.createTape();
    }

    @Override
    public void gotoArray(int id) {
        // Park the outgoing tape's count under its chain before super.gotoTape replaces
        // mDataMemoryBlockChain, then take the new tape's count back out, or 0 for a tape with no
        // saved count.
        mMemoryElementsBytesCounts.put(mDataMemoryBlockChain, mMemoryElementsBytesCount);
        super.gotoTape(id);
        final Long aCount = mMemoryElementsBytesCounts.remove(mDataMemoryBlockChain);
        mMemoryElementsBytesCount = aCount == null ? 0L : aCount;
    }

    @Override
    protected void writeBytes(ByteReader theReader) throws IOException {
        super.writeBytes(theReader);
        // The extra 8 must match the 8 that setNextAddress adds per element, or the memory range
        // end would not fall on an element boundary.
        mMemoryElementsBytesCount += theReader.length() + 8;
    }

    @Override
    protected void spillTapeToTheDisk() {
        // Spilling moves the in-memory elements out, so the memory byte count starts again from
        // zero.
        mMemoryElementsBytesCount = 0;
        super.spillTapeToTheDisk();
    }

    /**
     * Obtains theAcquiredBlocksCount blocks from the chain's start; on the first failure the whole
     * chain is disposed and false returned, otherwise it is rewound so writing begins at its first
     * block. A count of 0 or less just resets and returns true.
     */
    boolean acquireBlocks(int theAcquiredBlocksCount) {
        mDataMemoryBlockChain.reset();
        for (int i = 0; i < theAcquiredBlocksCount; i++) {
            if (!mDataMemoryBlockChain.obtainNext()) {
                mDataMemoryBlockChain.dispose();
                return false;
            }
        }
        mDataMemoryBlockChain.reset();
        return true;
    }

    void passSpilledFile(MemoryBlockChain theDataMemoryBlockChain) {
        mMemoryElementsBytesCount = 0;
        mDataMemoryBlockChain.reset();
        // Takes over the spilled file: the source chain's reference is cleared so only this chain
        // holds it, then the disk totals are copied so addresses below the spilled byte count read
        // from it.
        mDataMemoryBlockChain.setSpilledFile(theDataMemoryBlockChain.getSpilledFile());
        theDataMemoryBlockChain.setSpilledFile(null);
        mDataMemoryBlockChain.setTotalSpilledBytes(theDataMemoryBlockChain.getTotalSpilledBytes());
        mDataMemoryBlockChain.setActualBlocksCount(theDataMemoryBlockChain.getActualBlocksCount());
        mDataMemoryBlockChain.setTotalElementsCount(theDataMemoryBlockChain.getTotalElementsCount());
    }

    public void releaseUnUsedBlocks() {
        mDataMemoryBlockChain.releaseUnusedBlocks();
    }

    @Override
    public ConventionalAddressableTapeIterator<HashTableTapeElementInput> getTapeIterator() {
        // The same iterator instance is rewound and returned on every call, so a second call
        // restarts any earlier caller's iteration.
        mIterator.reset();
        return mIterator;
    }

    @Override
    protected <TT> void spillBlob(TT theObject, ObjectWriterFactory<TT> theFactory) throws IOException {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    protected void spillBlob(ByteReader theDataReader) throws IOException {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public void dispose(int theId) {
        super.dispose(theId);
        mIterator.dispose();
        mDiskInputIterator.dispose();
        mMemoryElementsBytesCount = 0;
        mMemoryChainMultiInputIterator.dispose();
    }

    @Override
    protected Array getCollection() {
        return this;
    }

    private final class DefaultAddressableTapeIterator extends BaseConventionalTapeIterator<HashTableTapeElementInput>
            implements ConventionalAddressableTapeIterator<HashTableTapeElementInput> {

        private boolean mActive;
        private long mCurrentAddress;
        private final HashTableTapeElementInputFactory mTapeElementInputFactory;

        private DefaultAddressableTapeIterator() {
            reset();
            mTapeElementInputFactory = new DefaultHashTableTapeElementInputFactory(mMemoryContext,
                    mMemoryBlockChainFactory);
        }

        @Override
        public boolean hasNext0() {
            // The disk reader is opened lazily on the first hasNext0 after a reset.
            if (!mActive) {
                activate();
            }
            // Disk elements are read in file order by the disk multi-input iterator, so
            // mCurrentAddress must keep pace with the reader.
            if (mCurrentAddress < mDataMemoryBlockChain.getTotalSpilledBytes()) {
                mDiskInputIterator.next(0);
                mTapeElementInput = mDiskInputIterator.getInput(0);
                setNextAddress();
                return true;
            } else if (mCurrentAddress < mDataMemoryBlockChain.getTotalSpilledBytes() + mMemoryElementsBytesCount) {
                // The memory-relative address is split by the power-of-two block size into a block
                // index and offset; with 4096-byte blocks, relative address 5000 is block 1,
                // offset 904.
                long aMemoryAddress = mCurrentAddress - mDataMemoryBlockChain.getTotalSpilledBytes();
                int aSrcBlockOffset = Utilities.maskLongPowerOfTwoAsInt(aMemoryAddress, blockSizeMask());
                int aSrcBlockIndex = Utilities.divideLongPowerOfTwoAsInt(aMemoryAddress, blockSizeBitPosition());
                mTapeElementInput = mTapeElementInputFactory.createMemoryInput(mDataMemoryBlockChain, aSrcBlockOffset, aSrcBlockIndex);
                setNextAddress();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public HashTableTapeElementInput next0() {
            return mTapeElementInput;
        }

        @Override
        public void reset0() {
            mActive = false;
            mCurrentAddress = 0L;
            mDiskInputIterator.reset();
            mMemoryChainMultiInputIterator.reset();
            // Closing the reader pairs with activate reopening it on the next iteration.
            SpillingUtil.close(mDiskDataBlocksReader);
        }

        @Override
        public void gotoAddress(long theElementAddress) {
            setInitialState();
            // Only disk addresses need the reader moved and the disk iterator reset; a memory
            // address is resolved from mCurrentAddress on the next hasNext0.
            if (theElementAddress < mDataMemoryBlockChain.getTotalSpilledBytes()) {
                try {
                    mDiskDataBlocksReader.setPosition(theElementAddress);
                } catch (IOException theE) {
                    throw Utilities.rethrow(theE);
                }
                mDiskInputIterator.reset();
            }
            mCurrentAddress = theElementAddress;
        }


        @Override
        public void close0() throws IOException {
            reset0();
        }

        @Override
        public void dispose0() {
            reset0();
            mTapeElementInputFactory.dispose();
        }

        private void activate() {
            openDiskReader();
            mActive = true;
        }

        private void setNextAddress() {
            // Steps past the element just produced: 8 bytes plus its length, the same footprint
            // writeBytes counts.
            mCurrentAddress += 8 + mTapeElementInput.getElementLength();
        }

    }

}
