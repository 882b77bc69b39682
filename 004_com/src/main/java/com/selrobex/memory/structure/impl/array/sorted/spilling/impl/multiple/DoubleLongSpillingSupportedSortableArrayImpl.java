/*
 * Keeps sorted pairs of longs that can spill to a file, on top of a base class that supplies the
 * memory tape, the indexes, the tape file reader and writer, and the operation tracker. The
 * constructor wires two read paths. Disk input and memory input are joined by a dual iterator that
 * feeds the tape iterator and heap sorter. A one-pair value iterator over mLongContext is joined
 * with the same disk input to feed spilling. spillLongs places the new pair in the context and
 * runs the shared heap sorter into DoubleLongOutputCollectorImpl, which writes each pair to the
 * tape file. Comparators and sort order have to be pushed in through initComparator,
 * initComparator2 and initSorter, which forward them to the sorter, memory tape and both index
 * iterators.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling.impl.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.structure.DoubleLongOutputCollector;
import com.selrobex.memory.structure.DoubleLongSkippingIterator;
import com.selrobex.memory.structure.DoubleLongTapeIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.DoubleLongMemoryIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.DoubleLongSortableArrayTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.DoubleLongValueIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.DoubleLongAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.DoubleLongDiskAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.DoubleLongMemoryAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.multiple.DoubleLongSkippingTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.multiple.context.DoubleLongContext;
import com.selrobex.memory.structure.impl.array.sorted.multiple.context.impl.DoubleLongContextImpl;
import com.selrobex.memory.structure.impl.array.sorted.spilling.impl.BaseMultipleLongSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.array.sorted.spilling.multiple.DoubleLongSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.tape.addressing.sort.impl.DoubleLongSortableMemoryTape;
import com.selrobex.memory.structure.search.multiple.DoubleLongBinarySearcher;
import com.selrobex.memory.structure.search.multiple.DoubleLongDiskBinarySearcher;
import com.selrobex.memory.structure.search.multiple.DoubleLongSortedArrayBinarySearcher;
import com.selrobex.memory.structure.sort.DoubleLongSortOrder;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.DoubleLongDiskInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.DoubleLongDualMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.DoubleLongInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.multiple.DoubleLongHeapSorter;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public final class DoubleLongSpillingSupportedSortableArrayImpl extends BaseMultipleLongSpillingSupportedSortableArray<LongMultiInputIterator, DoubleLongOutputCollector, DoubleLongSortOrder, DoubleLongHeapSorter, DoubleLongSkippingIterator, DoubleLongTapeIterator, DoubleLongSortableMemoryTape> implements DoubleLongSpillingSupportedSortableArray {

    /**
     * Runs after the superclass constructor returns and before the constructor body. It is the one
     * sorter that spillLongs reconfigures and that mTapeIterator is built with.
     */
    private final DoubleLongHeapSorter mHeapSorter = createHeapSorter();
    private final DoubleLongTapeIterator mTapeIterator;
    private final DoubleLongTapeIterator mMemoryIterator;

    /**
     * Kept so initHeapSorter can give the same comparators to sorters made later. Until
     * initComparator or initComparator2 is called, these are null.
     */
    private LongComparator mLongComparator;
    private LongComparator mLongComparator2;

    /**
     * Both dual iterators read this one instance, so they share its read position on the
     * constructor's file reader.
     */
    private final LongMultiInputIterator mDiskInputIterator;
    private final LongMultiInputIterator mMemoryInputIterator;
    private final LongMultiInputIterator mLongValuesInputIterator;

    private final LongMultiInputIterator mDiskToMemoryDualIterator;
    /**
     * Left side is the pair held in mLongContext, right side is the data already spilled.
     * spillLongs uses it as the sorter's input.
     */
    private final LongMultiInputIterator mLongValuesToSpilledDualIterator;

    private final DoubleLongSkippingIterator mDiskIndexIterator;
    private final DoubleLongSkippingIterator mMemoryIndexIterator;

    private final DoubleLongContext mLongContext;

    public DoubleLongSpillingSupportedSortableArrayImpl(DoubleLongSortableMemoryTape longSortableMemoryTape,FileReader fileReader,
                                                        FileWriter fileWriter, int spillBufferSize, OperationTracker theOperationTracker) {
        super(longSortableMemoryTape, fileReader, fileWriter, spillBufferSize, theOperationTracker);

        // Has to exist before createLongBlobIterator runs, because that iterator captures this
        // context.
        mLongContext = new DoubleLongContextImpl();
        // mMemoryIndex, mDiskIndex and mTapeFileReader come from the superclass constructor, so
        // these calls must stay after super().
        mMemoryIndexIterator = createMemorySkippingIterator(mMemoryIndex);
        mDiskIndexIterator = createDiskSkippingIterator(mDiskIndex, mTapeFileReader);

        mMemoryInputIterator = createMemoryInputIterator();
        mDiskInputIterator = createDiskInputIterator(fileReader);
        // Wraps the same memory input instance that mDiskToMemoryDualIterator also reads.
        mMemoryIterator = new DoubleLongMemoryIterator(mMemoryInputIterator);

        mDiskToMemoryDualIterator = createDualInputIterator(mDiskInputIterator, mMemoryInputIterator);
        // The tape iterator uses the constructor's fileReader, the same reader the disk input
        // iterator reads.
        mTapeIterator = createTapeIterator(mHeapSorter, mDiskToMemoryDualIterator, fileReader);

        mLongValuesInputIterator = createLongBlobIterator();
        mLongValuesToSpilledDualIterator = createDualInputIterator(mLongValuesInputIterator, mDiskInputIterator);
    }

    @Override
    protected void initSkippingIterator(DoubleLongSkippingIterator theSkippingIterator) {
        // Passes the direction and order currently held in the base fields, so a skipping iterator
        // matches this array's sorting.
        theSkippingIterator.initSorter(mDirection, mSortOrder);
    }

    @Override
    public void spillLongs(long longValue, long longValue2) {
        // onDone sits in finally, so the tracker sees SPILLING end even if assembleToFile throws.
        try {
            mOperationTracker.onStart(OperationType.SPILLING);
            DoubleLongHeapSorter aHeapSorter = getHeapSorter();
            // Chunk size is reapplied on every spill from mSortingChunkSize. The sorter is then
            // reset to read pair-plus-spilled input and emit to the spilling collector. Because
            // mTapeIterator holds the same sorter, this replaces what the sorter was configured
            // with.
            aHeapSorter.setChunkSize(mSortingChunkSize);
            aHeapSorter.resetTo(mLongValuesToSpilledDualIterator, mSpillingOutputCollector);

            // The lambda only stores the pair; assembleToFile decides when it runs. longValue goes
            // to setLongValue and longValue2 to setLongValue1, the field order the value iterator
            // reads.
            assembleToFile(() -> {
                mLongContext.setLongValue( longValue );
                mLongContext.setLongValue1( longValue2 );
            });
        } finally {
            mOperationTracker.onDone(OperationType.SPILLING);
        }
    }

    @Override
    protected DoubleLongHeapSorter getHeapSorter() {
        return mHeapSorter;
    }

    @Override
    protected LongMultiInputIterator getDualInputIterator() {
        return mDiskToMemoryDualIterator;
    }

    @Override
    protected LongMultiInputIterator getDiskInputIterator() {
        return mDiskInputIterator;
    }

    @Override
    protected LongMultiInputIterator getMemoryInputIterator() {
        return mMemoryInputIterator;
    }

    @Override
    protected DoubleLongSkippingIterator getDiskIndexIterator() {
        return mDiskIndexIterator;
    }

    @Override
    protected DoubleLongSkippingIterator getMemoryIndexIterator() {
        return mMemoryIndexIterator;
    }

    @Override
    protected DoubleLongTapeIterator tapeIterator() {
        return mTapeIterator;
    }

    @Override
    protected DoubleLongTapeIterator diskIndexIterator() {
        return getDiskIndexIterator();
    }

    @Override
    protected DoubleLongTapeIterator newTapeIterator() {
        // Builds a chain independent of mTapeIterator: its own reader, sorter, disk input and
        // memory input. Buffer size and byte order follow mSpillingBufferSize and the memory
        // context.
        FileReader theFileReader = new DefaultFileReader(mSpillingBufferSize, mMemoryContext.isUseBigEndian());
        // The fresh sorter gets no comparators or order here. initHeapSorter is the hook that
        // applies the stored ones.
        return createTapeIterator(new DoubleLongHeapSorter(),
                createDualInputIterator(createDiskInputIterator(theFileReader), createMemoryInputIterator()),
                theFileReader);
    }

    @Override
    protected DoubleLongHeapSorter createHeapSorter() {
        return new DoubleLongHeapSorter();
    }

    @Override
    protected DoubleLongTapeIterator memoryIndexIterator() {
        return getMemoryIndexIterator();
    }

    @Override
    protected DoubleLongTapeIterator newDiskIndexIterator() {
        return createDiskIndexIterator();
    }

    @Override
    protected DoubleLongTapeIterator newMemoryIndexIterator() {
        return createMemoryIndexIterator();
    }

    @Override
    protected void initHeapSorter(DoubleLongHeapSorter theHeapSorter) {
        // Applies the comparators saved by initComparator and initComparator2. Either may be null
        // if its setter was never called.
        theHeapSorter.initComparator(mLongComparator);
        theHeapSorter.initComparator2(mLongComparator2);
    }

    @Override
    protected DoubleLongSkippingIterator createDiskIndexIterator() {
        // A separate reader per disk index iterator keeps each one's file position apart from the
        // shared mDiskIndexIterator.
        FileReader theFileReader = new DefaultFileReader(mSpillingBufferSize, mMemoryContext.isUseBigEndian());
        return createDiskSkippingIterator(createDiskIndex(theFileReader), theFileReader);
    }

    @Override
    protected DoubleLongSkippingIterator createMemoryIndexIterator() {
        return createMemorySkippingIterator(createMemoryIndex(createMemoryIndexAccessor()));
    }

    @Override
    protected DoubleLongOutputCollector createSpillingOutputCollector(OperationTracker theOperationTracker) {
        // The returned collector writes to this instance's mTapeFileWriter and mTapeArea.
        return new DoubleLongOutputCollectorImpl(theOperationTracker);
    }

    private LongMultiInputIterator createLongBlobIterator() {
        // Yields the pair currently stored in mLongContext, so its output changes with each
        // spillLongs call.
        return new DoubleLongValueIterator<>(mLongContext);
    }

    @Override
    protected DoubleLongTapeIterator createTapeIterator(DoubleLongHeapSorter theHeapSorter, LongMultiInputIterator theDiskToMemoryDualIterator, FileReader theFileReader) {
        // Every tape iterator made here shares mTapeArea, whichever sorter and reader it is given.
        return new DoubleLongSortableArrayTapeIterator(theDiskToMemoryDualIterator, theHeapSorter, mTapeArea, theFileReader);
    }

    @Override
    protected DoubleLongTapeIterator createMemoryIterator(LongMultiInputIterator theMemoryInputIterator) {
        return new DoubleLongMemoryIterator(theMemoryInputIterator);
    }

    @Override
    protected LongMultiInputIterator createDualInputIterator(LongMultiInputIterator theLeftInputIterator, LongMultiInputIterator theRightInputIterator) {
        // Argument order matters: callers pass disk before memory, and the new pair before spilled
        // data.
        return new DoubleLongDualMultiInputIterator<>(theLeftInputIterator, theRightInputIterator);
    }

    @Override
    protected LongMultiInputIterator createDiskInputIterator(FileReader theFileReader) {
        return new DoubleLongDiskInputIterator(theFileReader);
    }

    @Override
    protected LongMultiInputIterator createMemoryInputIterator() {
        return new DoubleLongInputIterator(mTapeArea, mMemoryContext);
    }

    private DoubleLongSkippingIterator createDiskSkippingIterator(BinaryIndex theBinaryIndex, FileReader theFileReader) {
        // The addressable iterator, disk searcher and index are all built on the one reader passed
        // in, so they move through the same file.
        return new DoubleLongSkippingTapeIterator(createDiskAddressableTapeIterator(theFileReader), createDiskSearcher(theFileReader), theBinaryIndex);
    }

    private DoubleLongSkippingIterator createMemorySkippingIterator(BinaryIndex theBinaryIndex) {
        // The memory variant reads mTapeArea through mMemoryContext instead of a file reader.
        return new DoubleLongSkippingTapeIterator(createMemoryAddressableTapeIterator(), createMemorySearcher(), theBinaryIndex);
    }

    private DoubleLongSortedArrayBinarySearcher createMemorySearcher() {
        return new DoubleLongBinarySearcher(mMemoryContext);
    }

    private DoubleLongSortedArrayBinarySearcher createDiskSearcher(FileReader theFileReader) {
        // Searches the spilled file through theFileReader, with mTapeArea passed alongside.
        return new DoubleLongDiskBinarySearcher(mMemoryContext, theFileReader, mTapeArea);
    }

    private DoubleLongAddressableTapeIterator createDiskAddressableTapeIterator(FileReader theFileReader) {
        return new DoubleLongDiskAddressableTapeIterator(theFileReader);
    }

    private DoubleLongAddressableTapeIterator createMemoryAddressableTapeIterator() {
        return new DoubleLongMemoryAddressableTapeIterator(mMemoryContext, mTapeArea);
    }

    @Override
    public void initSorter(SortOrder theDirection, DoubleLongSortOrder theComparator) {
        // The superclass runs first, then the components built in the constructor. Iterators made
        // later by the new* and create* methods are not updated by this call.
        super.initSorter(theDirection, theComparator);
        mHeapSorter.initSorter(theDirection, theComparator);
        mMemorySortableTape.initSorter(theDirection, theComparator);
        mMemoryIndexIterator.initSorter(theDirection, theComparator);
        mDiskIndexIterator.initSorter(theDirection, theComparator);
    }

    @Override
    public void dispose() {
        // Releases the sorter, the tape iterator, both index iterators, the three input iterators
        // and both dual iterators.
        mHeapSorter.dispose();
        mTapeIterator.dispose();
        mDiskIndexIterator.dispose();
        mMemoryIndexIterator.dispose();
        mDiskInputIterator.dispose();
        mMemoryInputIterator.dispose();
        mLongValuesInputIterator.dispose();
        mDiskToMemoryDualIterator.dispose();
        mLongValuesToSpilledDualIterator.dispose();
    }

    @Override
    protected DoubleLongTapeIterator getMemoryIterator() {
        return mMemoryIterator;
    }

    @Override
    public void initComparator2(LongComparator theComparator) {
        // Stored as well as forwarded, so initHeapSorter can give it to sorters made after this
        // call.
        mLongComparator2 = theComparator;
        mHeapSorter.initComparator2(theComparator);
        mMemorySortableTape.initComparator2(theComparator);
        mMemoryIndexIterator.initComparator2(theComparator);
        mDiskIndexIterator.initComparator2(theComparator);
    }

    @Override
    public void initComparator(LongComparator theComparator) {
        // Same forwarding as initComparator2, for the first comparator, also stored for
        // initHeapSorter.
        mLongComparator = theComparator;
        mHeapSorter.initComparator(theComparator);
        mMemorySortableTape.initComparator(theComparator);
        mMemoryIndexIterator.initComparator(theComparator);
        mDiskIndexIterator.initComparator(theComparator);
    }

    /**
     * Inner (non-static) class, so it writes through the enclosing instance's mTapeFileWriter and
     * mTapeArea.
     */
    class DoubleLongOutputCollectorImpl implements DoubleLongOutputCollector {
        private final OperationTracker mOperationTracker;

        public DoubleLongOutputCollectorImpl(OperationTracker theOperationTracker) {
            // Keeps its own tracker, resolved by SpillingUtil from the argument, separate from the
            // enclosing mOperationTracker.
            mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
        }

        /**
         * Each call adds one 16-byte record. For example, spilling three pairs adds 3 × 16 = 48 to
         * the spilled-byte total.
         */
        @Override
        public void collect(long theLongValue, long theLongValue2) {
            try {
                // Counted before writing, so a pair whose write fails has already been reported to
                // the tracker.
                mOperationTracker.onNext(OperationType.SPILLING);
                // The first long is written before the second; every reader of the tape file
                // expects each record in that order, 16 bytes long. mTapeArea is the
                // MemoryBlocksDataArea that BaseMultipleLongSpillingSupportedSortableArray fixes.
                mTapeFileWriter.writeLong(theLongValue);
                mTapeFileWriter.writeLong(theLongValue2);
                // two longs of 8 bytes each were written
                DoubleLongSpillingSupportedSortableArrayImpl.this.mTapeArea.get().incrementTotalSpilledBytes(16L);
            } catch (IOException theE) {
                // collect cannot declare IOException, so it is rethrown unchecked. If the second
                // writeLong fails, the first long may already be in the file while the 16 bytes
                // are never added to the total.
                throw Utilities.rethrow(theE);
            }
        }
    }
}
