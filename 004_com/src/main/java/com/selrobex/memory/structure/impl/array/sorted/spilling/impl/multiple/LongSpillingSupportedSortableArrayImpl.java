/*
 * Keeps a sortable array of long values that can spill to a file. It wires one heap sorter,
 * in-memory and on-disk input iterators, binary-indexed skipping iterators and an output collector
 * that writes longs to the tape file. The constructor builds each iterator once and shares them.
 * The disk and memory input iterators feed a combined iterator that the tape iterator reads
 * through the heap sorter. A single-value iterator over a LongContext is combined with the disk
 * input for spilling. initSorter pushes one direction and comparator to the sorter, the memory
 * tape and both shared index iterators.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling.impl.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.structure.LongOutputCollector;
import com.selrobex.memory.structure.LongSkippingIterator;
import com.selrobex.memory.structure.LongTapeIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.LongMemoryIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.LongSortableArrayTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.LongValueIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.LongDiskAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.LongMemoryAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.multiple.LongSkippingTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.multiple.context.LongContext;
import com.selrobex.memory.structure.impl.array.sorted.multiple.context.impl.LongContextImpl;
import com.selrobex.memory.structure.impl.array.sorted.spilling.impl.BaseMultipleLongSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.array.sorted.spilling.multiple.LongSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.tape.addressing.sort.impl.LongSortableMemoryTape;
import com.selrobex.memory.structure.search.multiple.LongBinarySearcher;
import com.selrobex.memory.structure.search.multiple.LongDiskBinarySearcher;
import com.selrobex.memory.structure.search.multiple.LongSortedArrayBinarySearcher;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.LongDiskInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.LongDualMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.LongInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.multiple.LongHeapSorter;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Binds every generic slot of the base class to its long-typed variant, so the base logic runs on
 * primitive longs without boxing.
 */
