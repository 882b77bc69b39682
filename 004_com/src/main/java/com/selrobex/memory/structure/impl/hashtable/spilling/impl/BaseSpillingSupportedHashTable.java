/*
 * Spills an in-memory hash table to disk and reloads an index of what was spilled. Spilling runs
 * in three steps: sort each memory block in place, merge the sorted blocks partition by partition
 * through a heap sorter into a new index file, then load as much of that file's segment index as
 * memory allows. The partition areas, open addressing table and shared counters all come from one
 * memory hash tape. A small status field gates lookup, reset and disposal. Subclasses supply the
 * iterators, sorters, output collector and index loading.
 */
package com.selrobex.memory.structure.impl.hashtable.spilling.impl;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.OutputCollector;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.HashTableContext;
import com.selrobex.memory.structure.impl.hashtable.spilling.SpillingSupportedHashTable;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.MemoryHashTape;
import com.selrobex.memory.structure.openaddressing.OpenAddressingTable;
import com.selrobex.memory.structure.sort.iterator.MultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.Sorter;
import com.selrobex.memory.structure.sort.sorters.quick.BasePower2SlotSorter;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.File;

import org.apache.commons.lang3.mutable.MutableLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type parameters tie the iterator, in-block quick sorter, output collector, heap sorter and
 * open addressing table to the hash tape that owns the table and its context, so subclasses can
 * stay fully typed.
 */
