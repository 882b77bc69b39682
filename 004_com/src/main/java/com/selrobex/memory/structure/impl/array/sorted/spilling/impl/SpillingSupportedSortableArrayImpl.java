/*
 * Provides sorted iteration over a memory-sortable tape whose data can spill to disk, by wiring
 * the superclass's tape, files, index and tracker into concrete iterators, searchers and a heap
 * sorter. The constructor builds one long-lived set of components that share a single disk input
 * iterator, and getTapeIterator hands these shared objects out again after a reset.
 * createTapeIterator and createIndexIterator build new, independent copies with their own file
 * readers. Either tape-iterator path first pushes the current direction and comparator into every
 * sorter-aware part, then uses the index iterator once the tape reports its index built, or else
 * sorts the in-memory blocks (at most once, under mLock) and merges disk and memory input.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.ConventionalOutputCollector;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.index.DiskIndex;
import com.selrobex.memory.structure.impl.array.sorted.index.MemoryIndex;
import com.selrobex.memory.structure.impl.array.sorted.iterator.ByteReaderIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.DefaultConventionalSortableArrayIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.ConventionalSkippingTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.SorterSkippingIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.ConventionalMemoryAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.DiskAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.spilling.GenericSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.tape.addressing.sort.GenericMemorySortableTape;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.search.ConventionalDiskBinarySearcher;
import com.selrobex.memory.structure.search.ConventionalMemoryBinarySearcher;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.GenericMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.AddressMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.GenericDiskMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.GenericDualConventionalMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.DefaultHeapSorter;

/**
 * The type arguments fix which iterator, collector, sorter and skipping types the superclass
 * getters and factory hooks must return; each protected override below supplies one of them.
 */
public final class SpillingSupportedSortableArrayImpl extends BaseConventionalSpillingSupportedSortableArray<GenericMultiInputIterator, ConventionalOutputCollector<TapeElementInput>, DefaultHeapSorter, SorterSkippingIterator, Comparator, GenericMemorySortableTape> implements GenericSpillingSupportedSortableArray {
    /**
     * Merges spilled disk data with the in-memory tape through mHeapSorter; getTapeIterator
     * returns this single instance after a reset, so all of its callers share its position.
     */
    private final TapeIterator mTapeIterator;

    /**
     * A field initializer runs after the superclass constructor returns, so createHeapSorter can
     * read the mMemorySortableTape, mDirection and mComparator that the superclass left set.
     */
    private final DefaultHeapSorter mHeapSorter = createHeapSorter();
    private final SorterSkippingIterator mDiskIndexIterator;
    private final SorterSkippingIterator mMemoryIndexIterator;
    private final GenericMultiInputIterator mDiskInputIterator;
    private final GenericMultiInputIterator mBlobInputIterator;
    private final GenericMultiInputIterator mMemoryInputIterator = createMemoryInputIterator(mMemoryContext);

    private final GenericMultiInputIterator mDiskToMemoryDualIterator;
    /**
     * Shares mDiskInputIterator with mDiskToMemoryDualIterator and mDiskIndexIterator, so all
     * three read through one disk cursor.
     */
    private final GenericMultiInputIterator mBlobToSpilledDualIterator;

