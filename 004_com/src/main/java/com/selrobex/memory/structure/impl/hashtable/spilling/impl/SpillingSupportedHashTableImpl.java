/*
 * Key/value variant of the spilling hash table. One disk iterator and one memory iterator are
 * built once and wrapped twice: a HashTableTapeIterator returned by lookUpByKey, and a
 * HashSetTapeIterator the base class uses for contains checks. A lookup resets the disk searcher
 * and the lookup iterator, then loads the key into the memory hash tape, and returns the same
 * iterator instance each time. start/stop open and close the disk iterator around the base
 * lifecycle, reset closes the iterators after the base reset, and dispose releases everything. The
 * factory overrides supply table-specific sorters, aggregators and input iterators.
 */
package com.selrobex.memory.structure.impl.hashtable.spilling.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.HashTable;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.memory.AggregatorMemoryTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.DiskTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.HashTableDiskTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.HashTableMemoryTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.HashTableTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.MemoryTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.hashset.HashSetTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.ConventionalHashTableMultiInputIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.HashTableMemoryInputIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.HashTableMultiInputIterator;
import com.selrobex.memory.structure.impl.hashtable.openaddressing.DefaultOpenAddressingTable;
import com.selrobex.memory.structure.impl.hashtable.spilling.ConventionalSpillingSupportedHashTable;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.ConventionalMemoryHashTape;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;
import com.selrobex.memory.structure.sort.sorters.heap.HashTableHeapSorter;
import com.selrobex.memory.structure.sort.sorters.quick.HashTableSorter;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Spilling supported hash table
 */
public final class SpillingSupportedHashTableImpl extends BaseConventionalSpillingSupportedHashTable implements ConventionalSpillingSupportedHashTable {

    /**
     * Built with false as its first argument, where the set variant passes true; exposed through
     * quickSorter().
     */
    private final HashTableSorter mQuickSorter;
    private final DiskTapeIterator mDiskIterator;
    /**
     * The same instance is returned by every lookUpByKey call, so a caller must finish reading one
     * result before asking for the next key.
     */
    private final TapeIterator mLookUpTapeIterator;
    private final CollectionIterator mContainsTapeIterator;

    public SpillingSupportedHashTableImpl(int theSpillingBufferSize, FileWriter theDiskDataBlocksWriter, FileReader theDiskDataBlocksReader, FileWriter theAddressingSpaceDefaultFileWriter, FileReader theAddressingSpaceDefaultFileReader, ConventionalMemoryHashTape theMemoryHashTable, MemoryContext theMemoryContext, MemoryBlockChainFactory theMemoryBlockChainFactory, OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theDiskDataBlocksWriter, theDiskDataBlocksReader, theAddressingSpaceDefaultFileWriter, theAddressingSpaceDefaultFileReader, theMemoryHashTable, theMemoryContext, theMemoryBlockChainFactory, theOperationTracker);
        mDiskIterator = createDiskIterator(theMemoryContext);
        // Both wrappers below wrap this same memory iterator and the same disk iterator, so a
        // lookup and a contains check are not independent of each other.
        final TapeIterator aMemoryIterator = createMemoryIterator(theMemoryContext);
        mLookUpTapeIterator = new HashTableTapeIterator(
                mDiskIterator,
                aMemoryIterator);
        mContainsTapeIterator = new HashSetTapeIterator(
                mDiskIterator,
                aMemoryIterator
        );
        mQuickSorter = new HashTableSorter(
                false,
                mDataMemoryBlockChainHolder,
                mMemoryContext,
                mMemoryBlockChainFactory);
        mAggregatorMainIterator.setUniquenessMode(true);
    }

    @Override
    protected CollectionIterator getContainsIterator() {
        return mContainsTapeIterator;
    }

    @Override
    public TapeIterator lookUpByKey(ByteReader theKeyReader) {
        // The base class check runs before any iterator state is touched.
        checkTableForLookUp();
        // The searcher and the lookup iterator are reset before the key is set, so the new key
        // starts a fresh traversal instead of continuing the previous one.
        mDiskIterator.resetSearcher();
        mLookUpTapeIterator.reset();
        // The key goes into the memory hash tape's context rather than into the iterator; the
        // returned iterator reads what that context selects.
        mMemoryHashTape.initContext(theKeyReader);
        return mLookUpTapeIterator;
    }

    @Override
    public void start() {
        super.start();
        mDiskIterator.openResources();
    }

    @Override
    public void stop() {
        super.stop();
        mDiskIterator.closeResources();
    }

    @Override
    protected boolean isKeyUnique() {
        return false;
    }

    @Override
    public void reset() {
        // The base state is cleared first, then both iterators are closed.
        super.reset();
        try {
            mDiskIterator.close();
            mLookUpTapeIterator.close();
        } catch (final IOException theE) {
            // IOException from closing is rethrown through Utilities.rethrow, so reset itself
            // declares no checked exception.
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        mQuickSorter.dispose();
        mDiskIterator.dispose();
        mLookUpTapeIterator.dispose();
        mContainsTapeIterator.dispose();
    }

    @Override
    protected HashTableHeapSorter createHeapSorter(MemoryContext theMemoryContext) {
        // The heap sorter gets false here, matching the quick sorter flag for this variant.
        return new HashTableHeapSorter(theMemoryContext, false);
    }

    @Override
    protected AggregatorMemoryTapeIterator createMemoryAggregatorIterator(MemoryContext theMemoryContext) {
        // The aggregator gets its own DefaultOpenAddressingTable sized to the block size, apart
        // from the table shared by the memory and input iterators.
        return new HashTableMemoryTapeIterator(
                new DefaultOpenAddressingTable(mMemoryHashComparator, theMemoryContext.getBlockSize()),
                mPartitionsArea,
                mOverFlowPartitionsArea,
                mDataMemoryBlockChainHolder,
                mHashTableContext,
                theMemoryContext
        );
    }

    @Override
    protected ConventionalSegmentedTapeIterator createDiskAggregatorIterator(HashTableMultiInputIterator theDiskMultiInputIterator) {
        // Reads aggregated data back from disk through both the data-block reader and the
        // addressing-space reader, fed by the multi-input iterator the base class passes in.
        return new HashTableDiskTapeIterator(
                mDiskDataBlocksReader,
                mAddressingSpaceDefaultFileReader,
                mDataMemoryBlockChainHolder,
                mPartitionsArea,
                theDiskMultiInputIterator
        );
    }

    @Override
    protected Class<?> getCollectionClass() {
        return HashTable.class;
    }

    @Override
    protected HashTableSorter quickSorter() {
        return mQuickSorter;
    }

    @Override
    protected TapeIterator createMemoryIterator(MemoryContext theMemoryContext) {
        // Built over the shared open addressing table, cast to ConventionalOpenAddressingTable;
        // the cast throws ClassCastException if the base class holds another table type.
        return new MemoryTapeIterator(
                mPartitionsArea,
                mOverFlowPartitionsArea,
                mMemoryHashComparator,
                (ConventionalOpenAddressingTable) mOpenAddressingTable,
                mDataMemoryBlockChainHolder,
                mHashTableContext,
                theMemoryContext,
                false
        );
    }

    @Override
    protected ConventionalHashTableMultiInputIterator createMemoryInputIterator() {
        // Builds the memory-side input iterator from the partition supplier, the overflow
        // partitions area and the shared open addressing table.
        return new HashTableMemoryInputIterator(
                16,
                4,
                mPartitionSupplier,
                mOverFlowPartitionsArea,
                mMemoryContext,
                mDataMemoryBlockChainHolder,
                mOpenAddressingTable
        );
    }
}
