/*
 * Spillable sortable array whose elements are ordered by a long read at a configurable byte offset
 * (mCompareLongIndex), using long-specialised heap sorters, searchers and iterators. The
 * constructor wires a disk input and a memory input iterator and pairs them into a dual iterator.
 * It also builds disk and memory skipping index iterators, plus an index output collector that
 * appends each element's comparable long to the index file. When some data has been spilled, tape
 * iterators merge disk and memory inputs through a heap sorter; otherwise they walk the sorted
 * index. The get* methods reuse shared field objects, while the create* methods build fresh
 * readers and iterators. setComparableLongOffset, initSorter and initComparator fan their settings
 * out to every shared component.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.ConventionalOutputCollector;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.BaseIndexOutputCollector;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.index.MemoryIndex;
import com.selrobex.memory.structure.impl.array.sorted.iterator.ByteReaderIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.DefaultConventionalSortableArrayIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.LongOptimizedSkippingTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.SorterLongOptimizedSkippingIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.ConventionalMemoryAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.DiskAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.spilling.LongOptimizedConventionalSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.tape.addressing.sort.LongOptimizedSortableTape;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.search.LongOptimizedBinarySearcher;
import com.selrobex.memory.structure.search.LongOptimizedDiskBinarySearcher;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.ConventionalLongOptimizedMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.GenericMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.ConventionalLongOptimizedInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.DiskConventionalLongMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.DualConventionalLongOptimizedMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.ConventionalLongOptimizedHeapSorter;

import java.io.IOException;

public final class SpillingSupportedLongOptimizedSortableArrayImpl extends
        BaseConventionalSpillingSupportedSortableArray<ConventionalLongOptimizedMultiInputIterator, ConventionalOutputCollector<TapeElementInput>, ConventionalLongOptimizedHeapSorter,
                SorterLongOptimizedSkippingIterator, LongComparator, LongOptimizedSortableTape>
        implements LongOptimizedConventionalSpillingSupportedSortableArray {

    /**
     * Byte offset of the comparable long inside an element. It is read by readComparingLong and
     * copied into iterators made by createTapeIterator.
     */
    private long mCompareLongIndex;
    /**
     * Scratch value written by readComparingLong and read by collectIndex just after. It is valid
     * only between those two steps.
     */
    private long mCachedCompareLong;
    private final TapeIterator mTapeIterator;
    /**
     * Field initializers run after super(...) returns, so createHeapSorter sees whatever
     * mDirection and mComparator the base constructor left. The constructor later resets the sort
     * order through initSorter.
     */
    private final ConventionalLongOptimizedHeapSorter mHeapSorter = createHeapSorter();
    private final SorterLongOptimizedSkippingIterator mDiskIndexIterator;
    private final SorterLongOptimizedSkippingIterator mMemoryIndexIterator;
    private final ConventionalLongOptimizedMultiInputIterator mBlobInputIterator;
    private final ConventionalLongOptimizedMultiInputIterator mDiskInputIterator;
    /**
     * Relies on mMemoryContext, which the base constructor has already set.
     */
    private final ConventionalLongOptimizedMultiInputIterator mMemoryInputIterator = createMemoryInputIterator(mMemoryContext);
    private final ConventionalOutputCollector<TapeElementInput> mIndexOutputCollector;
    private final ConventionalLongOptimizedMultiInputIterator mDiskToMemoryDualIterator;
    private final ConventionalLongOptimizedMultiInputIterator mBlobToSpilledDualIterator;

    public SpillingSupportedLongOptimizedSortableArrayImpl(LongOptimizedSortableTape theMemorySortableTape,
            FileReader theAddressingFileReader,
            FileWriter theAddressingFileWriter,
            FileReader theDataFileReader,
            FileWriter theDataFileWriter,
            int theSpillingBufferSize, OperationTracker theOperationTracker) {
        super(theMemorySortableTape, theAddressingFileReader, theAddressingFileWriter, theDataFileReader, theDataFileWriter, theSpillingBufferSize, theOperationTracker);
        // The disk input must exist before the disk skipping iterator that wraps it is created on
        // the next line.
        mDiskInputIterator = createDiskInputIterator(mMemoryBlockChainFactory, theDataFileReader, mMemoryContext);
        mDiskIndexIterator = createDiskSkippingIterator(mMemoryContext, mDiskInputIterator, mDiskIndex, mDataFileReader);
        mMemoryIndexIterator = createMemorySkippingIterator(mMemoryIndex);
        // Wraps the spilling collector so that each collected element also writes an index entry
        // through mTapeFileWriter.
        mIndexOutputCollector = new LongOptimizedIndexOutputCollector(mSpillingOutputCollector, mTapeFileWriter, theOperationTracker);
        initSorter(SortOrder.ASC);
        mDiskToMemoryDualIterator = createDualInputIterator(mDiskInputIterator, mMemoryInputIterator);
        // Shares mHeapSorter and mDiskToMemoryDualIterator with spillDataToFile, because
        // getHeapSorter and getDualInputIterator return those same objects.
        mTapeIterator = new DefaultConventionalSortableArrayIterator<>(mHeapSorter, mDiskToMemoryDualIterator, mDataMemoryBlockChainSupplier, mDataFileReader);
        mBlobInputIterator = createByteReaderIterator(mReaderObjectSupplier);
        // mDiskInputIterator is the disk side of both dual iterators, so the two share its read
        // state.
        mBlobToSpilledDualIterator = createDualInputIterator(mBlobInputIterator, mDiskInputIterator);
    }

    private ConventionalLongOptimizedHeapSorter createHeapSorter() {
        ConventionalLongOptimizedHeapSorter aDefaultHeapSorter = new ConventionalLongOptimizedHeapSorter();
        aDefaultHeapSorter.initSorter(mDirection, mComparator);
        return aDefaultHeapSorter;
    }

    @Override
    protected ConventionalOutputCollector<TapeElementInput> createSpillingOutputCollector(OperationTracker theOperationTracker) {
        return new SpillingOutputCollector(theOperationTracker);
    }

    @Override
    public TapeIterator getTapeIterator() {
        // Reapplies the current direction and comparator to every shared component on each call,
        // before choosing a path.
        initSorter(mDirection, mComparator);
        // Any spilled bytes mean the data lives partly on disk and must be merged. With zero
        // spilled bytes the sorted index alone is walked.
        if(mDataMemoryBlockChainSupplier.get().getTotalSpilledBytes() > 0) {
            if(!mMemorySortableTape.isMemoryIndexBuilt()) {
                // The memory index is built at most once. As in createTapeIterator, the build
                // holds the lock.
                synchronized (mLock) {
                    if(!mMemorySortableTape.isMemoryIndexBuilt()) {
                        mMemorySortableTape.buildMemorySortedIndex(mOperationTracker);
                    }
                }
            }
            // Returns the shared iterator rewound. Callers needing independent iteration should
            // use createTapeIterator.
            mTapeIterator.reset();
            return mTapeIterator;
        } else {
            return (TapeIterator) getSkippingTapeIterator();
        }
    }

    @Override
    public TapeIterator createTapeIterator() {
        if(mDataMemoryBlockChainSupplier.get().getTotalSpilledBytes() > 0) {
            if(!mMemorySortableTape.isMemoryIndexBuilt()) {
                synchronized (mLock) {
                    if(!mMemorySortableTape.isMemoryIndexBuilt()) {
                        mMemorySortableTape.buildMemorySortedIndex(mOperationTracker);
                    }
                }
            }
            // A fresh reader gives this iterator its own file position, separate from the shared
            // mDataFileReader.
            FileReader theDataFileReader = new DefaultFileReader(mSpillingBufferSize, mMemoryContext.isUseBigEndian());
            ConventionalLongOptimizedMultiInputIterator aDiskInputIterator = createDiskInputIterator(mMemoryBlockChainFactory, theDataFileReader, mMemoryContext);
            ConventionalLongOptimizedMultiInputIterator aMemoryInputIterator = createMemoryInputIterator(mMemoryContext);
            // setComparableLongOffset updates only the field iterators, so the current offset is
            // copied in here. An offset changed later does not reach iterators already returned.
            aDiskInputIterator.setComparableLongOffset(mCompareLongIndex);
            aMemoryInputIterator.setComparableLongOffset(mCompareLongIndex);
            ConventionalLongOptimizedMultiInputIterator aDiskToMemoryDualIterator = createDualInputIterator(aDiskInputIterator, aMemoryInputIterator);
            // createHeapSorter initialises the new sorter with the current mDirection and
            // mComparator, so it does not share state with mHeapSorter.
            TapeIterator aTapeIterator = new DefaultConventionalSortableArrayIterator<>(createHeapSorter(), aDiskToMemoryDualIterator, mDataMemoryBlockChainSupplier, theDataFileReader);
            aTapeIterator.reset();
            return aTapeIterator;
        } else {
            return (TapeIterator) createSkippingTapeIterator();
        }
    }

    @Override
    protected int slotSizeBitPosition() {
        // Also passed, together with 16, to the memory addressable tape iterator in
        // createMemoryAddressableTapeIterator.
        return 4;
    }

    @Override
    protected ConventionalLongOptimizedHeapSorter getHeapSorter() {
        return mHeapSorter;
    }

    @Override
    protected SorterLongOptimizedSkippingIterator getDiskIndexIterator() {
        return mDiskIndexIterator;
    }

    @Override
    protected SorterLongOptimizedSkippingIterator getMemoryIndexIterator() {
        return mMemoryIndexIterator;
    }

    @Override
    protected void sortMemoryBlocksDataBeforeSpilling() {
        try {
            // When called from spillToTheDisk, these SORTING events nest inside its SPILLING
            // events.
            mOperationTracker.onStart(OperationType.SORTING);
            mMemorySortableTape.sortMemoryBlocksDataTogether(mOperationTracker);
        } finally {
            mOperationTracker.onDone(OperationType.SORTING);
        }
    }

    @Override
    protected void initSkippingIterator(SorterLongOptimizedSkippingIterator theSkippingIterator) {
        theSkippingIterator.initSorter(mDirection, mComparator);
    }

    @Override
    protected SorterLongOptimizedSkippingIterator createDiskIndexIterator() {
        // Two separate readers are opened, one for the data file and one for the index file, so
        // the new iterator moves neither shared reader.
        FileReader theDataFileReader = new DefaultFileReader(mSpillingBufferSize, mMemoryContext.isUseBigEndian());
        FileReader theTapeFileReader = new DefaultFileReader(mSpillingBufferSize, mMemoryContext.isUseBigEndian());
        GenericMultiInputIterator aDiskInputIterator = createDiskInputIterator(mMemoryBlockChainFactory, theDataFileReader, mMemoryContext);
        return createDiskSkippingIterator(mMemoryContext, aDiskInputIterator, createDiskIndex(theTapeFileReader), theDataFileReader);
    }

    @Override
    protected SorterLongOptimizedSkippingIterator createMemoryIndexIterator() {
        // Builds a new accessor and MemoryIndex, so this iterator keeps no position in common with
        // mMemoryIndex.
        return createMemorySkippingIterator(new MemoryIndex(createMemoryIndexAccessor(), mDataMemoryBlockChainSupplier));
    }

    @Override
    protected ConventionalLongOptimizedMultiInputIterator createByteReaderIterator(ObjectSupplier<ByteReader> theReaderObjectSupplier) {
        return new ByteReaderIterator(mMemoryContext, theReaderObjectSupplier);
    }

    @Override
    protected ConventionalOutputCollector<TapeElementInput> getIndexOutputCollector() {
        return mIndexOutputCollector;
    }

    @Override
    protected ConventionalLongOptimizedMultiInputIterator getDualInputIterator() {
        return mDiskToMemoryDualIterator;
    }

    @Override
    protected ConventionalLongOptimizedMultiInputIterator getDiskInputIterator() {
        return mDiskInputIterator;
    }

    @Override
    public void setComparableLongOffset(long theOffset) {
        // Stored for readComparingLong and createTapeIterator, then pushed into the three shared
        // input iterators. The disk and memory skipping iterators are not updated here.
        mCompareLongIndex = theOffset;
        mBlobInputIterator.setComparableLongOffset(theOffset);
        mDiskInputIterator.setComparableLongOffset(theOffset);
        mMemoryInputIterator.setComparableLongOffset(theOffset);
    }

    @Override
    public void initSorter(SortOrder theDirection, LongComparator theComparator) {
        // The superclass applies its own settings first; then every shared iterator, the shared
        // sorter and the tape receive the same direction and comparator.
        super.initSorter(theDirection, theComparator);
        mDiskIndexIterator.initSorter(theDirection, theComparator);
        mMemoryIndexIterator.initSorter(theDirection, theComparator);
        mHeapSorter.initSorter(theDirection, theComparator);
        mMemorySortableTape.initSorter(theDirection, theComparator);
    }

    @Override
    protected ConventionalLongOptimizedMultiInputIterator getBlobInputIterator() {
        return mBlobInputIterator;
    }

    @Override
    protected ConventionalLongOptimizedMultiInputIterator getBlobToSpilledDualIterator() {
        return mBlobToSpilledDualIterator;
    }

    @Override
    protected ConventionalLongOptimizedMultiInputIterator getMemoryInputIterator() {
        return mMemoryInputIterator;
    }

    @Override
    public void dispose() {
        super.dispose();
        mHeapSorter.dispose();
        mTapeIterator.dispose();
        mDiskIndexIterator.dispose();
        mBlobInputIterator.dispose();
        mDiskInputIterator.dispose();
        // The index output collector is reset rather than disposed.
        mIndexOutputCollector.reset();
        mMemoryInputIterator.dispose();
        mMemoryIndexIterator.dispose();
        mDiskToMemoryDualIterator.dispose();
        mBlobToSpilledDualIterator.dispose();
    }

    //private methods
    private ConventionalLongOptimizedMultiInputIterator createDiskInputIterator(MemoryBlockChainFactory theFactory, FileReader theDiskInput, MemoryContext theMemoryContext) {
        return new DiskConventionalLongMultiInputIterator(theFactory, theDiskInput, theMemoryContext);
    }

    private ConventionalLongOptimizedMultiInputIterator createDualInputIterator(
            ConventionalLongOptimizedMultiInputIterator theLeftProvider,
            ConventionalLongOptimizedMultiInputIterator theRightProvider) {
        return new DualConventionalLongOptimizedMultiInputIterator(theLeftProvider, theRightProvider);
    }

    private LongOptimizedSkippingTapeIterator createMemorySkippingIterator(BinaryIndex theBinaryMemoryIndex) {
        return new LongOptimizedSkippingTapeIterator(createMemoryAddressableTapeIterator(),
                createMemoryBinarySearcher(),
                theBinaryMemoryIndex);
    }

    private ConventionalLongOptimizedMultiInputIterator createMemoryInputIterator(MemoryContext theMemoryContext) {
        return new ConventionalLongOptimizedInputIterator(mDataMemoryBlockChainSupplier, mTapeArea, theMemoryContext);
    }

    private LongOptimizedBinarySearcher createMemoryBinarySearcher() {
        return new LongOptimizedBinarySearcher();
    }

    private ConventionalMemoryAddressableTapeIterator createMemoryAddressableTapeIterator() {
        return new ConventionalMemoryAddressableTapeIterator(mMemoryContext, mTapeArea, mDataMemoryBlockChainSupplier, 16, slotSizeBitPosition());
    }

    private SorterLongOptimizedSkippingIterator createDiskSkippingIterator(MemoryContext theMemoryContext,
            GenericMultiInputIterator theDiskInputIterator,
            BinaryIndex theBinaryDiskIndex,
            FileReader theDataFileReader) {
        return new LongOptimizedSkippingTapeIterator(createDiskAddressableTapeIterator(theDiskInputIterator, theBinaryDiskIndex, theDataFileReader),
                createLongDiskBinarySearcher(theMemoryContext, theDataFileReader),
                theBinaryDiskIndex);
    }

    private LongOptimizedBinarySearcher createLongDiskBinarySearcher(MemoryContext theMemoryContext, FileReader theFileReader) {
        return new LongOptimizedDiskBinarySearcher(theMemoryContext,
                theFileReader,
                mDataMemoryBlockChainSupplier,
                mMemoryBlockChainFactory);
    }

    private DiskAddressableTapeIterator<TapeElementInput, TapeElementInputFactory<TapeElementInput>> createDiskAddressableTapeIterator(
            GenericMultiInputIterator theDiskInputIterator,
            BinaryIndex theBinaryIndex,
            FileReader theFileReader) {
        return new DiskAddressableTapeIterator<>(theDiskInputIterator, theBinaryIndex, theFileReader);
    }

    // caches the comparable long at the configured offset and rewinds the reader
    private void readComparingLong(ByteReader theDataReader) throws IOException {
        // With an offset of 8 the reader jumps to byte 8 and reads the long there, then returns to
        // position 0. The rewind lets the following super.collectIndex read the element from its
        // start.
        theDataReader.setPosition(mCompareLongIndex);
        mCachedCompareLong = theDataReader.readLong();
        theDataReader.setPosition(0);
    }

    @Override
    public void initComparator(LongComparator theLongComparator) {
        // Unlike initSorter, does not call the superclass and leaves the sort direction unchanged;
        // it only swaps the comparator on each shared component.
        mComparator = theLongComparator;
        mDiskIndexIterator.initComparator(theLongComparator);
        mMemoryIndexIterator.initComparator(theLongComparator);
        mHeapSorter.initComparator(theLongComparator);
        mMemorySortableTape.initComparator(theLongComparator);
    }

    /**
     * An inner class, so it reads the outer array's offset and cached long through
     * readComparingLong.
     */
    private final class LongOptimizedIndexOutputCollector extends BaseIndexOutputCollector {
        public LongOptimizedIndexOutputCollector(ConventionalOutputCollector<TapeElementInput> theBaseCollector, FileWriter theIndexWriter, OperationTracker theOperationTracker) {
            super(theBaseCollector, theIndexWriter, theOperationTracker);
        }

        @Override
        public void collectIndex(TapeElementInput theTapeElementInput) throws IOException {
            // The long must be read first, while the reader can still be repositioned. After
            // super.collectIndex has run, the cached long is appended, so each index entry ends
            // with the element's comparable long.
            readComparingLong(theTapeElementInput);
            super.collectIndex(theTapeElementInput);
            mIndexWriter.writeLong(mCachedCompareLong);
        }

    }
}
