package com.selrobex.memory.structure.impl.array.sorted.spilling.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.ConventionalOutputCollector;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.BaseIndexOutputCollector;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.index.DiskIndex;
import com.selrobex.memory.structure.impl.array.sorted.index.MemoryIndex;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.impl.tape.addressing.sort.ConventionalMemorySortableTape;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.GenericMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.Sorter;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.function.Supplier;

/**
 * Conventional implementation of spilling supported sortable array.
 */
abstract class BaseConventionalSpillingSupportedSortableArray<I extends GenericMultiInputIterator,
        O extends ConventionalOutputCollector<TapeElementInput>,
        H extends Sorter<I, O>, SI extends CollectionIterator, COMPARATOR,
        MC extends ConventionalMemorySortableTape<COMPARATOR>>
        extends BaseAddressingSpillingSupportedSortableArray<I, O, H, MemoryBlockAddressArea, MC, SI> {

    protected SortOrder mDirection;

    protected COMPARATOR mComparator;

    protected final BinaryIndex mDiskIndex;
    protected final BinaryIndex mMemoryIndex;

    protected final FileReader mDataFileReader;
    protected final FileWriter mDataFileWriter;
    protected final FileReader mBlobDataFileReader;

    protected final ObjectSupplier<ByteReader> mReaderObjectSupplier;
    protected final Supplier<MemoryBlockChain> mDataMemoryBlockChainSupplier;
    protected final ConventionalOutputCollector<TapeElementInput> mIndexOutputCollector;

    protected BaseConventionalSpillingSupportedSortableArray(MC theMemorySortableTape, FileReader theAddressingFileReader,
                                                             FileWriter theAddressingFileWriter, FileReader theDataFileReader,
                                                             FileWriter theDataFileWriter, int theSpillingBufferSize,
                                                             OperationTracker theOperationTracker) {
        super(theMemorySortableTape, theAddressingFileReader, theAddressingFileWriter, theSpillingBufferSize, theOperationTracker);
        mDataFileReader = theDataFileReader;
        mDataFileWriter = theDataFileWriter;
        mReaderObjectSupplier = new ObjectSupplier<ByteReader>();
        mDataMemoryBlockChainSupplier = theMemorySortableTape.getDataMemoryBlockChainSupplier();
        // The spilling collector is wrapped so that index entries are written through the
        // addressing file writer alongside the spilled data.
        mIndexOutputCollector = new IndexOutPutCollector((ConventionalOutputCollector<TapeElementInput>) (Object) mSpillingOutputCollector, theAddressingFileWriter, theOperationTracker);
        // Both index factories read mDataMemoryBlockChainSupplier, so they must run after it is
        // assigned above; moved earlier they would capture a null supplier.
        mDiskIndex = createDiskIndex(mTapeFileReader);
        mMemoryIndex = createMemoryIndex(mTapeMemoryBlockChainAccessor);
        // A separate reader is used for blobs because mDataFileReader is reopened over the
        // existing spilled data while a blob is being spilled, and both must be open at once.
        mBlobDataFileReader = new DefaultFileReader(theSpillingBufferSize, mMemoryContext.isUseBigEndian());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isEmpty() {
        // Empty when the tape area is empty or the data chain holds no in-memory elements; either
        // alone leaves nothing to iterate.
        return mTapeArea.get().isEmpty() || mDataMemoryBlockChainSupplier.get().getMemoryElementsCount() == 0;
    }

    /**
     * Method returns skipping tape iterator, using the sort options stored by {@link #initSorter(SortOrder, Object)}.
     *
     * @return - sorted tape iterator.
     */
    @Override
    public SI getSkippingTapeIterator() {
        // Re-applies the stored sort options before every iterator is handed out; until initSorter
        // is called both values are null.
        initSorter(mDirection, mComparator);
        return super.getSkippingTapeIterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SI createSkippingTapeIterator() {
        initSorter(mDirection, mComparator);
        return super.createSkippingTapeIterator();
    }

    /**
     * Method spills the blob (very big object) on disk, instead of holding it in memory, when it is needed only to be added to the tape.
     * Uses the factory to create a writer that writes the object to a temporary file, which is then spilled and deleted.
     *
     * @param theObject  - object which writer will be used by factory.
     * @param theFactory - blob factory.
     */
    public <T> void spillBlob(T theObject, ObjectWriterFactory<T> theFactory) {
        // onDone runs in the outer finally, so every onStart is matched even when writing the blob
        // fails.
        try {
            mOperationTracker.onStart(OperationType.SPILLING);
            // writeOnDisk closes mDataFileWriter before returning, which must happen before
            // doSpillBlob redirects the same writer to the new spilled file.
            File aBlobFile = writeOnDisk(theObject, theFactory);
            try {
                mBlobDataFileReader.setInput(aBlobFile);
                doSpillBlob(mBlobDataFileReader);
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            } finally {
                // The temporary blob file is closed and deleted whether or not spilling succeeded;
                // only its contents were needed.
                SpillingUtil.close(mBlobDataFileReader);
                SpillingUtil.deleteFile(aBlobFile);
            }
        } finally {
            mOperationTracker.onDone(OperationType.SPILLING);
        }
    }

    /**
     * Method spills the blob read from theDataReader on disk instead of holding it in memory, when it is needed only to be added to the tape.
     *
     * @param theDataReader - byte reader.
     */
    public void spillBlob(ByteReader theDataReader) throws IOException {
        try {
            mOperationTracker.onStart(OperationType.SPILLING);
            doSpillBlob(theDataReader);
        } finally {
            mOperationTracker.onDone(OperationType.SPILLING);
        }
    }

    /**
     * Merges the blob with the data already held into one newly spilled file, using the heap
     * sorter with the blob-to-spilled dual iterator as input.
     */
    private void doSpillBlob(ByteReader theDataReader) {
        H aHeapSorter = getHeapSorter();
        aHeapSorter.setChunkSize(mSortingChunkSize);
        //setup iterator and collector
        aHeapSorter.resetTo(getBlobToSpilledDualIterator(), mSpillingOutputCollector);
        // The reader must be published in the supplier before assembleAll, since the byte reader
        // iterator takes its input from that supplier; the reference is cleared again whether or
        // not the assembly completed.
        try {
            assembleToFile(() -> mReaderObjectSupplier.set(theDataReader));
        } finally {
            mReaderObjectSupplier.set(null);
        }
    }

    /**
     * Returns tape iterator on sorted data.
     *
     * @return - tape iterator on sorted data.
     */
    public abstract TapeIterator getTapeIterator();

    /**
     * Creates input iterator for in-memory blob object.
     *
     * @return - in-memory single input iterator.
     */
    protected abstract I getBlobInputIterator();

    /**
     * Initializes and return blob input iterator. Using this dual input iterator, it is possible to spill blob object to the disk.
     *
     * @return - dual iterator.
     */
    protected abstract I getBlobToSpilledDualIterator();

    /**
     * Creates input iterator over the byte reader provided by the supplier.
     *
     * @param theReaderSupplier - byte reader supplier reference.
     * @return - byte reader input iterator.
     */
    protected abstract I createByteReaderIterator(ObjectSupplier<ByteReader> theReaderSupplier);

    /**
     * Returns slot size bit position to get access to data area size on disk.
     *
     * @return - slot size bit position.
     */
    protected abstract int slotSizeBitPosition();

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isDataSpilled() {
        // Data counts as spilled as soon as any byte has been written to disk.
        return mDataMemoryBlockChainSupplier.get().getTotalSpilledBytes() > 0;
    }

    /**
     * Returns the written file; the caller owns it and must delete it.
     */
    private <T> File writeOnDisk(T theObject, ObjectWriterFactory<T> theFactory) {
        File aDestinationFile = SpillingUtil.ensureFile(mId, mMemoryContext.getSpillingDirectory());
        boolean aWritten = false;
        try {
            mDataFileWriter.setOutput(aDestinationFile);
            ObjectWriter<T> aObjectWriter = theFactory.writer(mDataFileWriter);
            aObjectWriter.write(theObject);
            aWritten = true;
            return aDestinationFile;
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        } finally {
            SpillingUtil.close(mDataFileWriter);
            if (!aWritten) {
                SpillingUtil.deleteFile(aDestinationFile);
            }
        }
    }

    @Override
    protected MemoryIndex createMemoryIndex(MemoryBlockChainByteReaderWriter theTapeMemoryBlockChainAccessor) {
        // Uses the tape accessor field together with the data chain supplier, since tape entries
        // only address data that lives in the data chain.
        return new MemoryIndex(mTapeMemoryBlockChainAccessor, mDataMemoryBlockChainSupplier);
    }

    @Override
    protected DiskIndex createDiskIndex(FileReader theTapeFileReader) {
        // The disk index reads addresses through the tape file reader and resolves them against
        // the data chain.
        return new DiskIndex(theTapeFileReader, mTapeArea, mDataMemoryBlockChainSupplier);
    }

    @Override
    protected void onSpillingStarted(File theNewSpilledFile) {
        // Opens the data reader over the data chain's current spilled data before the writer is
        // pointed at the new file, so the old data can be read while the merged result is written.
        SpillingUtil.openDiskReader(mDataFileReader, mDataMemoryBlockChainSupplier.get());
        try {
            mDataFileWriter.setOutput(theNewSpilledFile);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    protected void onSpillingFailed(File theNewSpilledFile) {
        SpillingUtil.close(mDataFileReader);
        SpillingUtil.close(mDataFileWriter);
        SpillingUtil.deleteFile(theNewSpilledFile);
    }

    @Override
    protected void onSpillingDone(File theNewSpilledFile) {
        // Reader and writer are closed before the old spilled file is deleted; the new file then
        // replaces it and both the data chain and tape area drop their in-memory parameters.
        SpillingUtil.close(mDataFileReader);
        SpillingUtil.close(mDataFileWriter);
        SpillingUtil.deleteFile(mDataMemoryBlockChainSupplier.get().getSpilledFile());
        mDataMemoryBlockChainSupplier.get().setSpilledFile(theNewSpilledFile);
        mDataMemoryBlockChainSupplier.get().resetMemoryParams();
        mTapeArea.get().resetMemoryParams();
    }

    @Override
    protected void onDiskIndexBuilt() {
        super.onDiskIndexBuilt();
        // Zeroing the actual block count first lets releaseUnusedBlocks free the data blocks,
        // which the disk index no longer needs.
        mDataMemoryBlockChainSupplier.get().setActualBlocksCount(0);
        mDataMemoryBlockChainSupplier.get().releaseUnusedBlocks();
    }

    /**
     * Stores sort options for further iterator creation.
     *
     * @param theDirection  - specifies direction of sorting: increasing or decreasing.
     * @param theComparator - comparator.
     */
    public void initSorter(SortOrder theDirection, COMPARATOR theComparator) {
        // Values are only stored, not checked; null is accepted and passed on when iterators are
        // created.
        mDirection = theDirection;
        mComparator = theComparator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected long getTotalSpilledBytes() {
        return mDataMemoryBlockChainSupplier.get().getTotalSpilledBytes();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected long getTotalElementsCount() {
        return mDataMemoryBlockChainSupplier.get().getTotalElementsCount();
    }

    /**
     * Releases all the resources that was allocated by this container.
     */
    @Override
    public void dispose() {
        super.dispose();
        // Both blob iterators are disposed along with the indexes, file handles and the reader
        // reference so nothing stays open after disposal.
        getBlobInputIterator().dispose();
        getBlobToSpilledDualIterator().dispose();
        mDiskIndex.close();
        mMemoryIndex.close();
        SpillingUtil.close(mDataFileReader);
        SpillingUtil.close(mDataFileWriter);
        //clean up resources
        mReaderObjectSupplier.set(null);
        mIndexOutputCollector.reset();
    }

    /**
     * OutPut collector implements behaviour for spilling data from tape to file.
     */
    final class SpillingOutputCollector implements ConventionalOutputCollector<TapeElementInput> {

        private final OperationTracker mOperationTracker;

        public SpillingOutputCollector(OperationTracker theOperationTracker) {
            mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
        }

        /**
         * Spills element length followed by the tape element data.
         *
         * @param theTapeElementInput - tape element.
         */
        @Override
        public void collect(TapeElementInput theTapeElementInput) {
            mOperationTracker.onNext(OperationType.SPILLING);
            // Each element costs an 8-byte length prefix plus its payload, e.g. a 100-byte element
            // adds 108 spilled bytes.
            long aWrittenBytes = 8L + theTapeElementInput.getElementLength();
            try {
                mDataFileWriter.writeLong(theTapeElementInput.getElementLength());
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
            mDataFileWriter.writeByteReader(theTapeElementInput);
            // The counter is only incremented after both writes succeed; a failed length write
            // leaves it unchanged.
            mDataMemoryBlockChainSupplier.get().incrementTotalSpilledBytes(aWrittenBytes);
        }
    }

    static final class IndexOutPutCollector extends BaseIndexOutputCollector {
        public IndexOutPutCollector(ConventionalOutputCollector<TapeElementInput> theBaseCollector, FileWriter theIndexWriter, OperationTracker theOperationTracker) {
            super(theBaseCollector, theIndexWriter, theOperationTracker);
        }
    }
}