@SuppressWarnings({"unchecked"})
abstract class BaseSpillingSupportedHashTable<I extends MultiInputIterator,
        S extends BasePower2SlotSorter<MemoryBlock>,
        O extends OutputCollector,
        H extends Sorter<I, O>,
        OT extends OpenAddressingTable<MemoryBlock>,
        HC extends HashTableContext,
        M extends MemoryHashTape<OT, HC>> implements SpillingSupportedHashTable {

    private final Logger mLogger = LoggerFactory.getLogger(getCollectionClass());

    /**
     * Status of the collection
     */
    private STATUS mStatus = STATUS.ACTIVE;

    /**
     * File directory where the collection will be storing it's data on spilling
     */
    protected final File mBaseDir;

    // Stays at the dummy index until gotoId selects a tape; the id is also passed to the disk
    // writer when naming the index file.
    protected int mId = Utilities.DUMMY_INDEX;

    protected final H mHeapSorter;
    protected final M mMemoryHashTape;
    protected final int mSortingChunkSize;
    protected final OT mOpenAddressingTable;
    protected final MemoryIndex mMemoryIndex;
    protected final OperationTracker mOperationTracker;
    protected final PartitionsArea mPartitionsArea;
    protected final MemoryContext mMemoryContext;
    protected final MemoryBlockAddressArea mOverFlowPartitionsArea;
    protected final MemoryBlockChainFactory mMemoryBlockChainFactory;
    protected final FileWriter mAddressingSpaceDefaultFileWriter;
    protected final FileReader mAddressingSpaceDefaultFileReader;

    // Reset to zero at the start of every doSortAndSpill.
    protected final MutableLong mSpilledBytesCount = new MutableLong(0L);
    // Per-partition tally, zeroed before each partition is spilled and read back right after;
    // whatever the spill adds in between becomes that partition's element count.
    protected final MutableLong mPartitionSpilledElementsCount = new MutableLong(0L);
    // Holds the address partition currently being spilled, set before each heap-sort pass; dispose
    // clears it.
    protected final ObjectSupplier<MemoryBlock> mPartitionSupplier = new ObjectSupplier<>();

    protected abstract Class<?> getCollectionClass();

    public BaseSpillingSupportedHashTable(int theSpillingBufferSize,
                                          FileWriter theAddressingSpaceDefaultFileWriter,
                                          FileReader theAddressingSpaceDefaultFileReader,
                                          M theMemoryHashTape,
                                          MemoryContext theMemoryContext,
                                          MemoryBlockChainFactory theMemoryBlockChainFactory,
                                          OperationTracker theOperationTracker) {


        // The spilling directory, index and heap sorter use the parameter context, while
        // mMemoryContext is taken from the tape.
        mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);

        mBaseDir = theMemoryContext.getSpillingDirectory();
        mMemoryHashTape = theMemoryHashTape;
        mSortingChunkSize = theSpillingBufferSize;
        mMemoryContext = theMemoryHashTape.getMemoryContext();
        mMemoryBlockChainFactory = theMemoryBlockChainFactory;

        mAddressingSpaceDefaultFileReader = theAddressingSpaceDefaultFileReader;
        mAddressingSpaceDefaultFileWriter = theAddressingSpaceDefaultFileWriter;

        // This abstract call runs before any subclass constructor body, so implementations can
        // rely only on the parameter and the fields assigned above.
        mHeapSorter = createHeapSorter(theMemoryContext);
        mPartitionsArea = theMemoryHashTape.getTapeArea();
        mOverFlowPartitionsArea = theMemoryHashTape.getOverFlowPartitionsArea();
        mOpenAddressingTable = theMemoryHashTape.getOpenAddressingTable();
        mMemoryIndex = new MemoryIndex(theMemoryBlockChainFactory, theMemoryContext);

    }

    protected abstract I createBlobIterator();

    protected abstract I createMemoryDiskIterator();

    protected abstract boolean hasMemoryElements();

    protected abstract I getDualMultiInputIterator();

    protected abstract I getBlobMultiInputIterator();

    // Rebuilds the index memory from scratch, taking blocks until the required count is reached or
    // obtainNext reports none left; it may end with fewer blocks, or none.
    private void acquireMemoryForIndex(long theRequiredBlocksCount) {
        mMemoryIndex.reset();
        while (mMemoryIndex.size() < theRequiredBlocksCount && mMemoryIndex.obtainNext()) {
            // NOTHING TODO
        }
    }

    // Sizes the in-memory index at 8 bytes per spilled segment and fills as much of it as fits
    // from the current spilled file.
    protected void loadIndexToMemory() {
        try {
            long aTotalSegmentCount = 0L;
            // With no partition blocks, the total comes from the area-level count that
            // spillPartition writes for the unpartitioned case; otherwise each partition's header
            // count is summed.
            if(mPartitionsArea.isEmpty()) {
                aTotalSegmentCount = mPartitionsArea.get().getTotalSpilledElementsCount();
            } else {
                for(MemoryBlock aAddressPartition : mPartitionsArea) {
                    // header offset 24 holds the partition's spilled elements count
                    aTotalSegmentCount += aAddressPartition.getHeader().getLong(24L);
                }
            }

            if(aTotalSegmentCount == 0) {
                return;
            }

            // Segments times 8 bytes, rounded up to whole blocks: 1000 segments need 8000 bytes,
            // and with 4096-byte blocks (bit position 12) that is 1 full block plus 1 for the
            // 3904-byte remainder, 2 in all.
            long aTotalRequiredMemory = Utilities.multiplyLongPowerOfTwoAsLong(aTotalSegmentCount, 3);
            long aRequiredBlocksCount =  Utilities.divideLongPowerOfTwoAsLong(aTotalRequiredMemory, mMemoryContext.getBlockSizeBitPosition())
                    + (Utilities.maskLongPowerOfTwoAsLong(aTotalRequiredMemory, mMemoryContext.getBlockSizeMask()) == 0 ? 0 : 1);


            acquireMemoryForIndex(aRequiredBlocksCount);

            // When no free block could be obtained, the subclass may take memory from data blocks
            // instead.
            if(mMemoryIndex.size() == 0) {
                tryAcquireFromDataBlocks(aRequiredBlocksCount);
            }

            if(mMemoryIndex.size() > 0) {
                SpillingUtil.openDiskReader(mAddressingSpaceDefaultFileReader, mPartitionsArea.get());

                try {
                    // Caps the load at the number of 8-byte entries the acquired memory holds, so
                    // a partial index is loaded when memory falls short.
                    long aRequiredSegmentCount = Math.min(aTotalSegmentCount, Utilities.divideLongPowerOfTwoAsLong(mMemoryIndex.length(), 3));
                    mMemoryIndex.reset();
                    loadIndex(mMemoryIndex, aRequiredSegmentCount);
                } finally {
                    mAddressingSpaceDefaultFileReader.close();
                }
            }
        } catch (Throwable theThrowable) {
            throw Utilities.rethrow(theThrowable);
        }
    }

    protected abstract void tryAcquireFromDataBlocks(long theRequiredBlocksCount) ;

    protected abstract void loadIndex(MemoryIndex theMemoryIndex, long theRequiredSegmentCount) ;

    /**
     * Spills the data to the disk
     */
    @Override
    public void spillToTheDisk() {
        // Does nothing when the table holds no memory elements, so neither the tracker nor the
        // files are touched.
        if(hasMemoryElements()) {
            try {
                mOperationTracker.onStart(OperationType.SPILLING);
                logTapeSpilling();

                try {
                    mOperationTracker.onStart(OperationType.SORTING);
                	// Blocks must be sorted before the merge, since the dual iterator reads each
                	// block's slots in order.
                	sortDataInBlocks();
                } finally {
                	mOperationTracker.onDone(OperationType.SORTING);
                }

                sortAndSpill(getDualMultiInputIterator());

                loadIndexToMemory();

            } finally {
                // Runs even on failure, so the tape's hash table context, changed per partition
                // during the spill, is restored.
                mMemoryHashTape.restoreHashTableContext();
                mOperationTracker.onDone(OperationType.SPILLING);
            }
        }
    }

    /**
     * Spill the tape content to the disk in sorted order
     * @param theDualMultiInputIterator the dual multi input iterator
     */
    protected void sortAndSpill(I theDualMultiInputIterator) {
        // The reader is opened on the previous spilled file and the writer on a new one, so old
        // spilled data and memory data can merge into a single new file.
        openIndexReader();

        File aIndexFile = openIndexWriter();

        try {
            doSortAndSpill(theDualMultiInputIterator);
        } finally {
            // Runs even if spilling fails, closing both handles before the old file is deleted and
            // replaced by the new index file.
            onSpillingDone(aIndexFile);
        }
    }

    protected void openIndexReader() {
        SpillingUtil.openDiskReader(mAddressingSpaceDefaultFileReader, mPartitionsArea.get());
    }

    protected File openIndexWriter() {
        return SpillingUtil.openDiskWriter(mAddressingSpaceDefaultFileWriter, mId, mBaseDir);
    }

    /**
     * Sorts hashtable data and spill the content to the disk
     * @param theDualMultiInputIterator the dual multi input iterator
     */
    protected void doSortAndSpill(I theDualMultiInputIterator) {
        // Running byte offset of each partition within the new file; each partition's start offset
        // is written into its header.
        long aSpilledBytesCount = 0L;

        mSpilledBytesCount.setValue(0L);

        mHeapSorter.setChunkSize(mSortingChunkSize);

        // no partitions: spill everything as partition 0
        if(mPartitionsArea.getPartitionsCount() == 0) {
            // The unpartitioned case skips the overflow-area disposal that follows the loop.
            spillPartition(theDualMultiInputIterator, aSpilledBytesCount, 0);
            return;
        }

        for (int aPartitionId=0; aPartitionId<mPartitionsArea.getPartitionsCount(); aPartitionId++) {
            // With two partitions, partition 0 starts at offset 0, and if its elements take 400
            // bytes, partition 1 starts at 400.
            aSpilledBytesCount = spillPartition(theDualMultiInputIterator, aSpilledBytesCount, aPartitionId);
        }

        // The overflow blocks are released only once every partition has been merged out of them.
        mOverFlowPartitionsArea.disposeMemory(mOverFlowPartitionsArea.getId());
    }

    protected void onSpillingDone(File theIndexFile) {
        SpillingUtil.close(mAddressingSpaceDefaultFileWriter);
        SpillingUtil.close(mAddressingSpaceDefaultFileReader);
        // The previous spilled file is deleted only after the reader on it is closed.
        SpillingUtil.deleteFile(mPartitionsArea.get().getSpilledFile());
        mPartitionsArea.get().setSpilledFile(theIndexFile);
    }

    protected long spillPartition(I theDualMultiInputIterator, long theSpilledBytesCount, int thePartitionId) {
        // The context keeps the tape's partition id only for the partition the tape currently
        // points at; every other partition gets the dummy index.
        mMemoryHashTape.getHashTableContext().setPartitionId(thePartitionId == mMemoryHashTape.getPartitionId() ?
                mMemoryHashTape.getPartitionId() : Utilities.DUMMY_INDEX);
        mPartitionSpilledElementsCount.setValue(0L);
        // May be null when the tape has no partition blocks; the counts then go to the area-level
        // fields instead of a header.
        MemoryBlock aAddressPartition = mMemoryHashTape.getPartition(thePartitionId);
        doSpillPartition(theDualMultiInputIterator, aAddressPartition);

        if(aAddressPartition != null) {
            mMemoryHashTape.resetPartition(aAddressPartition);
        }

        long aPartitionSpilledElementsCount = mPartitionSpilledElementsCount.getValue();

        if (aAddressPartition != null) {
            // header offset 16: spilled bytes offset, offset 24: spilled elements count
            aAddressPartition.getHeader().putLong(16L, theSpilledBytesCount);
            aAddressPartition.getHeader().putLong(24L, aPartitionSpilledElementsCount);
        } else {
            mPartitionsArea.get().setMemoryElementsCount(0L);
            mPartitionsArea.get().setTotalSpilledElementsCount(aPartitionSpilledElementsCount);
        }

        long aPartitionSpilledBytesCount = calculateSpilledPartitionBytes(aPartitionSpilledElementsCount);
        return theSpilledBytesCount + aPartitionSpilledBytesCount;
    }

    protected abstract long calculateSpilledPartitionBytes(long aPartitionSpilledElementsCount);

    protected abstract S quickSorter();

    // Publishes the partition through the shared supplier before the heap sorter drains the
    // iterator into the collector.
    protected void doSpillPartition(I theDualMultiInputIterator, MemoryBlock theAddressPartition) {
        mPartitionSupplier.set(theAddressPartition);
        mHeapSorter.assembleAll(theDualMultiInputIterator, getOutputCollector());
    }

    /**
     * Sorts the data in memory blocks.
     */
    private void sortDataInBlocks() {
        sortBlocksInArea(mPartitionsArea);
        sortBlocksInArea(mOverFlowPartitionsArea);
    }

    // Each block is loaded into the open addressing table; blocks with zero slots are skipped and
    // not counted by the tracker.
    private void sortBlocksInArea(DataArea theDataArea) {
        S aQuickSorter = quickSorter();
        for(MemoryBlock aAddressPartition: theDataArea) {
            mOpenAddressingTable.setMemoryAccessor(aAddressPartition);
            int aSlotCount = mOpenAddressingTable.getSlotsCount();
            if(aSlotCount > 0) {
            	mOperationTracker.onNext(OperationType.SORTING);
                aQuickSorter.gotoSource(aAddressPartition);
                // The slot count is read before compaction, and the sorter then sorts slots 0 up
                // to that count.
                mOpenAddressingTable.compactTable();
                aQuickSorter.sort(0L, aSlotCount);
            }
        }
    }

    protected abstract O getOutputCollector();

    protected abstract I createMemoryInputIterator();

    @Override
    public void reset() {

        // A disposed collection cannot be reset; any other status returns to active.
        if(mStatus == STATUS.DISPOSED) {
            throw new IllegalStateException("Collection has already been disposed");
        }

        setActive();

        mMemoryHashTape.resetPartitions();
        getDualMultiInputIterator().reset();
        getBlobMultiInputIterator().reset();

        // Both file handles are closed so that the next spill reopens them on the proper files.
        SpillingUtil.close(mAddressingSpaceDefaultFileWriter);
        SpillingUtil.close(mAddressingSpaceDefaultFileReader);
    }

    @Override
    public void dispose() {
        // The status is set first, so any later reset call throws.
        setDisposed();
        mHeapSorter.dispose();
        mMemoryIndex.dispose();
        mPartitionSupplier.set(null);

        getDualMultiInputIterator().dispose();
        getBlobMultiInputIterator().dispose();
    }

    private void logTapeSpilling() {
        if(mLogger.isDebugEnabled()) {
            mLogger.debug("Collection " + (getCollectionClass()) + " started spilling process ... ");
        }
    }

    // Only the opened status passes; the active, iterating and disposed states all throw.
    protected void checkTableForLookUp() {
        if(!isOpened()) {
            throw new IllegalStateException("HashTable should be opened for lookup - use start method");
        }
    }

    protected abstract H createHeapSorter(MemoryContext theMemoryContext);

    @Override
    public void setOpened() {
        mStatus = STATUS.OPENED;
    }

    @Override
    public void setDisposed() {
        mStatus = STATUS.DISPOSED;
    }

    @Override
    public void setActive() {
        mStatus = STATUS.ACTIVE;
    }

    @Override
    public void setIterating() {
        mStatus = STATUS.ITERATING;
    }

    @Override
    public boolean isActive() {
        return mStatus == STATUS.ACTIVE;
    }

    @Override
    public boolean isDisposed() {
        return mStatus == STATUS.DISPOSED;
    }

    @Override
    public boolean isOpened() {
        return mStatus == STATUS.OPENED;
    }

    @Override
    public boolean isIterating() {
        return mStatus == STATUS.ITERATING;
    }

    @Override
    public void gotoId(int theId) {
        mId = theId;
        mMemoryHashTape.gotoTape(theId);

        // Selecting the dummy id switches the tape but leaves the status unchanged.
        if(theId != Utilities.DUMMY_INDEX) {
            setActive();
        }
    }

    @Override
    public int getId() {
        return mId;
    }

    /**
     * Enumeration of collection statuses
     */
    private static enum STATUS {
        ACTIVE,
        DISPOSED,
        OPENED,
        ITERATING
    }
}
