/*
 * Collects records of three longs in an in-memory sortable tape and moves data to disk when memory
 * runs out, so appends can continue. append writes to the tape held in mMemorySortableTape and
 * falls back to spilling. The two protected factory methods create that tape and the spilling
 * array that wraps it, using fields of the base class. Iteration, sorter setup and comparator
 * setup are all forwarded to mSpillingSupportedSortableArray, so that array has to exist before
 * any of them is called.
 */
package com.selrobex.memory.structure.impl.array.sorted.multiple;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.TripleLongSkippingIterator;
import com.selrobex.memory.structure.TripleLongTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.spilling.impl.multiple.TripleLongSpillingSupportedSortableArrayImpl;
import com.selrobex.memory.structure.impl.array.sorted.spilling.multiple.TripleLongSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.tape.OutOfMemoryException;
import com.selrobex.memory.structure.impl.tape.addressing.sort.impl.TripleLongSortableMemoryTape;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.TripleLongSortOrder;
import com.selrobex.memory.structure.sort.TripleLongSortableArray;

import java.io.IOException;

public final class TripleLongSortableArrayImpl extends BaseMultipleLongSortableArray<TripleLongSpillingSupportedSortableArray,
                                                                                    TripleLongSortableMemoryTape,
                                                                                    TripleLongTapeIterator,
                                                                                    TripleLongSkippingIterator,
                                                                                    TripleLongSortableArray>
        implements TripleLongSortableArray {

    /**
     * Passes null as the collection factory and OperationTracker.DEFAULT as the tracker; the other
     * shorter constructors likewise fill in a default for whichever of the two they omit.
     */
    public TripleLongSortableArrayImpl(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, OperationTracker.DEFAULT);
    }

    public TripleLongSortableArrayImpl(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, CollectionFactory<TripleLongSortableArray> theCollectionFactory) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCollectionFactory, OperationTracker.DEFAULT);
    }

    public TripleLongSortableArrayImpl(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, null, theOperationTracker);
    }

    public TripleLongSortableArrayImpl(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, CollectionFactory<TripleLongSortableArray> theCollectionFactory,
                                       OperationTracker theOperationTracker)
    {

        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCollectionFactory, theOperationTracker);
    }

    /**
     * Tries the memory tape first, where checkIndex and each appendLong can throw
     * OutOfMemoryException. On that exception the whole tape is spilled to disk and the three
     * values are appended again. The triple is written straight to the spilling array only if that
     * second try also fails. onSuccess runs after either in-memory append, but not after the
     * direct spill.
     */
    @Override
    public void append(long theLongValue1, long theLongValue2, long theLongValue3) throws IOException {
        try {
            mMemorySortableTape.checkIndex();
            appendLongs(theLongValue1, theLongValue2, theLongValue3);
            onSuccess();
        } catch (OutOfMemoryException theE) {
            spillTapeToTheDisk();
            try {
                appendLongs(theLongValue1, theLongValue2, theLongValue3);
                onSuccess();
            } catch (OutOfMemoryException theEE) {
                spillTripleLong(theLongValue1, theLongValue2, theLongValue3);
            }
        }
    }

    /**
     * Builds the tape from the base class's data area accessor, memory context, usage strategy and
     * memory block chain factory.
     */
    @Override
    protected TripleLongSortableMemoryTape createMemorySortableTape() {
        return new TripleLongSortableMemoryTape(mDataAreaAccessor, mMemoryContext, mMemoryTypeUsageStrategy, mMemoryBlockChainFactory);
    }

    /**
     * Wraps the given tape together with the base class's disk block reader and writer and the
     * spilling buffer size, so spilled data goes through those.
     */
    @Override
    protected TripleLongSpillingSupportedSortableArray createSpillingSupportedSortableArray(TripleLongSortableMemoryTape theMemorySortableTape,
                                                                                           OperationTracker theOperationTracker)
    {
        return new TripleLongSpillingSupportedSortableArrayImpl(theMemorySortableTape,
                                                                mDiskDataBlocksReader,
                                                                mDiskDataBlocksWriter,
                                                                mSpillingBufferSize,
                                                                theOperationTracker);
    }

    @Override
    public TripleLongTapeIterator getTapeIterator() {
        return mSpillingSupportedSortableArray.getTapeIterator();
    }

    @Override
    public TripleLongSkippingIterator getSkippingTapeIterator() {
        return mSpillingSupportedSortableArray.getSkippingTapeIterator();
    }

    /**
     * Returns this instance, so base-class code typed on the collection parameter works on this
     * array itself.
     */
    @Override
    protected TripleLongSortableArray getCollection() {
        return this;
    }

    /**
     * Writes one triple directly through the spilling array, then raises the tape area's total
     * elements count by one. This keeps a triple that never entered the memory tape in the count,
     * with three longs making one element.
     */
    private void spillTripleLong(long theLongValue1, long theLongValue2, long theLongValue3) {
        mSpillingSupportedSortableArray.spillLongs(theLongValue1, theLongValue2, theLongValue3);
        mMemorySortableTape.getTapeArea().get().incrementTotalElementsCount();
    }

    /**
     * Writes the values in argument order as three consecutive longs on the memory tape; an
     * OutOfMemoryException from any of the three calls propagates to append.
     */
    private void appendLongs(long theLongValue1, long theLongValue2, long theLongValue3) {
        appendLong(theLongValue1);
        appendLong(theLongValue2);
        appendLong(theLongValue3);
    }

    @Override
    public TripleLongTapeIterator createTapeIterator() {
        return mSpillingSupportedSortableArray.createTapeIterator();
    }

    @Override
    public TripleLongSkippingIterator createSkippingTapeIterator() {
        return mSpillingSupportedSortableArray.createSkippingTapeIterator();
    }

    /**
     * Sorter and comparator setup only forward to the spilling array; this class keeps no sort
     * state of its own.
     */
    @Override
    public void initSorter(final SortOrder theDirection, final TripleLongSortOrder theComparator) {
        mSpillingSupportedSortableArray.initSorter(theDirection, theComparator);
    }

    @Override
    public void initComparator3(LongComparator theComparator) {
        mSpillingSupportedSortableArray.initComparator3(theComparator);
    }

    @Override
    public void initComparator2(LongComparator theComparator) {
        mSpillingSupportedSortableArray.initComparator2(theComparator);
    }

    @Override
    public void initComparator(LongComparator theComparator) {
        mSpillingSupportedSortableArray.initComparator(theComparator);
    }
}