public final class LongSpillingSupportedSortableArrayImpl extends BaseMultipleLongSpillingSupportedSortableArray<LongMultiInputIterator,
      LongOutputCollector, LongComparator, LongHeapSorter, LongSkippingIterator, LongTapeIterator, LongSortableMemoryTape> implements LongSpillingSupportedSortableArray {
   /**
    * Holds the value passed to spillLong; mLongValuesInputIterator reads it from here rather than
    * taking it as an argument.
    */
   private final LongContext mLongContext;
   private final LongHeapSorter mHeapSorter;
   private final LongTapeIterator mTapeIterator;
   private final LongTapeIterator mMemoryIterator;
   private final LongSkippingIterator mDiskIndexIterator;
   private final LongSkippingIterator mMemoryIndexIterator;
   private final LongMultiInputIterator mDiskInputIterator;
   private final LongMultiInputIterator mMemoryInputIterator;
   /**
    * Iterator over the single value held in mLongValuesInputIterator's context, used only as the
    * left side of mLongValuesToSpilledDualIterator.
    */
   private final LongMultiInputIterator mLongValuesInputIterator;
   /**
    * Combines disk input (left) with memory input (right); the tape iterator reads through it.
    */
   private final LongMultiInputIterator mDiskToMemoryDualIterator;
   /**
    * Combines the pending long value with the already spilled disk input; spillLong hands it to
    * the heap sorter as the source.
    */
   private final LongMultiInputIterator mLongValuesToSpilledDualIterator;


   /**
    * Construction order matters: each iterator is built from ones created on earlier lines, so
    * moving a line above its inputs would pass a null field.
    */
   public LongSpillingSupportedSortableArrayImpl(final LongSortableMemoryTape theMemorySortableTape, final FileReader theFileReader, final FileWriter theFileWriter, final int theSpillingBufferSize, final OperationTracker theOperationTracker) {
      super(theMemorySortableTape, theFileReader, theFileWriter, theSpillingBufferSize, theOperationTracker);
      // Created first because the tape iterator built below takes this sorter.
      this.mHeapSorter = createHeapSorter();

      // Must exist before createLongBlobIterator runs, which captures this context.
      this.mLongContext = new LongContextImpl();

      this.mMemoryIndexIterator = createMemorySkippingIterator(mMemoryIndex);
      // Uses the base class's mTapeFileReader, while the disk input iterator below uses the reader
      // passed to the constructor.
      this.mDiskIndexIterator = createDiskSkippingIterator(mDiskIndex, mTapeFileReader);

      this.mMemoryInputIterator = createMemoryInputIterator();
      this.mDiskInputIterator = createDiskInputIterator(theFileReader);

      this.mMemoryIterator = createMemoryIterator(mMemoryInputIterator);

      this.mDiskToMemoryDualIterator = createDualInputIterator(mDiskInputIterator, mMemoryInputIterator);

      this.mTapeIterator = createTapeIterator(mHeapSorter, mDiskToMemoryDualIterator, theFileReader);

      this.mLongValuesInputIterator = createLongBlobIterator();

      // mDiskInputIterator is shared with mDiskToMemoryDualIterator, so both combined iterators
      // read through the same disk iterator object.
      this.mLongValuesToSpilledDualIterator = createDualInputIterator(mLongValuesInputIterator, mDiskInputIterator);
   }

   @Override
   protected void initSkippingIterator(final LongSkippingIterator theSkippingIterator) {
      // Passes mSortOrder, which initComparator fills with the comparator, as the second argument.
      theSkippingIterator.initSorter(mDirection, mSortOrder);
   }

   @Override
   public void spillLong(final long theLongValue) {
      try {
         // Paired with onDone in the finally block, so the tracker is told the spill ended even
         // when sorting or writing throws.
         mOperationTracker.onStart(OperationType.SPILLING);

         final LongHeapSorter aHeapSorter = getHeapSorter();
         // Re-read on each call, so a changed mSortingChunkSize takes effect on the next spill.
         aHeapSorter.setChunkSize(mSortingChunkSize);
         // Source is the pending value plus the spilled disk data; output goes to the collector
         // that writes to the tape file.
         aHeapSorter.resetTo(mLongValuesToSpilledDualIterator, mSpillingOutputCollector);

         // The value is not stored here; the lambda hands the store to assembleToFile, which
         // decides when it runs relative to the sort.
         assembleToFile(() -> mLongContext.setLongValue(theLongValue));
      } finally {
         mOperationTracker.onDone(OperationType.SPILLING);
      }
   }

   @Override
   protected LongHeapSorter getHeapSorter() {
      return mHeapSorter;
   }

   @Override
   protected LongTapeIterator tapeIterator() {
      return mTapeIterator;
   }

   @Override
   protected LongTapeIterator diskIndexIterator() {
      // Returns the shared instance built in the constructor; newDiskIndexIterator builds a fresh
      // one instead.
      return getDiskIndexIterator();
   }

   @Override
   protected LongHeapSorter createHeapSorter() {
      return new LongHeapSorter();
   }

   @Override
   protected LongTapeIterator createMemoryIterator(final LongMultiInputIterator theMemoryInputIterator) {
      return new LongMemoryIterator(theMemoryInputIterator);
   }

   @Override
   protected LongTapeIterator memoryIndexIterator() {
      return getMemoryIndexIterator();
   }

   @Override
   protected LongTapeIterator newDiskIndexIterator() {
      // Each call builds a new iterator with its own file reader, separate from the shared one.
      return createDiskIndexIterator();
   }

   @Override
   protected LongTapeIterator newMemoryIndexIterator() {
      return createMemoryIndexIterator();
   }

   @Override
   protected void initHeapSorter(final LongHeapSorter theHeapSorter) {
      theHeapSorter.initSorter(mDirection, mSortOrder);
   }

   @Override
   protected LongSkippingIterator createDiskIndexIterator() {
      // A new reader sized by the spilling buffer and matching the memory context's byte order, so
      // this iterator's read position is its own.
      final FileReader theFileReader = new DefaultFileReader(mSpillingBufferSize, mMemoryContext.isUseBigEndian());
      return createDiskSkippingIterator(createDiskIndex(theFileReader), theFileReader);
   }

   @Override
   protected LongSkippingIterator createMemoryIndexIterator() {
      // Builds a new index over a new accessor each call, so the result shares no index state with
      // mMemoryIndexIterator.
      return createMemorySkippingIterator(createMemoryIndex(createMemoryIndexAccessor()));
   }

   @Override
   protected LongSkippingIterator getDiskIndexIterator() {
      return mDiskIndexIterator;
   }

   @Override
   protected LongSkippingIterator getMemoryIndexIterator() {
      return mMemoryIndexIterator;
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
   protected LongMultiInputIterator getDualInputIterator() {
      return mDiskToMemoryDualIterator;
   }

   @Override
   protected LongTapeIterator createTapeIterator(final LongHeapSorter theHeapSorter, final LongMultiInputIterator theDiskToMemoryDualIterator, final FileReader theFileReader) {
      return new LongSortableArrayTapeIterator(theDiskToMemoryDualIterator, theHeapSorter, mTapeArea, theFileReader);
   }

   @Override
   protected LongMultiInputIterator createDiskInputIterator(final FileReader theFileReader) {
      return new LongDiskInputIterator(theFileReader);
   }

   @Override
   protected LongMultiInputIterator createMemoryInputIterator() {
      return new LongInputIterator(mTapeArea, mMemoryContext);
   }

   @Override
   protected LongMultiInputIterator createDualInputIterator(final LongMultiInputIterator theLeftInputIterator, final LongMultiInputIterator theRightInputIterator) {
      return new LongDualMultiInputIterator<LongMultiInputIterator>(theLeftInputIterator, theRightInputIterator);
   }

   private LongSkippingIterator createDiskSkippingIterator(final BinaryIndex theBinaryIndex, final FileReader theFileReader) {
      // Disk variant: the addressable iterator and the searcher both read through the same file
      // reader passed in.
      return new LongSkippingTapeIterator(createDiskAddressableTapeIterator(theFileReader), createDiskSearcher(theFileReader), theBinaryIndex);
   }

   private LongDiskAddressableTapeIterator createDiskAddressableTapeIterator(final FileReader theFileReader) {
      return new LongDiskAddressableTapeIterator(theFileReader);
   }

   private LongSortedArrayBinarySearcher createDiskSearcher(final FileReader theFileReader) {
      return new LongDiskBinarySearcher(theFileReader, mTapeArea);
   }

   private LongSkippingIterator createMemorySkippingIterator(final BinaryIndex theBinaryIndex) {
      // Memory variant: walks mTapeArea through the memory context, and its searcher takes no
      // reader.
      return new LongSkippingTapeIterator(createMemoryAddressableTapeIterator(), createMemorySearcher(), theBinaryIndex);
   }

   private LongSortedArrayBinarySearcher createMemorySearcher() {
      return new LongBinarySearcher();
   }

   private LongMemoryAddressableTapeIterator createMemoryAddressableTapeIterator() {
      return new LongMemoryAddressableTapeIterator(mMemoryContext, mTapeArea);
   }

   private LongMultiInputIterator createLongBlobIterator() {
      // Reads the value that spillLong places in mLongContext.
      return new LongValueIterator<LongContext>(mLongContext);
   }

   @Override
   protected LongOutputCollector createSpillingOutputCollector(final OperationTracker theOperationTracker) {
      // The inner class writes through the outer instance's mTapeFileWriter and mTapeArea.
      return new LongOutputCollectorImpl(theOperationTracker);
   }

   @Override
   public void initSorter(final SortOrder theDirection, final LongComparator theComparator) {
      // After the base class, the same direction and comparator go to the sorter, the memory tape
      // and the two shared index iterators. Iterators from the create or new methods are not
      // touched here.
      super.initSorter(theDirection, theComparator);
      this.mHeapSorter.initSorter(theDirection, theComparator);
      this.mMemorySortableTape.initSorter(theDirection, theComparator);
      this.mMemoryIndexIterator.initSorter(theDirection, theComparator);
      this.mDiskIndexIterator.initSorter(theDirection, theComparator);
   }

   @Override
   public void dispose() {
      // Disposes the components held in fields; the iterators returned by the create or new
      // methods are owned by their callers.
      this.mHeapSorter.dispose();
      this.mTapeIterator.dispose();
      this.mDiskIndexIterator.dispose();
      this.mMemoryIndexIterator.dispose();
      this.mDiskInputIterator.dispose();
      this.mMemoryInputIterator.dispose();
      this.mLongValuesInputIterator.dispose();
      this.mDiskToMemoryDualIterator.dispose();
      this.mLongValuesToSpilledDualIterator.dispose();
   }

   @Override
   protected LongTapeIterator getMemoryIterator() {
      return mMemoryIterator;
   }

   @Override
   public void initComparator(final LongComparator theLongComparator) {
      // The comparator is kept in mSortOrder, which initHeapSorter and initSkippingIterator pass
      // on as the second argument.
      this.mSortOrder = theLongComparator;
   }

   /**
    * Sink for the heap sorter during spillLong, writing each emitted long to the tape file.
    */
   class LongOutputCollectorImpl implements LongOutputCollector {

      private final OperationTracker mOperationTracker;

      public LongOutputCollectorImpl(final OperationTracker theOperationTracker) {
         // Resolved once through SpillingUtil at construction; collect then calls it without
         // checks.
         mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
      }

      @Override
      public void collect(final long theLongValue) {
         try {
            // Reported before the write, so a value is counted as a spilling step even if the
            // write then fails.
            mOperationTracker.onNext(OperationType.SPILLING);
            // The spilled byte count is raised by Long.BYTES (8) only after the write returns. A
            // failed write therefore leaves the count unchanged. mTapeArea is the
            // MemoryBlocksDataArea that BaseMultipleLongSpillingSupportedSortableArray fixes.
            mTapeFileWriter.writeLong(theLongValue);
            // For example, three collected values raise the total by 3 × 8 = 24 bytes.
            mTapeArea.get().incrementTotalSpilledBytes(Long.BYTES);
         } catch (IOException theE) {
            // collect declares no checked exception, so the IOException leaves through
            // Utilities.rethrow and the spilling byte count is not raised.
            throw Utilities.rethrow(theE);
         }
      }
   }
}