    public SpillingSupportedSortableArrayImpl(final GenericMemorySortableTape theMemorySortableTape,
                                              final FileReader theAddressingFileReader,
                                              final FileWriter theAddressingFileWriter,
                                              final FileReader theDataFileReader,
                                              final FileWriter theDataFileWriter,
                                              final int theSpillingBufferSize,
                                              final OperationTracker theOperationTracker) {
        super(theMemorySortableTape,
              theAddressingFileReader,
              theAddressingFileWriter,
              theDataFileReader,
              theDataFileWriter,
              theSpillingBufferSize,
              theOperationTracker);
        // Built first because the disk skipping iterator and both dual iterators below take it as
        // an argument.
        mDiskInputIterator = createDiskInputIterator(mMemoryBlockChainFactory, theDataFileReader, mMemoryContext);
        mMemoryIndexIterator = createMemorySkippingIterator(mMemoryContext, mMemoryIndex);
        // Unlike mDiskInputIterator, which reads from the parameter, this passes the superclass
        // field mDataFileReader as its data reader.
        mDiskIndexIterator = createDiskSkippingIterator(mMemoryContext,
                                                        mDiskInputIterator,
                                                        mDiskIndex,
                                                        mDataFileReader);
        mDiskToMemoryDualIterator = createDualInputIterator(mDiskInputIterator, mMemoryInputIterator);
        // Uses the caller's data file reader and the tape's block chain supplier, so it reads the
        // same spilled data as mDiskInputIterator.
        mTapeIterator = new DefaultConventionalSortableArrayIterator<>(mHeapSorter,
                                                                       mDiskToMemoryDualIterator,
                                                                       theMemorySortableTape.getDataMemoryBlockChainSupplier(),
                                                                       theDataFileReader);
        mBlobInputIterator = createByteReaderIterator(mReaderObjectSupplier);
        mBlobToSpilledDualIterator = createDualInputIterator(mBlobInputIterator, mDiskInputIterator);
    }

    private DefaultHeapSorter createHeapSorter() {
        // Takes the memory context and block chain factory straight from the tape, then seeds the
        // sorter with the current order so it can be used without a later initSorter call.
        DefaultHeapSorter heapSorter = new DefaultHeapSorter(mMemorySortableTape.getMemoryContext(), mMemorySortableTape.getMemoryBlockChainFactory());
        heapSorter.initSorter(mDirection, mComparator);
        return heapSorter;
    }

    @Override
    public TapeIterator getTapeIterator() {
        // Refreshes the order and comparator in every component first, so a change made since the
        // last call takes effect before any reset.
        initSorter(mDirection, mComparator);
        if (mMemorySortableTape.isIndexBuilt()) {
            // The getter's declared type is not a TapeIterator, hence the cast; the shared index
            // iterator is reset and returned, so an earlier caller's position is lost.
            TapeIterator indexIterator = (TapeIterator) getIndexIterator();
            indexIterator.reset();
            return indexIterator;
        } else {
            // Without an index, the disk/memory merge needs the in-memory blocks sorted, so the
            // sort runs before the shared iterator is rewound.
            checkAndSortSeparately();
            mTapeIterator.reset();
            return mTapeIterator;
        }
    }

    @Override
    public TapeIterator createTapeIterator() {
        initSorter(mDirection, mComparator);
        if (mMemorySortableTape.isIndexBuilt()) {
            TapeIterator indexIterator = (TapeIterator) createIndexIterator();
            indexIterator.reset();
            return indexIterator;
        } else {
            checkAndSortSeparately();
            // A separate reader, sized by mSpillingBufferSize and using the context's byte order,
            // keeps this iterator's file position apart from the shared reader.
            FileReader theDataFileReader = new DefaultFileReader(mSpillingBufferSize, mMemoryContext.isUseBigEndian());
            GenericMultiInputIterator diskInputIterator = createDiskInputIterator(mMemoryBlockChainFactory,
                                                                                  theDataFileReader,
                                                                                  mMemoryContext);
            GenericMultiInputIterator memoryInputIterator = createMemoryInputIterator(mMemoryContext);
            TapeIterator
                    tapeIterator =
                    new DefaultConventionalSortableArrayIterator<>(createHeapSorter(),
                                                                   createDualInputIterator(diskInputIterator,
                                                                                           memoryInputIterator),
                                                                   mMemorySortableTape.getDataMemoryBlockChainSupplier(),
                                                                   theDataFileReader);
            tapeIterator.reset();
            return tapeIterator;
        }
    }

    /**
     * Passed along with the literal 8 to the memory addressable iterator built in
     * createAddressableMemoryIterator.
     */
    @Override
    protected int slotSizeBitPosition() {
        return 3;
    }

    @Override
    protected GenericMultiInputIterator getBlobInputIterator() {
        return mBlobInputIterator;
    }

    @Override
    protected GenericMultiInputIterator getBlobToSpilledDualIterator() {
        return mBlobToSpilledDualIterator;
    }

