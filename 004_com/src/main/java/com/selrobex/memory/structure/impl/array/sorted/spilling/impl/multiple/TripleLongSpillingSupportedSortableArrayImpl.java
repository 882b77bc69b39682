/*
 * Keeps a sortable array of records made of three longs that can spill to disk, built as a set of
 * shared iterators around a heap sorter. Records in memory are read from the tape area and records
 * on disk from a file reader. A dual iterator joins the two sources for the tape iterator, while a
 * second dual iterator joins one held triple with the spilled data when a new triple is spilled.
 * Comparators and sort order are forwarded to the heap sorter, the memory tape and both index
 * iterators. The sorted output goes through an inner collector that writes each triple to the tape
 * file as three longs.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling.impl.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.TripleLongOutputCollector;
import com.selrobex.memory.structure.TripleLongSkippingIterator;
import com.selrobex.memory.structure.TripleLongTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.TripleLongMemoryIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.TripleLongSortableArrayTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.TripleLongValueIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.TripleLongAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.TripleLongDiskAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.TripleLongMemoryAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.multiple.TripleLongSkippingTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.multiple.context.TripleLongContext;
import com.selrobex.memory.structure.impl.array.sorted.multiple.context.impl.TripleLongContextImpl;
import com.selrobex.memory.structure.impl.array.sorted.spilling.impl.BaseMultipleLongSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.array.sorted.spilling.multiple.TripleLongSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.tape.addressing.sort.impl.TripleLongSortableMemoryTape;
import com.selrobex.memory.structure.search.multiple.TripleLongBinarySearcher;
import com.selrobex.memory.structure.search.multiple.TripleLongDiskBinarySearcher;
import com.selrobex.memory.structure.search.multiple.TripleLongSortedArrayBinarySearcher;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.TripleLongSortOrder;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.TripleLongDiskInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.TripleLongDualMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.TripleLongInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.multiple.TripleLongHeapSorter;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public final class TripleLongSpillingSupportedSortableArrayImpl extends BaseMultipleLongSpillingSupportedSortableArray<LongMultiInputIterator,
                                                                                                                      TripleLongOutputCollector,
                                                                                                                      TripleLongSortOrder,
                                                                                                                      TripleLongHeapSorter,
                                                                                                                      TripleLongSkippingIterator,
                                                                                                                      TripleLongTapeIterator,
                                                                                                                      TripleLongSortableMemoryTape> implements TripleLongSpillingSupportedSortableArray {

    /**
     * Holds the single triple passed to spillLongs; mLongValuesInputIterator reads its values from
     * here, so the two share state.
     */
    private final TripleLongContext mLongContext;
    /**
     * This initializer runs after the super constructor returns and before the constructor body,
     * so the sorter exists by the time mTapeIterator is built with it.
     */
    private final TripleLongHeapSorter mHeapSorter = createHeapSorter();
    private final TripleLongTapeIterator mTapeIterator;
    /**
     * Wraps the same mMemoryInputIterator used inside mDiskToMemoryDualIterator, so both see one
     * shared read position.
     */
    private final TripleLongTapeIterator mMemoryIterator;
    private final LongMultiInputIterator mDiskInputIterator;
    private final LongMultiInputIterator mMemoryInputIterator;
    private final TripleLongSkippingIterator mDiskIndexIterator;
    private final TripleLongSkippingIterator mMemoryIndexIterator;
    private final LongMultiInputIterator mLongValuesInputIterator;
    /**
     * Joins disk input (left) with memory input (right); this is the source for the sorted tape
     * iterator.
     */
    private final LongMultiInputIterator mDiskToMemoryDualIterator;
    /**
     * Joins the held triple (left) with the spilled disk data (right); spillLongs points the heap
     * sorter at it.
     */
    private final LongMultiInputIterator mLongValuesToSpilledDualIterator;
    /**
     * The first, second and third comparators are stored as well as forwarded, so initHeapSorter
     * can set them on any sorter; they stay null until the matching initComparator method is
     * called.
     */
    private LongComparator mLongComparator;
    private LongComparator mLongComparator2;
    private LongComparator mLongComparator3;

    public TripleLongSpillingSupportedSortableArrayImpl(TripleLongSortableMemoryTape memorySortableTape, FileReader theFileReader, FileWriter theFileWriter, int spillingBufferSize, OperationTracker theOperationTracker) {
        super(memorySortableTape, theFileReader, theFileWriter, spillingBufferSize, theOperationTracker);

        // Must be assigned before createLongBlobIterator runs below, since the value iterator is
        // built over this context.
        mLongContext = new TripleLongContextImpl();

        // The index fields and mTapeFileReader come from the base class, so they are already set
        // by super(...).
        mMemoryIndexIterator = createMemorySkippingIterator(mMemoryIndex);
        mDiskIndexIterator = createDiskSkippingIterator(mDiskIndex, mTapeFileReader);

        mMemoryInputIterator = createMemoryInputIterator();
        // Disk input reads through the reader passed in, while the disk index iterator above uses
        // the base class's mTapeFileReader.
        mDiskInputIterator = createDiskInputIterator(theFileReader);
        mMemoryIterator = new TripleLongMemoryIterator(mMemoryInputIterator);
        // Both input iterators must exist before they can be joined, which fixes the order of
        // these assignments.
        mDiskToMemoryDualIterator = createDualInputIterator(mDiskInputIterator, mMemoryInputIterator);
        // The dual disk-and-memory iterator is passed into the parameter named for memory input,
        // so the tape iterator sorts over both sources.
        mTapeIterator = createTapeIterator(mHeapSorter, mDiskToMemoryDualIterator, theFileReader);

        mLongValuesInputIterator = createLongBlobIterator();
        mLongValuesToSpilledDualIterator = createDualInputIterator(mLongValuesInputIterator, mDiskInputIterator);
    }

    @Override
    protected void initSkippingIterator(final TripleLongSkippingIterator theSkippingIterator) {
        // Uses the direction and sort order held in base-class fields, so a skipping iterator set
        // up here follows the array's current ordering.
        theSkippingIterator.initSorter(mDirection, mSortOrder);
    }

    @Override
    public void spillLongs(long longValue, long longValue2, long longValue3) {
        // onDone sits in finally so the tracker is told the spill ended even when sorting or
        // writing throws.
        try {
            mOperationTracker.onStart(OperationType.SPILLING);
            final TripleLongHeapSorter aHeapSorter = getHeapSorter();
            // The chunk size comes from the base class and is set again on each spill before the
            // sorter is reset.
            aHeapSorter.setChunkSize(mSortingChunkSize);
            // Resets the sorter to merge the held triple with the data already on disk and send
            // the result to the spilling collector, which writes to the tape file.
            aHeapSorter.resetTo(mLongValuesToSpilledDualIterator, mSpillingOutputCollector);
            // The triple goes into the context only inside this lambda, which assembleToFile
            // receives; the value iterator then reads it as value, value1 and value2.
            assembleToFile(() -> {
                mLongContext.setLongValue(longValue);
                mLongContext.setLongValue1(longValue2);
                mLongContext.setLongValue2(longValue3);
            });
        } finally {
            mOperationTracker.onDone(OperationType.SPILLING);
        }
    }

    @Override
    protected TripleLongHeapSorter getHeapSorter() {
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
    protected TripleLongSkippingIterator getDiskIndexIterator() {
        return mDiskIndexIterator;
    }

    @Override
    protected TripleLongSkippingIterator getMemoryIndexIterator() {
        return mMemoryIndexIterator;
    }

    @Override
    protected TripleLongOutputCollector createSpillingOutputCollector(OperationTracker theOperationTracker) {
        return new TripleLongOutputCollectorImpl(theOperationTracker);
    }

    @Override
    protected TripleLongTapeIterator tapeIterator() {
        return mTapeIterator;
    }

    /**
     * Returns the shared skipping iterator built in the constructor, unlike newDiskIndexIterator,
     * which builds a new one on each call.
     */
    @Override
    protected TripleLongTapeIterator diskIndexIterator() {
        return getDiskIndexIterator();
    }

    @Override
    protected TripleLongHeapSorter createHeapSorter() {
        return new TripleLongHeapSorter();
    }

    @Override
    protected TripleLongTapeIterator memoryIndexIterator() {
        return getMemoryIndexIterator();
    }

    /**
     * Each call builds a fresh iterator with its own file reader and disk index, so it does not
     * share read position with the shared one.
     */
    @Override
    protected TripleLongTapeIterator newDiskIndexIterator() {
        return createDiskIndexIterator();
    }

    @Override
    protected TripleLongTapeIterator newMemoryIndexIterator() {
        return createMemoryIndexIterator();
    }

    @Override
    protected void initHeapSorter(final TripleLongHeapSorter theHeapSorter) {
        // Sets the three stored comparators in order; if one of the initComparator methods has not
        // run yet, its field is still null.
        theHeapSorter.initComparator(mLongComparator);
        theHeapSorter.initComparator2(mLongComparator2);
        theHeapSorter.initComparator3(mLongComparator3);
    }

    @Override
    protected TripleLongSkippingIterator createDiskIndexIterator() {
        // A new reader sized by the spilling buffer, with byte order taken from the memory
        // context, so it reads the file with the same endianness as the rest of the memory
        // context.
        FileReader theFileReader = new DefaultFileReader(mSpillingBufferSize, mMemoryContext.isUseBigEndian());
        // The same reader serves both the new disk index and the skipping iterator built over it.
        return createDiskSkippingIterator(createDiskIndex(theFileReader), theFileReader);
    }

    @Override
    protected TripleLongSkippingIterator createMemoryIndexIterator() {
        return createMemorySkippingIterator(createMemoryIndex(createMemoryIndexAccessor()));
    }

    private LongMultiInputIterator createLongBlobIterator() {
        // Reads the triple from mLongContext, so it yields whatever spillLongs last stored there.
        return new TripleLongValueIterator<>(mLongContext);
    }

    @Override
    protected TripleLongTapeIterator createTapeIterator(final TripleLongHeapSorter theHeapSorter, final LongMultiInputIterator theMemoryInputIterator, final FileReader theFileReader) {
        // The tape iterator draws records from the given input, orders them with the heap sorter
        // and uses the tape area and reader passed here.
        return new TripleLongSortableArrayTapeIterator(theMemoryInputIterator, theHeapSorter, mTapeArea, theFileReader);
    }

    @Override
    protected TripleLongTapeIterator createMemoryIterator(LongMultiInputIterator theMemoryInputIterator) {
        return new TripleLongMemoryIterator(theMemoryInputIterator);
    }

    @Override
    protected LongMultiInputIterator createDualInputIterator(LongMultiInputIterator theLeftInputIterator, LongMultiInputIterator theRightInputIterator) {
        // Left comes before right in the argument order; the constructor relies on this for
        // disk-then-memory and held-triple-then-disk.
        return new TripleLongDualMultiInputIterator<>(theLeftInputIterator, theRightInputIterator);
    }

    @Override
    protected LongMultiInputIterator createDiskInputIterator(FileReader theFileReader) {
        return new TripleLongDiskInputIterator(theFileReader);
    }

    @Override
    protected LongMultiInputIterator createMemoryInputIterator() {
        return new TripleLongInputIterator(mTapeArea, mMemoryContext);
    }

    private TripleLongSkippingIterator createDiskSkippingIterator(BinaryIndex theBinaryIndex, FileReader theFileReader) {
        // The addressable iterator and the searcher both use theFileReader, and the binary index
        // comes from the caller.
        return new TripleLongSkippingTapeIterator(createDiskAddressableTapeIterator(theFileReader), 
                                                  createDiskSearcher(theFileReader), 
                                                  theBinaryIndex);
    }

    private TripleLongSkippingIterator createMemorySkippingIterator(BinaryIndex theBinaryIndex) {
        // Uses the memory context and tape area instead of a file reader; otherwise it is built
        // like the disk variant.
        return new TripleLongSkippingTapeIterator(createMemoryAddressableTapeIterator(),
                                                  createMemorySearcher(), 
                                                  theBinaryIndex);
    }

    private TripleLongSortedArrayBinarySearcher createMemorySearcher() {
        return new TripleLongBinarySearcher(mMemoryContext);
    }

    private TripleLongSortedArrayBinarySearcher createDiskSearcher(FileReader theFileReader) {
        return new TripleLongDiskBinarySearcher(mMemoryContext, theFileReader, mTapeArea);
    }

    private TripleLongAddressableTapeIterator createDiskAddressableTapeIterator(FileReader theFileReader) {
        return new TripleLongDiskAddressableTapeIterator(theFileReader);
    }

    private TripleLongAddressableTapeIterator createMemoryAddressableTapeIterator() {
        return new TripleLongMemoryAddressableTapeIterator(mMemoryContext, mTapeArea);
    }

    @Override
    public void initSorter(SortOrder theDirection, TripleLongSortOrder theSortOrder) {
        // Calls the base class first, then passes the same direction and order to each component
        // that sorts or searches, so they all agree on the order of records.
        super.initSorter(theDirection, theSortOrder);
        mHeapSorter.initSorter(theDirection, theSortOrder);
        mMemorySortableTape.initSorter(theDirection, theSortOrder);
        mMemoryIndexIterator.initSorter(theDirection, theSortOrder);
        mDiskIndexIterator.initSorter(theDirection, theSortOrder);

    }

    @Override
    public void dispose() {
        // Releases each shared component built in the constructor, including both dual iterators
        // and the inputs they wrap.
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
    protected TripleLongTapeIterator getMemoryIterator() {
        return mMemoryIterator;
    }

    @Override
    public void initComparator3(LongComparator theComparator) {
        // Stored for initHeapSorter and passed to the heap sorter, memory tape and both shared
        // index iterators; the first and second comparators below follow the same pattern.
        mLongComparator3 = theComparator;
        mHeapSorter.initComparator3(theComparator);
        mMemorySortableTape.initComparator3(theComparator);
        mMemoryIndexIterator.initComparator3(theComparator);
        mDiskIndexIterator.initComparator3(theComparator);
    }

    @Override
    public void initComparator2(LongComparator theComparator) {
        mLongComparator2 = theComparator;
        mHeapSorter.initComparator2(theComparator);
        mMemorySortableTape.initComparator2(theComparator);
        mMemoryIndexIterator.initComparator2(theComparator);
        mDiskIndexIterator.initComparator2(theComparator);
    }

    @Override
    public void initComparator(LongComparator theComparator) {
        mLongComparator = theComparator;
        mHeapSorter.initComparator(theComparator);
        mMemorySortableTape.initComparator(theComparator);
        mMemoryIndexIterator.initComparator(theComparator);
        mDiskIndexIterator.initComparator(theComparator);
    }

    /**
     * An inner class, not static, so collect writes through the enclosing array's mTapeFileWriter
     * and mTapeArea.
     */
    class TripleLongOutputCollectorImpl implements TripleLongOutputCollector {
        private final OperationTracker mOperationTracker;

        public TripleLongOutputCollectorImpl(OperationTracker theOperationTracker) {
            // This field hides the enclosing class's mOperationTracker; collect reports to the
            // tracker returned by SpillingUtil.resolveTracker.
            mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
        }

        @Override
        public void collect(long longValue, long longValue1, long longValue2) {
            try {
                // Reports one step per triple written, within the SPILLING operation that
                // spillLongs opens and closes.
                mOperationTracker.onNext(OperationType.SPILLING);
                mTapeFileWriter.writeLong(longValue);
                mTapeFileWriter.writeLong(longValue1);
                mTapeFileWriter.writeLong(longValue2);
                // Each triple is three 8-byte longs, so 24 bytes are added per call; spilling 10
                // triples adds 240 bytes.
                mTapeArea.get().incrementTotalSpilledBytes(24L);
            } catch (IOException theE) {
                // IOException is checked but collect declares none, so it goes through
                // Utilities.rethrow; the throw keyword shows the compiler that this branch ends
                // here.
                throw Utilities.rethrow(theE);
            }
        }
    }
}
