/*
 * Hash-set variant of the spilling hash table, with no separate values, only membership. The
 * constructor builds one disk iterator and one memory iterator and wraps both in a single
 * HashSetTapeIterator, which the base class uses for contains checks. It also switches the base
 * aggregator iterator to uniqueness mode and creates a quick sorter. The disk iterator follows the
 * table lifecycle: its resources open after the base start, close after the base stop, and it is
 * released in dispose with the sorter and the contains iterator. The overridden factory methods
 * give the base class the set-specific aggregator and memory iterators.
 */
package com.selrobex.memory.structure.impl.hashtable.spilling.impl;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.HashSet;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.hashtable.iterator.DiskTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.hashset.HashSetAggregatorTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.hashset.HashSetMemoryTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.hashset.HashSetTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.openaddressing.DefaultOpenAddressingTable;
import com.selrobex.memory.structure.impl.hashtable.spilling.ConventionalSpillingSupportedHashSet;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.ConventionalMemoryHashTape;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;
import com.selrobex.memory.structure.sort.sorters.quick.HashTableSorter;

/**
 * Spilling supported hash set
 */
public final class SpillingSupportedHashSetImpl extends BaseConventionalSpillingSupportedHashTable implements ConventionalSpillingSupportedHashSet {

    /**
     * Built with true as its first argument, where the hash table variant passes false; the base
     * class reaches it through quickSorter().
     */
    private final HashTableSorter mQuickSorter;
    /**
     * Shared by the contains iterator and the lifecycle methods; its resources are only open
     * between start and stop.
     */
    private final DiskTapeIterator mDiskIterator;
    private final CollectionIterator mElementsTapeIterator;

    public SpillingSupportedHashSetImpl(int theSpillingBufferSize, FileWriter theDiskDataBlocksWriter, FileReader theDiskDataBlocksReader, FileWriter theAddressingSpaceDefaultFileWriter, FileReader theAddressingSpaceDefaultFileReader, ConventionalMemoryHashTape theMemoryHashTable, MemoryContext theMemoryContext, MemoryBlockChainFactory theMemoryBlockChainFactory, OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theDiskDataBlocksWriter, theDiskDataBlocksReader, theAddressingSpaceDefaultFileWriter, theAddressingSpaceDefaultFileReader, theMemoryHashTable, theMemoryContext, theMemoryBlockChainFactory, theOperationTracker);
        mDiskIterator = createDiskIterator(theMemoryContext);
        // Contains checks go through disk and memory data together, so a key spilled to disk is
        // still found.
        mElementsTapeIterator = new HashSetTapeIterator(
                mDiskIterator,
                createMemoryIterator(theMemoryContext)
        );
        // Uniqueness mode is turned on for the base aggregator iterator, in line with set
        // semantics.
        mAggregatorMainIterator.setUniquenessMode(true);
        mQuickSorter = new HashTableSorter(
                true,
                mDataMemoryBlockChainHolder,
                mMemoryContext,
                mMemoryBlockChainFactory);
    }

    @Override
    protected CollectionIterator getContainsIterator() {
        return mElementsTapeIterator;
    }

    @Override
    protected HashTableSorter quickSorter() {
        return mQuickSorter;
    }

    @Override
    public void start() {
        super.start();
        // Base start runs first, then the disk iterator opens its resources; stop keeps the same
        // order, so the base table is never started with the disk iterator already open.
        mDiskIterator.openResources();
    }

    @Override
    public void stop() {
        super.stop();
        mDiskIterator.closeResources();
    }

    @Override
    protected boolean isKeyUnique() {
        // Returns false, as the hash table variant also does.
        return false;
    }

    @Override
    public void dispose() {
        super.dispose();
        mQuickSorter.dispose();
        mDiskIterator.dispose();
        mElementsTapeIterator.dispose();
    }

    @Override
    protected ConventionalSegmentedTapeIterator createMemoryAggregatorIterator(MemoryContext theMemoryContext) {
        // The aggregator gets a fresh DefaultOpenAddressingTable sized to the memory block size,
        // separate from the mOpenAddressingTable that the memory iterator uses.
        return new HashSetAggregatorTapeIterator(
                new DefaultOpenAddressingTable(mMemoryHashComparator, theMemoryContext.getBlockSize()),
                mPartitionsArea,
                mOverFlowPartitionsArea,
                mDataMemoryBlockChainHolder,
                mHashTableContext,
                theMemoryContext
        );
    }

    @Override
    protected CollectionIterator createMemoryIterator(MemoryContext theMemoryContext) {
        return new HashSetMemoryTapeIterator(
                mPartitionsArea,
                mOverFlowPartitionsArea,
                mMemoryHashComparator,
                (ConventionalOpenAddressingTable) mOpenAddressingTable,
                mHashTableContext);
    }

    @Override
    protected Class<?> getCollectionClass() {
        // Reports the HashSet interface as the collection type served by this implementation.
        return HashSet.class;
    }
}
