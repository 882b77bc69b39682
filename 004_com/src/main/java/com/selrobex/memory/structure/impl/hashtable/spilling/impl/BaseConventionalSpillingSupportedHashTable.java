/*
 * A hash table built on conventional open-addressing partitions that, when memory is short, sorts
 * its contents and spills them to disk as an index file plus a data-blocks file. The constructor
 * builds one fixed chain of iterators. A disk aggregator iterator and a memory aggregator iterator
 * feed a main aggregator iterator. That main iterator, an assembler and a keys-memory iterator in
 * uniqueness mode together feed the keys iterator returned by keys(). Each spill merges disk input
 * with either the in-memory slots or a single blob reader, then points the shared data block chain
 * at the new file. The keys(), start(), stop() and reset() calls move the table between iterating,
 * opened and active states, and partitions are restored only while the state is iterating.
 */
package com.selrobex.memory.structure.impl.hashtable.spilling.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.aggregator.assembler.AggregatorAssembler;
import com.selrobex.memory.structure.impl.aggregator.collector.AggregatorOutputCollector;
import com.selrobex.memory.structure.impl.aggregator.iterator.AggregatorDiskTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.AggregatorMemoryAssemblingTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.AggregatorResultTapeIterator;
import com.selrobex.memory.structure.impl.aggregator.iterator.DefaultAggregatorTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.assembler.DoubleIteratorHashTableAssembler;
import com.selrobex.memory.structure.impl.hashtable.collector.HashTableSpillingOutputCollector;
import com.selrobex.memory.structure.impl.hashtable.comparator.HashComparator;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.hashtable.iterator.DiskTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.HashTableDiskMultiInputIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.ConventionalHashTableMultiInputIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.DualHashTableMultiInputIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.HashSetMemoryInputIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.HashTableByteReaderInputIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.HashTableDiskInputIterator;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.HashTableMultiInputIterator;
import com.selrobex.memory.structure.impl.hashtable.source.HashTableSlotByteReader;
import com.selrobex.memory.structure.impl.hashtable.spilling.ConventionalSpillingSupportedHashCollection;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.ConventionalMemoryHashTape;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.sorters.heap.HashTableHeapSorter;
import com.selrobex.memory.structure.sort.sorters.quick.HashTableSorter;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.function.Supplier;