    @Override
    protected DefaultHeapSorter getHeapSorter() {
        return mHeapSorter;
    }

    @Override
    protected SorterSkippingIterator getDiskIndexIterator() {
        return mDiskIndexIterator;
    }

    @Override
    protected SorterSkippingIterator getMemoryIndexIterator() {
        return mMemoryIndexIterator;
    }

    @Override
    protected GenericMultiInputIterator getDiskInputIterator() {
        return mDiskInputIterator;
    }

    @Override
    protected GenericMultiInputIterator getMemoryInputIterator() {
        return mMemoryInputIterator;
    }

    @Override
    protected ConventionalOutputCollector<TapeElementInput> getIndexOutputCollector() {
        return mIndexOutputCollector;
    }

    @Override
    protected GenericMultiInputIterator getDualInputIterator() {
        return mDiskToMemoryDualIterator;
    }

    @Override
    protected ConventionalOutputCollector<TapeElementInput> createSpillingOutputCollector(final OperationTracker theOperationTracker) {
        return new SpillingOutputCollector(theOperationTracker);
    }

    @Override
    protected void sortMemoryBlocksDataBeforeSpilling() {
        checkAndSortSeparately();
    }

    @Override
    protected void initSkippingIterator(final SorterSkippingIterator theSkippingIterator) {
        theSkippingIterator.initSorter(mDirection, mComparator);
    }

    @Override
    protected SorterSkippingIterator createDiskIndexIterator() {
        final FileReader theDataFileReader = new DefaultFileReader(mSpillingBufferSize, mMemoryContext.isUseBigEndian());
        final FileReader theTapeFileReader = new DefaultFileReader(mSpillingBufferSize, mMemoryContext.isUseBigEndian());
        return createDiskSkippingIterator(mMemoryContext,
                                          createDiskInputIterator(mMemoryBlockChainFactory, theDataFileReader, mMemoryContext),
                                          new DiskIndex(theTapeFileReader, mTapeArea, mDataMemoryBlockChainSupplier),
                                          theDataFileReader);
    }

    @Override
    protected SorterSkippingIterator createMemoryIndexIterator() {
        // Builds a new MemoryIndex on a fresh index accessor, so the returned iterator shares no
        // index state with mMemoryIndexIterator.
        return createMemorySkippingIterator(mMemoryContext, new MemoryIndex(createMemoryIndexAccessor(), mDataMemoryBlockChainSupplier));
    }

    /**
     * Sets the order in the superclass first, then in the shared heap sorter, both shared index
     * iterators and the tape, so every path sees the same order; iterators returned earlier by the
     * create methods are not updated here.
     */
    @Override
    public void initSorter(final SortOrder theDirection, final Comparator theComparator) {
        super.initSorter(theDirection, theComparator);
        mHeapSorter.initSorter(theDirection, theComparator);
        mDiskIndexIterator.initSorter(theDirection, theComparator);
        mMemoryIndexIterator.initSorter(theDirection, theComparator);
        mMemorySortableTape.initSorter(theDirection, theComparator);
    }

    @Override
    protected GenericMultiInputIterator createByteReaderIterator(final ObjectSupplier<ByteReader> theReaderObjectSupplier) {
        return new ByteReaderIterator(mMemoryContext, theReaderObjectSupplier);
    }

    private GenericMultiInputIterator createDiskInputIterator(final MemoryBlockChainFactory theFactory,
                                                              final FileReader theDiskInput,
                                                              final MemoryContext theMemoryContext) {
        return new GenericDiskMultiInputIterator(theFactory, theDiskInput, theMemoryContext);
    }

    private GenericMultiInputIterator createDualInputIterator(final GenericMultiInputIterator theLeftProvider,
                                                              final GenericMultiInputIterator theRightProvider) {
        return new GenericDualConventionalMultiInputIterator(theLeftProvider, theRightProvider);
    }

