/*
 * Provides a general sortable array whose elements are ordered by a comparator over their data,
 * with no cached key in the address slots. Both append paths, from a ByteReader or from an object
 * with a writer factory, first call the tape's checkMemorySortedSeparatelyByte and then hand
 * storage to the base class. Sorter setup and iteration are delegated to the spilling-supported
 * array. That array is created by the two factory methods over the same address area, data
 * accessor and disk readers and writers. Constructors without a factory pass null, and those
 * without a tracker use OperationTracker.DEFAULT.
 */
package com.selrobex.memory.structure.impl.array.sorted;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.SkippingIterator;
import com.selrobex.memory.structure.impl.array.sorted.spilling.GenericSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.array.sorted.spilling.impl.SpillingSupportedSortableArrayImpl;
import com.selrobex.memory.structure.impl.tape.addressing.sort.GenericMemorySortableTape;
import com.selrobex.memory.structure.impl.tape.addressing.sort.impl.GenericSortableMemoryTape;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.SortableArray;

import java.io.IOException;

/**
 * Implementation of the sortable array
 *
 */
public final class SortableArrayImpl
        extends BaseConventionalSortableArray<GenericSpillingSupportedSortableArray, GenericMemorySortableTape, SortableArray>
        implements SortableArray {

    /**
     * Creates new sortable array, elements of this array could be compared separately using comparator
     *
     * @see #initSorter(SortOrder, com.selrobex.memory.structure.Comparator) how to init comparator
     */
    public SortableArrayImpl(final int theSpillingBufferSize, final MemoryContext theMemoryContext,
                             final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {

        // Passes a null collection factory and the default operation tracker.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, OperationTracker.DEFAULT);
    }

    /**
     * Keeps the caller's tracker but passes a null collection factory.
     */
    public SortableArrayImpl(final int theSpillingBufferSize, final MemoryContext theMemoryContext,
                             final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theOperationTracker) {

        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, theOperationTracker);
    }

    public SortableArrayImpl(final int theSpillingBufferSize, final MemoryContext theMemoryContext,
                             final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                             final CollectionFactory<SortableArray> theCollectionFactory) {

        // The factory is kept and the default operation tracker is used.
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCollectionFactory, OperationTracker.DEFAULT);
    }

    public SortableArrayImpl(final int theSpillingBufferSize, final MemoryContext theMemoryContext,
                             final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                             final CollectionFactory<SortableArray> theCollectionFactory, OperationTracker theOperationTracker) {

        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCollectionFactory, theOperationTracker);
    }

    @Override
    public void append(ByteReader theDataReader) throws IOException {
        // The tape check runs before the base append for every element read from a ByteReader.
        mConventionalMemorySortableTape.checkMemorySortedSeparatelyByte();
        super.append(theDataReader);
    }

    @Override
    public <T> void append(T theObject, ObjectWriterFactory<T> theFactory) throws IOException {
        // The object append path runs the same tape check, so elements from either path meet the
        // same condition before they are stored.
        mConventionalMemorySortableTape.checkMemorySortedSeparatelyByte();
        super.append(theObject, theFactory);
    }

    @Override
    public void initSorter(SortOrder theDirection, com.selrobex.memory.structure.Comparator theComparator) {
        // This class holds no sorter state; the direction and comparator go only to the spilling
        // array.
        mSpillingSupportedSortableArray.initSorter(theDirection, theComparator);
    }

    @Override
    public SkippingIterator getSkippingTapeIterator() {
        // read of the barrier field for memory visibility
        boolean aBarrier = mBarrier;

        return mSpillingSupportedSortableArray.getSkippingTapeIterator();
    }

    @Override
    public SkippingIterator createSkippingTapeIterator() {
        // read of the barrier field for memory visibility
        boolean aBarrier = mBarrier;

        return mSpillingSupportedSortableArray.createSkippingTapeIterator();
    }

    /**
     * Returns this instance as the collection the base class operates on.
     */
    @Override
    protected SortableArray getCollection() {
        return this;
    }

    @Override
    protected GenericMemorySortableTape createMemorySortableTape() {
        // The tape shares the address area and data accessor written by the base class, so it
        // addresses the same stored elements.
        return new GenericSortableMemoryTape(mAddressArea, mMemoryContext,
                mMemoryTypeUsageStrategy, mMemoryBlockChainFactory, mDataAreaAccessor);
    }

    @Override
    protected GenericSpillingSupportedSortableArray createSpillingSupportedSortableArray(
            GenericMemorySortableTape theMemorySortableTape, OperationTracker theOperationTracker) {

        // The spilling array receives the tape plus this class's addressing-file and data-block
        // readers and writers, so spilled and in-memory elements go through the same I/O objects.
        return new SpillingSupportedSortableArrayImpl(theMemorySortableTape,
                mAddressingSpaceDefaultFileReader, mAddressingSpaceDefaultFileWriter,
                mDiskDataBlocksReader, mDiskDataBlocksWriter, mSpillingBufferSize, theOperationTracker);
    }
}
