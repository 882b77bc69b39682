/*
 * Stores records of four longs in a sortable array that can spill records to a file, sorting them
 * with a shared heap sorter. The constructor builds the iterators: inputs over the in-memory tape
 * and the spill file, dual iterators that pair them, and skipping iterators over the memory and
 * disk binary indexes. spillLongs puts one record into mLongContext and drives the heap sorter
 * over that record plus the disk input, and QuadLongOutputCollectorImpl writes each sorted record
 * to the tape file writer. Sort order and the four comparators fan out from initSorter and the
 * initComparator methods to the heap sorter, the memory tape and both cached index iterators.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling.impl.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.QuadLongOutputCollector;
import com.selrobex.memory.structure.QuadLongSkippingIterator;
import com.selrobex.memory.structure.QuadLongTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.QuadLongMemoryIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.QuadLongSortableArrayTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.QuadLongValueIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.QuadLongAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.QuadLongDiskAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.QuadLongMemoryAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.multiple.QuadLongSkippingTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.multiple.context.QuadLongContext;
import com.selrobex.memory.structure.impl.array.sorted.multiple.context.impl.QuadLongContextImpl;
import com.selrobex.memory.structure.impl.array.sorted.spilling.impl.BaseMultipleLongSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.array.sorted.spilling.multiple.QuadLongSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.tape.addressing.sort.impl.QuadLongSortableMemoryTape;
import com.selrobex.memory.structure.search.multiple.QuadLongBinarySearcher;
import com.selrobex.memory.structure.search.multiple.QuadLongDiskBinarySeacher;
import com.selrobex.memory.structure.search.multiple.QuadLongSortedArrayBinarySearcher;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.QuadLongSortOrder;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.QuadLongDiskInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.QuadLongDualMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.QuadLongInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.multiple.QuadLongHeapSorter;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public final class QuadLongSpillingSupportedSortableArrayImpl
  extends BaseMultipleLongSpillingSupportedSortableArray<LongMultiInputIterator, QuadLongOutputCollector, QuadLongSortOrder, QuadLongHeapSorter, QuadLongSkippingIterator, QuadLongTapeIterator, QuadLongSortableMemoryTape>
  implements QuadLongSpillingSupportedSortableArray {

  /**
   * Comparator for the first long, as resolved by Utilities.getComparator; initHeapSorter hands it
   * to the heap sorter it is given, and it stays null until initComparator runs.
   */
  private LongComparator mLongComparator;

  /**
   * Comparator for the second long, kept and used like the first.
   */
  private LongComparator mLongComparator2;
  /**
   * Comparator for the third long, kept and used like the first.
   */
  private LongComparator mLongComparator3;
  /**
   * Comparator for the fourth long, kept and used like the first.
   */
  private LongComparator mLongComparator4;

  /**
   * Holds the single pending record written by spillLongs; mLongValuesInputIterator reads from
   * this same instance.
   */
  private final QuadLongContext mLongContext;

  /**
   * Field initializers run after super returns but before the constructor body, so this sorter
   * already exists when the constructor passes it to createTapeIterator.
   */
  private final QuadLongHeapSorter mHeapSorter = createHeapSorter();

  /**
   * Reads the disk and memory inputs through mDiskToMemoryDualIterator and the shared heap sorter;
   * tapeIterator() returns it.
   */
  private final QuadLongTapeIterator mTapeIterator;

  /**
   * Iterates only the in-memory tape, wrapping mMemoryInputIterator.
   */
  private final QuadLongTapeIterator mMemoryIterator;

  /**
   * Reads spilled records through the file reader passed to the constructor; the same instance is
   * wrapped by both dual iterators.
   */
  private final LongMultiInputIterator mDiskInputIterator;

  /**
   * Reads records from mTapeArea using mMemoryContext.
   */
  private final LongMultiInputIterator mMemoryInputIterator;

  /**
   * Cached skipping iterator over the disk index; newDiskIndexIterator builds a separate one
   * instead of reusing this.
   */
  private final QuadLongSkippingIterator mDiskIndexIterator;

  /**
   * Cached skipping iterator over the memory index; newMemoryIndexIterator builds a separate one.
   */
  private final QuadLongSkippingIterator mMemoryIndexIterator;

  /**
   * Yields the one record held in mLongContext.
   */
  private final LongMultiInputIterator mLongValuesInputIterator;

  /**
   * Pairs the disk input with the memory input and feeds mTapeIterator.
   */
  private final LongMultiInputIterator mDiskToMemoryDualIterator;

  /**
   * Pairs the pending record with the disk input; spillLongs resets the heap sorter onto it.
   */
  private final LongMultiInputIterator mLongValuesToSpilledDualIterator;

  public QuadLongSpillingSupportedSortableArrayImpl(final QuadLongSortableMemoryTape theMemorySortableTape,
                                                    final FileReader theFileReader,
                                                    final FileWriter theFileWriter,
                                                    final int theSpillingBufferSize,
                                                    final OperationTracker theOperationTracker) {
    // super must run first because the calls below read inherited state such as mMemoryIndex,
    // mDiskIndex, mTapeFileReader, mTapeArea and mMemoryContext.
    super(theMemorySortableTape, theFileReader, theFileWriter, theSpillingBufferSize, theOperationTracker);

    mLongContext = new QuadLongContextImpl();
    mMemoryIndexIterator = createMemorySkippingIterator(mMemoryIndex);
    // The cached disk index iterator reads through the inherited mTapeFileReader, while the disk
    // input iterator below uses the constructor's theFileReader.
    mDiskIndexIterator = createDiskSkippingIterator(mDiskIndex, mTapeFileReader);

    // The input iterators are built before the memory iterator and the dual iterators, which take
    // them as arguments.
    mMemoryInputIterator = createMemoryInputIterator();
    mDiskInputIterator = createDiskInputIterator(theFileReader);
    mMemoryIterator = createMemoryIterator(mMemoryInputIterator);

    mDiskToMemoryDualIterator = createDualInputIterator(mDiskInputIterator, mMemoryInputIterator);
    // Needs both mHeapSorter from its field initializer and the dual iterator from the line above.
    mTapeIterator = createTapeIterator(mHeapSorter, mDiskToMemoryDualIterator, theFileReader);

    mLongValuesInputIterator = createLongBlobIterator();
    mLongValuesToSpilledDualIterator = createDualInputIterator(mLongValuesInputIterator, mDiskInputIterator);
  }

  @Override
  protected void initSkippingIterator(final QuadLongSkippingIterator theSkippingIterator) {
   // Uses the inherited mDirection and mSortOrder, so it reflects whatever initSorter last set.
   theSkippingIterator.initSorter(mDirection, mSortOrder);
  }

  @Override
  public void spillLongs(final long theLongValue,
                         final long theLongValue2,
                         final long theLongValue3,
                         final long theLongValue4) {
    try {
      // onStart and the onDone in finally are paired, so onDone runs even when assembleToFile
      // throws.
      mOperationTracker.onStart(OperationType.SPILLING);
      final QuadLongHeapSorter aHeapSorter = getHeapSorter();

      // The sorter is reset on each call because the same instance also backs mTapeIterator, so it
      // must be pointed back at the spilling inputs and collector.
      aHeapSorter.setChunkSize(mSortingChunkSize);
      aHeapSorter.resetTo(mLongValuesToSpilledDualIterator, mSpillingOutputCollector);

      // The four values must be set in the context before assembleAll, because the value iterator
      // was built over that context. The setter suffixes run from empty to 3 while the parameters
      // run from 1 to 4; the mapping is by position.
      assembleToFile(() -> {
        mLongContext.setLongValue(theLongValue);
        mLongContext.setLongValue1(theLongValue2);
        mLongContext.setLongValue2(theLongValue3);
        mLongContext.setLongValue3(theLongValue4);
      });
    } finally {
      mOperationTracker.onDone(OperationType.SPILLING);
    }
  }

  @Override
  protected QuadLongHeapSorter getHeapSorter() {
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
  protected QuadLongSkippingIterator getDiskIndexIterator() {
    return mDiskIndexIterator;
  }

  @Override
  protected QuadLongSkippingIterator getMemoryIndexIterator() {
    return mMemoryIndexIterator;
  }

  @Override
  protected QuadLongOutputCollector createSpillingOutputCollector(final OperationTracker theOperationTracker) {
    // The collector is an inner instance, so it writes through this array's mTapeFileWriter and
    // mTapeArea.
    return new QuadLongOutputCollectorImpl(theOperationTracker);
  }

  @Override
  protected QuadLongTapeIterator tapeIterator() {
    return mTapeIterator;
  }

  @Override
  protected QuadLongTapeIterator diskIndexIterator() {
    // Returns the cached disk index iterator, unlike newDiskIndexIterator, which builds a new one.
    return getDiskIndexIterator();
  }

  @Override
  protected QuadLongHeapSorter createHeapSorter() {
    return new QuadLongHeapSorter();
  }

  @Override
  protected QuadLongTapeIterator createMemoryIterator(final LongMultiInputIterator theMemoryInputIterator) {
    return new QuadLongMemoryIterator(theMemoryInputIterator);
  }

  @Override
  protected QuadLongTapeIterator memoryIndexIterator() {
    // Returns the cached memory index iterator, unlike newMemoryIndexIterator.
    return getMemoryIndexIterator();
  }

  @Override
  protected QuadLongTapeIterator newDiskIndexIterator() {
    return createDiskIndexIterator();
  }

  @Override
  protected QuadLongTapeIterator newMemoryIndexIterator() {
    return createMemoryIndexIterator();
  }

  @Override
  protected void initHeapSorter(final QuadLongHeapSorter theHeapSorter) {
    // Passes the stored fields, so a comparator whose initComparator method has not been called
    // reaches the sorter as null.
    theHeapSorter.initComparator(mLongComparator);
    theHeapSorter.initComparator2(mLongComparator2);
    theHeapSorter.initComparator3(mLongComparator3);
    theHeapSorter.initComparator4(mLongComparator4);
  }

  @Override
  protected QuadLongSkippingIterator createDiskIndexIterator() {
    // A fresh reader with the spilling buffer size and the context's byte order gives the new
    // iterator its own read position, apart from the cached readers.
    final FileReader theFileReader = new DefaultFileReader(mSpillingBufferSize, mMemoryContext.isUseBigEndian());
    return createDiskSkippingIterator(createDiskIndex(theFileReader), theFileReader);
  }

  @Override
  protected QuadLongSkippingIterator createMemoryIndexIterator() {
    // Builds a new memory index over a new accessor rather than reusing mMemoryIndex.
    return createMemorySkippingIterator(createMemoryIndex(createMemoryIndexAccessor()));
  }

  private LongMultiInputIterator createLongBlobIterator() {
    // Reads from the shared mLongContext, so it yields whatever record spillLongs set most
    // recently.
    return new QuadLongValueIterator<>(mLongContext);
  }

  @Override
  protected QuadLongTapeIterator createTapeIterator(final QuadLongHeapSorter theHeapSorter,
                                                    final LongMultiInputIterator theDiskToMemoryDualIterator,
                                                    final FileReader theFileReader) {
    // Heap sorter and tape area are shared with the rest of this array, not copied.
    return new QuadLongSortableArrayTapeIterator(theDiskToMemoryDualIterator, theHeapSorter, mTapeArea, theFileReader);
  }

  @Override
  protected LongMultiInputIterator createDualInputIterator(final LongMultiInputIterator theLeftInputIterator,
                                                           final LongMultiInputIterator theRightInputIterator) {
    return new QuadLongDualMultiInputIterator<>(theLeftInputIterator, theRightInputIterator);
  }

  @Override
  protected LongMultiInputIterator createDiskInputIterator(final FileReader theFileReader) {
    return new QuadLongDiskInputIterator(theFileReader);
  }

  @Override
  protected LongMultiInputIterator createMemoryInputIterator() {
    return new QuadLongInputIterator(mTapeArea, mMemoryContext);
  }

  private QuadLongSkippingIterator createDiskSkippingIterator(final BinaryIndex theBinaryIndex,
                                                              final FileReader theFileReader) {
    // The addressable iterator, the searcher and the index all read through the one given file
    // reader.
    return new QuadLongSkippingTapeIterator(createDiskAddressableTapeIterator(theFileReader), createDiskSearcher(theFileReader), theBinaryIndex);
  }

  private QuadLongSkippingIterator createMemorySkippingIterator(final BinaryIndex theBinaryIndex) {
    // Memory counterpart: addressing and searching both go through mMemoryContext and mTapeArea.
    return new QuadLongSkippingTapeIterator(createMemoryAddressableTapeIterator(), createMemorySearcher(), theBinaryIndex);
  }

  private QuadLongSortedArrayBinarySearcher createMemorySearcher() {
    return new QuadLongBinarySearcher(mMemoryContext);
  }

  private QuadLongSortedArrayBinarySearcher createDiskSearcher(final FileReader theFileReader) {
    // The disk searcher gets the tape area as well as the file reader.
    return new QuadLongDiskBinarySeacher(mMemoryContext, theFileReader, mTapeArea);
  }

  private QuadLongAddressableTapeIterator createDiskAddressableTapeIterator(final FileReader theFileReader) {
    return new QuadLongDiskAddressableTapeIterator(theFileReader);
  }

  private QuadLongAddressableTapeIterator createMemoryAddressableTapeIterator() {
    return new QuadLongMemoryAddressableTapeIterator(mMemoryContext, mTapeArea);
  }

  @Override
  public void initSorter(final SortOrder theDirection, final QuadLongSortOrder theSortOrder) {
    // super stores the direction and order that initSkippingIterator later reads; the four calls
    // after it push the same values into the objects built in the constructor.
    super.initSorter(theDirection, theSortOrder);
    mHeapSorter.initSorter(theDirection, theSortOrder);
    mMemorySortableTape.initSorter(theDirection, theSortOrder);
    mMemoryIndexIterator.initSorter(theDirection, theSortOrder);
    mDiskIndexIterator.initSorter(theDirection, theSortOrder);
  }

  @Override
  public void dispose() {
    // Releases the heap sorter and the iterator fields listed below.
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
  protected QuadLongTapeIterator getMemoryIterator() {
    return mMemoryIterator;
  }

  @Override
  public void initComparator4(final LongComparator theComparator) {
    // The field keeps the resolved comparator for initHeapSorter, while the four collaborators get
    // the argument exactly as passed.
    mLongComparator4 = Utilities.getComparator(theComparator);
    mHeapSorter.initComparator4(theComparator);
    mMemorySortableTape.initComparator4(theComparator);
    mMemoryIndexIterator.initComparator4(theComparator);
    mDiskIndexIterator.initComparator4(theComparator);
  }

  @Override
  public void initComparator3(final LongComparator theComparator) {
    // Same fan-out as initComparator4, for the third long.
    mLongComparator3 = Utilities.getComparator(theComparator);
    mHeapSorter.initComparator3(theComparator);
    mMemorySortableTape.initComparator3(theComparator);
    mMemoryIndexIterator.initComparator3(theComparator);
    mDiskIndexIterator.initComparator3(theComparator);
  }

  @Override
  public void initComparator2(final LongComparator theComparator) {
    // Same fan-out as initComparator4, for the second long.
    mLongComparator2 = Utilities.getComparator(theComparator);
    mHeapSorter.initComparator2(theComparator);
    mMemorySortableTape.initComparator2(theComparator);
    mMemoryIndexIterator.initComparator2(theComparator);
    mDiskIndexIterator.initComparator2(theComparator);
  }

  @Override
  public void initComparator(final LongComparator theComparator) {
    // Same fan-out as initComparator4, for the first long.
    mLongComparator = Utilities.getComparator(theComparator);
    mHeapSorter.initComparator(theComparator);
    mMemorySortableTape.initComparator(theComparator);
    mMemoryIndexIterator.initComparator(theComparator);
    mDiskIndexIterator.initComparator(theComparator);
  }

  /**
   * Sink that the heap sorter writes spilled records to, one call per record.
   */
  class QuadLongOutputCollectorImpl implements QuadLongOutputCollector {

    private final OperationTracker mOperationTracker;

    public QuadLongOutputCollectorImpl(final OperationTracker theOperationTracker) {
      // The tracker is resolved once here instead of on every collect call.
      mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
    }

    @Override
    public void collect(final long theLongValue1, final long theLongValue2, final long theLongValue3, final long theLongValue4) {
      try {
        // Reported once per record before writing, so three collected records give three onNext
        // calls and raise the spilled byte count by 96.
        mOperationTracker.onNext(OperationType.SPILLING);
        // The record is written as four consecutive longs in argument order.
        mTapeFileWriter.writeLong(theLongValue1);
        mTapeFileWriter.writeLong(theLongValue2);
        mTapeFileWriter.writeLong(theLongValue3);
        mTapeFileWriter.writeLong(theLongValue4);
        // four longs of 8 bytes each
        mTapeArea
          .get()
          .incrementTotalSpilledBytes(32);
      } catch (IOException theE) {
        // The IOException is rethrown through Utilities; because the byte count is added only
        // after all four writes, a failed write leaves it unchanged.
        throw Utilities.rethrow(theE);
      }
    }
  }
}