    /**
     * The same BinaryIndex goes to both the addressable iterator and the skipping iterator, and
     * the same data reader to the addressable iterator and the searcher, so they agree on
     * positions.
     */
    private ConventionalSkippingTapeIterator createDiskSkippingIterator(final MemoryContext theMemoryContext,
                                                                        final GenericMultiInputIterator theDiskInputIterator,
                                                                        final BinaryIndex theBinaryDiskIndex,
                                                                        final FileReader theDataFileReader) {
        return new ConventionalSkippingTapeIterator(
                createAddressableDiskIterator(theDiskInputIterator, theBinaryDiskIndex, theDataFileReader),
                createConventionalDiskSearcher(theMemoryContext, theDataFileReader),
                theBinaryDiskIndex);
    }

    private ConventionalSkippingTapeIterator createMemorySkippingIterator(final MemoryContext theMemoryContext,
                                                                          final BinaryIndex theBinaryMemoryIndex) {
        return new ConventionalSkippingTapeIterator(
                createAddressableMemoryIterator(),
                createConventionalMemorySearcher(theMemoryContext),
                theBinaryMemoryIndex);
    }

    private ConventionalMemoryBinarySearcher createConventionalMemorySearcher(final MemoryContext theMemoryContext) {
        return new ConventionalMemoryBinarySearcher(theMemoryContext, mDataMemoryBlockChainSupplier);
    }

    private ConventionalMemoryAddressableTapeIterator createAddressableMemoryIterator() {
        // Walks the tape area of the in-memory data through the shared block chain supplier; the
        // last two arguments set its slot layout.
        return new ConventionalMemoryAddressableTapeIterator(mMemoryContext,
                                                             mMemorySortableTape.getTapeArea(),
                                                             mDataMemoryBlockChainSupplier,
                                                             8,
                                                             slotSizeBitPosition());
    }

    private ConventionalDiskBinarySearcher createConventionalDiskSearcher(final MemoryContext theMemoryContext,
                                                                          final FileReader theFileReader) {
        return new ConventionalDiskBinarySearcher(theMemoryContext,
                                                  theFileReader,
                                                  mDataMemoryBlockChainSupplier,
                                                  mMemoryBlockChainFactory);
    }

    private DiskAddressableTapeIterator createAddressableDiskIterator(final GenericMultiInputIterator theDiskInputIterator,
                                                                      final BinaryIndex theBinaryIndex,
                                                                      final FileReader theFileReader) {
        return new DiskAddressableTapeIterator<>(theDiskInputIterator, theBinaryIndex, theFileReader);
    }

    private GenericMultiInputIterator createMemoryInputIterator(final MemoryContext theMemoryContext) {
        // Reads elements by address from the tape area over the in-memory block chains.
        return new AddressMultiInputIterator(mDataMemoryBlockChainSupplier, mTapeArea, theMemoryContext);
    }

    /**
     * Double-checked: the unlocked test skips empty or already sorted tapes cheaply; the second
     * test inside mLock stops a thread that waited on the lock from sorting again after another
     * thread finished.
     */
    private void checkAndSortSeparately() {
        if (mMemorySortableTape.isEmpty() || mMemorySortableTape.isMemorySortedSeparately()) {
            return;
        }
        synchronized (mLock) {
            if (mMemorySortableTape.isMemorySortedSeparately()) {
                return;
            }
            // onDone sits in finally, so the tracker always gets a matching end for the SORTING
            // start even if sortMemoryBlocksDataSeparately throws.
            try {
                mOperationTracker.onStart(OperationType.SORTING);
                mMemorySortableTape.sortMemoryBlocksDataSeparately(mOperationTracker);
            } finally {
                mOperationTracker.onDone(OperationType.SORTING);
            }
        }
    }

    @Override
    public void dispose() {
        // Releases the superclass first, then each component this constructor built; iterators
        // returned by createTapeIterator or the create index methods are held in no field, so this
        // method does not dispose them.
        super.dispose();
        mHeapSorter.dispose();
        mTapeIterator.dispose();
        mDiskInputIterator.dispose();
        mDiskIndexIterator.dispose();
        mBlobInputIterator.dispose();
        mMemoryIndexIterator.dispose();
        mMemoryInputIterator.dispose();
        mDiskToMemoryDualIterator.dispose();
        mBlobToSpilledDualIterator.dispose();
    }
}