abstract class BaseConventionalSpillingSupportedHashTable extends BaseSpillingSupportedHashTable<ConventionalHashTableMultiInputIterator,
    HashTableSorter, AggregatorOutputCollector, HashTableHeapSorter,
    ConventionalOpenAddressingTable<MemoryBlock>,
    ConventionalHashTableContext,
    ConventionalMemoryHashTape> implements ConventionalSpillingSupportedHashCollection {

  /**
   * Shared instance handed out by keys(). It is built last in the constructor because it depends
   * on the assembler and on the main aggregator iterator.
   */
  protected final TapeIterator mKeysIterator;
  protected final Comparator mDefaultComparator;
  protected final AggregatorAssembler mAssembler;
  protected final HashComparator mMemoryHashComparator;
  protected final AggregatorOutputCollector mOutputCollector;
  protected final Supplier<Comparator> mComparatorHolder;
  protected final ConventionalHashTableContext mHashTableContext;

  /**
   * Describes one element as a 24-byte slot. spillBlob reuses it to present a single blob as a
   * slot, and the byte-reader input iterator reads from it.
   */
  protected final HashTableSlotByteReader mHashTableSlotByteReader;
  /**
   * The data-blocks reader and writer are opened at the start of each spill and closed in its
   * finally block and in reset().
   */
  protected final FileReader mDiskDataBlocksReader;
  protected final FileWriter mDiskDataBlocksWriter;
  protected final Supplier<MemoryBlockChain> mDataMemoryBlockChainHolder;
  protected final ConventionalSegmentedTapeIterator mAggregatorMainIterator;
  /**
   * Both dual iterators are created once and reused for every spill, so they must tolerate
   * repeated runs.
   */
  protected final ConventionalHashTableMultiInputIterator mDualMultiInputIterator;
  protected final ConventionalHashTableMultiInputIterator mDualBlobMultiInputIterator;


  /**
   * Hands the current blob reader from spillBlob to the byte-reader input iterator, which holds
   * this supplier rather than a reader. It must be set before sortAndSpill runs.
   */
  protected final ObjectSupplier<ByteReader> mBlobReaderObjectSupplier = new ObjectSupplier<>();

  public BaseConventionalSpillingSupportedHashTable(int theSpillingBufferSize, FileWriter theDiskDataBlocksWriter,
                                                    FileReader theDiskDataBlocksReader, FileWriter theAddressingSpaceDefaultFileWriter,
                                                    FileReader theAddressingSpaceDefaultFileReader,
                                                    ConventionalMemoryHashTape theMemoryHashTable,
                                                    MemoryContext theMemoryContext,
                                                    MemoryBlockChainFactory theMemoryBlockChainFactory,
                                                    OperationTracker theOperationTracker) {
    super(theSpillingBufferSize, theAddressingSpaceDefaultFileWriter, theAddressingSpaceDefaultFileReader, theMemoryHashTable, theMemoryContext, theMemoryBlockChainFactory, theOperationTracker);

    mDiskDataBlocksWriter = theDiskDataBlocksWriter;
    mDiskDataBlocksReader = theDiskDataBlocksReader;
    // The comparator, context and data chain supplier come from the tape, so this table and the
    // tape share the same objects.
    mMemoryHashComparator = theMemoryHashTable.getHashComparator();
    mComparatorHolder = theMemoryHashTable.getComparatorHolder();
    mHashTableContext = theMemoryHashTable.getHashTableContext();
    mDefaultComparator = theMemoryHashTable.getDefaultComparator();
    mDataMemoryBlockChainHolder = theMemoryHashTable.getDataMemoryBlockChainSupplier();
    // The slot width of 24 matches the per-element byte count in calculateSpilledPartitionBytes
    // and the 8+4+4+8 record read by loadIndex.
    mHashTableSlotByteReader = new HashTableSlotByteReader(theMemoryContext.isUseBigEndian(), 24);
    // The collector receives the shared counters, so after a spill sortAndSpill can read
    // mSpilledBytesCount and store it as the chain's total spilled bytes.
    mOutputCollector = new HashTableSpillingOutputCollector(theAddressingSpaceDefaultFileWriter, theDiskDataBlocksWriter, mSpilledBytesCount, mPartitionSpilledElementsCount, theOperationTracker);

    // The disk and memory aggregator iterators must exist before the main iterator that combines
    // them. createMemoryAggregatorIterator is abstract and runs here, before any subclass field
    // initializers have run.
    ConventionalSegmentedTapeIterator aAggregatorDiskIterator = createDiskAggregatorIterator(new HashTableDiskMultiInputIterator(theMemoryBlockChainFactory, theDiskDataBlocksReader, theMemoryContext));

    mAggregatorMainIterator = createMainAggregatorIterator(aAggregatorDiskIterator, createMemoryAggregatorIterator(theMemoryContext));

    ConventionalSegmentedTapeIterator aKeysMemoryIterator = createKeysMemoryIterator(theMemoryContext);
    // Uniqueness mode is set before the assembler receives this iterator as its dependent
    // iterator.
    aKeysMemoryIterator.setUniquenessMode(true);

    // isKeyUnique() is called from inside this constructor, so a subclass must answer it without
    // relying on its own fields.
    mAssembler = createDoubleIteratorAssembler(theMemoryContext, aKeysMemoryIterator);

    // Order matters: the dual iterators read inherited areas and suppliers, and the keys iterator
    // needs both mAssembler and mAggregatorMainIterator to be assigned already.
    mDualMultiInputIterator = createMemoryDiskIterator();
    mDualBlobMultiInputIterator = createBlobIterator();
    mKeysIterator = createKeysIterator();
  }

  @Override
  protected void sortAndSpill(ConventionalHashTableMultiInputIterator theDualMultiInputIterator) {
    openIndexReader();
    File aIndexFile = openIndexWriter();

    mOutputCollector.reset();
    SpillingUtil.openDiskReader(mDiskDataBlocksReader, mDataMemoryBlockChainHolder.get());

    File aDataFile = SpillingUtil.openDiskWriter(mDiskDataBlocksWriter, mId, mBaseDir);

    try {
      doSortAndSpill(theDualMultiInputIterator);
    } finally {
      SpillingUtil.close(mDiskDataBlocksReader);
      SpillingUtil.close(mDiskDataBlocksWriter);
      // The chain's previous spilled file is deleted only after the reader opened over the chain
      // is closed. The new file then replaces it, and memory parameters are reset because the data
      // now lives on disk.
      SpillingUtil.deleteFile(mDataMemoryBlockChainHolder.get().getSpilledFile());
      mDataMemoryBlockChainHolder.get().setSpilledFile(aDataFile);
      mDataMemoryBlockChainHolder.get().resetMemoryParams();
      mDataMemoryBlockChainHolder.get().setTotalSpilledBytes(mSpilledBytesCount.getValue());
      super.onSpillingDone(aIndexFile);
    }
  }

  @Override
  protected long calculateSpilledPartitionBytes(long thePartitionSpilledElementsCount) {
    return thePartitionSpilledElementsCount * 24L;
  }

  @Override
  public void spillBlob(ByteReader theReader, int theCachedHashCode, int thePartitionCachedHashCode) throws IOException {
    try {
      mOperationTracker.onStart(OperationType.SPILLING);

      mHashTableSlotByteReader.setSlot(Utilities.DUMMY_INDEX, theCachedHashCode, thePartitionCachedHashCode, 1);
      mBlobReaderObjectSupplier.set(theReader);
      sortAndSpill(mDualBlobMultiInputIterator);
    } finally {
      mOperationTracker.onDone(OperationType.SPILLING);
    }
  }


  @Override
  public boolean contains(ByteReader theKeyReader) {
    checkTableForLookUp();
    mMemoryHashTape.initContext(theKeyReader);
    CollectionIterator aCollectionIterator = getContainsIterator();
    try {
      return aCollectionIterator.hasNext();
    } finally {
      closeContainsIterator(aCollectionIterator);
    }
  }

  @Override
  protected void tryAcquireFromDataBlocks(long theRequiredBlocksCount) {
    //make sure enough data blocks for backup
    if (mDataMemoryBlockChainHolder.get().size() > 3) {
      long aAvailBlocksCount = Math.min((long) (mDataMemoryBlockChainHolder.get().size() * 0.25), theRequiredBlocksCount);
      //hand over up to a quarter of the data blocks to the index
      for (int i = 0; i < aAvailBlocksCount; ++i) {
        mMemoryIndex.add(mDataMemoryBlockChainHolder.get().remove(0));
      }
      mDataMemoryBlockChainHolder.get().resetMemoryParams();
    }
  }

  abstract protected CollectionIterator getContainsIterator();

  /**
   * Turns the checked close failure into an unchecked one so that contains() keeps a plain boolean
   * signature.
   */
  private void closeContainsIterator(CollectionIterator theCollectionIterator) {
    try {
      theCollectionIterator.close();
    } catch (IOException theE) {
      throw Utilities.rethrow(theE);
    }
  }

  private TapeIterator createKeysIterator() {
    return new AggregatorResultTapeIterator(mAssembler, mDiskDataBlocksReader, mAggregatorMainIterator, mDataMemoryBlockChainHolder);
  }

  abstract protected CollectionIterator createMemoryIterator(MemoryContext theMemoryContext);

  protected DiskTapeIterator createDiskIterator(MemoryContext theMemoryContext) {
    // Reads spilled data through both files, using the partition area and memory index to locate
    // records and the shared comparator to match keys.
    return new DiskTapeIterator(mDiskDataBlocksReader, mAddressingSpaceDefaultFileReader, mPartitionsArea, mMemoryIndex,
      mDataMemoryBlockChainHolder, mHashTableContext, theMemoryContext,
      mMemoryBlockChainFactory, mComparatorHolder);
  }

  private ConventionalHashTableMultiInputIterator createDiskInputIterator() {
    return new HashTableDiskInputIterator(mMemoryContext,
      mPartitionsArea, mMemoryBlockChainFactory, mPartitionSupplier, mAddressingSpaceDefaultFileReader, mDiskDataBlocksReader);
  }

  @Override
  public void initSorter(SortOrder theOrder, Comparator theComparator) {
    mMemoryHashTape.setComparator(theComparator);
    mHeapSorter.initSorter(theOrder, theComparator);
    quickSorter().initSorter(theOrder, theComparator);
  }

  @Override
  public TapeIterator keys() {
    restoreMemoryTables();
    setIterating();

    mKeysIterator.reset();
    return mKeysIterator;
  }

  @Override
  public void start() {
    restoreMemoryTables();
    setOpened();
  }

  @Override
  public void stop() {
    restoreMemoryTables();
    setActive();
  }

  @Override
  public void restoreMemoryTables() {
    if (isIterating()) {
      restoreArea(mPartitionsArea);
      restoreArea(mOverFlowPartitionsArea);
    }
  }

  private void restoreArea(DataArea theDataArea) {
    // The single shared open-addressing table is pointed at each partition in turn, so
    // setMemoryAccessor must come before restoreTable for that block.
    for (MemoryBlock aAddressPartition : theDataArea) {
      mMemoryHashTape.resetPartitionPayLoad(aAddressPartition);
      ((ConventionalOpenAddressingTable) mOpenAddressingTable).setMemoryAccessor(aAddressPartition);
      mOpenAddressingTable.restoreTable();
    }
  }

  @Override
  protected void loadIndex(MemoryIndex theMemoryIndex, long theRequiredSegmentCount) {
    long aSlotNumber = 0;
    while (aSlotNumber < theRequiredSegmentCount) {
      try {
        mAddressingSpaceDefaultFileReader.readLong();
        mMemoryIndex.writeInt(mAddressingSpaceDefaultFileReader.readInt());
        mMemoryIndex.writeInt(mAddressingSpaceDefaultFileReader.readInt());
        mAddressingSpaceDefaultFileReader.readLong();
      } catch (IOException theE) {
        throw Utilities.rethrow(theE);
      }
      ++aSlotNumber;
    }
  }

  @Override
  public ConventionalHashTableMultiInputIterator createMemoryDiskIterator() {
    return new DualHashTableMultiInputIterator(createDiskInputIterator(), createMemoryInputIterator());
  }

  @Override
  public ConventionalHashTableMultiInputIterator createBlobIterator() {
    return new DualHashTableMultiInputIterator(createDiskInputIterator(), createByteReaderInputIterator());
  }

  protected AggregatorAssembler createDoubleIteratorAssembler(MemoryContext theMemoryContext, ConventionalSegmentedTapeIterator theDependentIterator) {
    // Passes the subclass's key uniqueness flag so the assembler knows whether to expect one value
    // or several per key.
    return new DoubleIteratorHashTableAssembler(mHashTableContext, mPartitionsArea, theMemoryContext, theDependentIterator, mDataMemoryBlockChainHolder, isKeyUnique());
  }

  abstract protected boolean isKeyUnique();

  protected DefaultAggregatorTapeIterator createMainAggregatorIterator(ConventionalSegmentedTapeIterator theAggregatorDiskIterator, ConventionalSegmentedTapeIterator theAggregatorMemoryIterator) {
    return new DefaultAggregatorTapeIterator(theAggregatorDiskIterator, theAggregatorMemoryIterator);
  }

  protected ConventionalHashTableMultiInputIterator createByteReaderInputIterator() {
    return new HashTableByteReaderInputIterator(mMemoryContext, mHashTableContext, mBlobReaderObjectSupplier, mHashTableSlotByteReader);
  }

  /**
   * Walks both the regular and the overflow partition areas and uses the shared table and data
   * chain to rebuild in-memory entries.
   */
  protected ConventionalSegmentedTapeIterator createKeysMemoryIterator(MemoryContext theMemoryContext) {
    return new AggregatorMemoryAssemblingTapeIterator(mPartitionsArea, mOverFlowPartitionsArea, mMemoryHashComparator,
      (ConventionalOpenAddressingTable) mOpenAddressingTable, mDataMemoryBlockChainHolder, mHashTableContext, theMemoryContext);
  }

  abstract protected ConventionalSegmentedTapeIterator createMemoryAggregatorIterator(MemoryContext theMemoryContext);

  @Override
  protected ConventionalHashTableMultiInputIterator createMemoryInputIterator() {
    return new HashSetMemoryInputIterator(16, 4, mPartitionSupplier, mOverFlowPartitionsArea, mMemoryContext, mDataMemoryBlockChainHolder, mOpenAddressingTable);
  }

  @Override
  protected HashTableHeapSorter createHeapSorter(MemoryContext theMemoryContext) {
    return new HashTableHeapSorter(theMemoryContext, true);
  }

  protected ConventionalSegmentedTapeIterator createDiskAggregatorIterator(HashTableMultiInputIterator theDiskMultiInputIterator) {
    return new AggregatorDiskTapeIterator(mDiskDataBlocksReader, theDiskMultiInputIterator);
  }

  @Override
  protected boolean hasMemoryElements() {
    return mDataMemoryBlockChainHolder.get().getMemoryElementsCount() > 0;
  }

  @Override
  protected ConventionalHashTableMultiInputIterator getDualMultiInputIterator() {
    return mDualMultiInputIterator;
  }

  @Override
  protected ConventionalHashTableMultiInputIterator getBlobMultiInputIterator() {
    return mDualBlobMultiInputIterator;
  }

  @Override
  protected AggregatorOutputCollector getOutputCollector() {
    return mOutputCollector;
  }

  @Override
  public void reset() {
    super.reset();
    SpillingUtil.close(mDiskDataBlocksReader);
    SpillingUtil.close(mDiskDataBlocksWriter);
    setActive();
    mPartitionsArea.reset();
    restoreMemoryTables();
    mHashTableContext.reset();
    closeIterator(mKeysIterator);
    closeIterator(mAggregatorMainIterator);

    // The supplier may yield null here, so the chain is reset and its spill file deleted and unset
    // only when a chain exists.
    if (mDataMemoryBlockChainHolder.get() != null) {
      mDataMemoryBlockChainHolder.get().reset();
      SpillingUtil.deleteFile(mDataMemoryBlockChainHolder.get().getSpilledFile());
      mDataMemoryBlockChainHolder.get().setSpilledFile(null);
    }
  }

  /**
   * Same unchecked rethrow as closeContainsIterator, used for the two tape iterators closed in
   * reset().
   */
  private void closeIterator(TapeIterator theIterator) {
    try {
      theIterator.close();
    } catch (IOException theE) {
      throw Utilities.rethrow(theE);
    }
  }

  @Override
  public void dispose() {
    super.dispose();
    mAssembler.dispose();
    mKeysIterator.dispose();
    mAggregatorMainIterator.dispose();
  }
}
