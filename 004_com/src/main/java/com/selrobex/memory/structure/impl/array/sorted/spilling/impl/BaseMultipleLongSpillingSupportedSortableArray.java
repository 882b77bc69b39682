package com.selrobex.memory.structure.impl.array.sorted.spilling.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.structure.LongTapeIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.OutputCollector;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.index.DiskIndex;
import com.selrobex.memory.structure.impl.array.sorted.index.MemoryIndex;
import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.structure.impl.tape.addressing.sort.MemorySortableTape;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.MultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.multiple.MultipleLongHeapSorter;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.File;
import java.io.IOException;

/**
 * Base implementation of spilling supported sortable array for long data.
 */
public abstract class BaseMultipleLongSpillingSupportedSortableArray<I extends MultiInputIterator, O extends OutputCollector,
        SORT_ORDER, H extends MultipleLongHeapSorter<I, O, SORT_ORDER>, SI extends LongTapeIterator, CI extends LongTapeIterator,
        M extends MemorySortableTape<MemoryBlocksDataArea>> extends BaseSpillingSupportedSortableArray<I, O, H, MemoryBlocksDataArea, M, SI> {

    /**
     * volatile because initSorter may write the sort options on a different thread from the one
     * creating iterators.
     */
    protected volatile SortOrder mDirection;

    protected volatile SORT_ORDER mSortOrder;

    /**
     * Field initializers run after the super constructor returns, so mTapeFileReader and
     * mTapeMemoryBlockChainAccessor are already set here.
     */
    protected final BinaryIndex mDiskIndex = createDiskIndex(mTapeFileReader);
    protected final BinaryIndex mMemoryIndex = createMemoryIndex(mTapeMemoryBlockChainAccessor);

    public BaseMultipleLongSpillingSupportedSortableArray(M theMemorySortableTape, FileReader theFileReader,
                                                          FileWriter theFileWriter, int theSpillingBufferSize,
                                                          OperationTracker theOperationTracker) {
        super(theMemorySortableTape, theFileReader, theFileWriter, theSpillingBufferSize, theOperationTracker);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isEmpty() {
        // Empty when the tape area is empty or holds no in-memory elements.
        return mTapeArea.get().isEmpty() || mTapeArea.get().getMemoryElementsCount() == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isDataSpilled() {
        return mTapeArea.get().getTotalSpilledBytes() > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected long getTotalSpilledBytes() {
        return mTapeArea.get().getTotalSpilledBytes();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected long getTotalElementsCount() {
        return mTapeArea.get().getTotalElementsCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void sortMemoryBlocksDataBeforeSpilling() {
        try {
            mOperationTracker.onStart(OperationType.SORTING);
            mMemorySortableTape.sortMemoryBlocksDataTogether(mOperationTracker);
        } finally {
            mOperationTracker.onDone(OperationType.SORTING);
        }
    }

    protected MemoryIndex createMemoryIndex(ByteReader theIndexReader) {
        return new MemoryIndex(theIndexReader, mTapeArea);
    }

    protected DiskIndex createDiskIndex(FileReader theIndexReader) {
        // The tape area is passed as both the address and the data source because long values are
        // stored directly on the tape.
        return new DiskIndex(theIndexReader, mTapeArea, mTapeArea);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSpillingStarted(File theNewSpilledFile) {
        SpillingUtil.openDiskReader(mTapeFileReader, mTapeArea.get());
        try {
            mTapeFileWriter.setOutput(theNewSpilledFile);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * Method returns tape iterator. If data was spilled, the in-memory data is sorted first if needed and a tape iterator
     * is returned, otherwise the sorted index is built and a skipping tape iterator is returned.
     *
     * @return - sorted tape iterator.
     */
    public CI getTapeIterator() {
        // With spilled data the result merges disk and memory; with none, the sorted index is
        // built instead and a skipping iterator is returned.
        if (mTapeArea.get().getTotalSpilledBytes() > 0) {
            // The in-memory part must be sorted before it is merged with the spilled data, unless
            // the memory index already sorted it.
            if (!mMemorySortableTape.isMemoryIndexBuilt())
                mMemorySortableTape.sortMemoryBlocksDataTogether(mOperationTracker);
            CI aTapeIterator = isDataSpilled() ? tapeIterator() : getMemoryIterator();
            // The returned iterator may be a cached instance, so it is rewound before reuse.
            aTapeIterator.reset();
            return aTapeIterator;
        } else {
            return skippingTapeIterator();
        }
    }

    /**
     * Same as {@link #getTapeIterator()}, but always creates a new iterator.
     *
     * @return - new sorted tape iterator.
     */
    public CI createTapeIterator() {
        if (mTapeArea.get().getTotalSpilledBytes() > 0) {
            if (!mMemorySortableTape.isMemoryIndexBuilt())
                mMemorySortableTape.sortMemoryBlocksDataTogether(mOperationTracker);
            // Unlike getTapeIterator, fresh iterators are created so callers never share position.
            CI aTapeIterator = isDataSpilled() ? newTapeIterator() : createMemoryIterator(createMemoryInputIterator());
            aTapeIterator.reset();
            return aTapeIterator;
        } else {
            return newSkippingTapeIterator();
        }
    }

    private CI newIndexIterator() {
        return isDataSpilled() ? newDiskIndexIterator() : newMemoryIndexIterator();
    }

    protected CI newSkippingTapeIterator() {
        buildSortedIndex();
        CI aSkippingIterator = newIndexIterator();
        aSkippingIterator.reset();
        return aSkippingIterator;
    }

    /**
     * Method builds the sorted index if needed and returns skipping tape iterator.
     *
     * @return - skipping tape iterator.
     */
    protected CI skippingTapeIterator() {
        buildSortedIndex();
        CI aSkippingIterator = indexIterator();
        aSkippingIterator.reset();
        return aSkippingIterator;
    }

    /**
     * This method is synchronized, so that index built once and multiple calls
     * will be safe. Build index on disk or in memory based on total spilled bytes metric, whether greater than 0 or not respectively.
     */
    @Override
    protected void buildSortedIndex() {
        // Unlocked check for the common case; the check is repeated under mLock so only one thread
        // builds the index.
        if (mMemorySortableTape.isIndexBuilt()) {
            return;
        }
        synchronized (mLock) {
            if (mMemorySortableTape.isIndexBuilt()) {
                return;
            }
            // Nothing is built for zero elements, and the index stays unmarked, so a later call
            // will build it once data exists.
            if (getTotalElementsCount() == 0) {
                return;
            }
            // With spilled data, memory is merged to disk and the disk index is marked; otherwise
            // the in-memory blocks are sorted in place and SORTING is tracked.
            if (getTotalSpilledBytes() > 0) {
                // we have to build disk index
                spillToTheDisk();
                mMemorySortableTape.markDiskIndexBuilt();
            } else {
                try {
                    mOperationTracker.onStart(OperationType.SORTING);
                    mMemorySortableTape.sortMemoryBlocksDataTogether(mOperationTracker);
                } finally {
                    mOperationTracker.onDone(OperationType.SORTING);
                }
            }
        }
    }

    @Override
    protected void onSpillingFailed(File theNewSpilledFile) {
        SpillingUtil.close(mTapeFileReader);
        SpillingUtil.close(mTapeFileWriter);
        SpillingUtil.deleteFile(theNewSpilledFile);
    }

    @Override
    protected void onSpillingDone(File theNewSpilledFile) {
        SpillingUtil.close(mTapeFileReader);
        SpillingUtil.close(mTapeFileWriter);
        // The old spilled file is deleted only after the reader and writer on it are closed; the
        // new file then takes its place.
        SpillingUtil.deleteFile(mTapeArea.get().getSpilledFile());
        mTapeArea.get().setSpilledFile(theNewSpilledFile);
        mTapeArea.get().resetMemoryParams();

        // The memory index marker is cleared after the reset, and only when the area has an
        // element at index 0 to read it from.
        if (!mTapeArea.isEmpty()) {
            mMemorySortableTape.unsetMemoryIndexByte(mTapeArea.get().get(0));
        }
    }

    /**
     * Stores sort options for further iterator creation.
     *
     * @param theDirection  - specifies direction of sorting: increasing or decreasing.
     * @param theComparator - comparator.
     */
    public void initSorter(SortOrder theDirection, SORT_ORDER theComparator) {
        mDirection = theDirection;
        mSortOrder = theComparator;
    }

    /**
     * Releases all the resources that was allocated by this container.
     */
    @Override
    public void dispose() {
        super.dispose();
        mDiskIndex.close();
        mMemoryIndex.close();
    }

    /**
     * Returns index iterator. If data was spilled returned iterator will be on disk index.
     * Otherwise it will be on memory array iterator.
     *
     * @return - index iterator.
     */
    protected final CI indexIterator() {
        // The choice is made on every call, so it follows whether data has been spilled by then.
        return this.isDataSpilled() ? diskIndexIterator() : memoryIndexIterator();
    }

    /**
     * Returns tape iterator on sorted data.
     *
     * @return - tape iterator on sorted data.
     */
    protected abstract CI tapeIterator();

    protected abstract CI getMemoryIterator();

    protected abstract CI diskIndexIterator();

    protected CI newTapeIterator() {
        if (isDataSpilled()) {
            // A new file reader per iterator keeps separate iterators from sharing a file
            // position.
            FileReader aFileReader = new DefaultFileReader(mSpillingBufferSize, mMemoryContext.isUseBigEndian());
            H aHeapSorter = createHeapSorter();
            // Sort options must be set on the sorter before it is initialised; if initSorter was
            // never called both are null.
            aHeapSorter.initSorter(mDirection, mSortOrder);
            initHeapSorter(aHeapSorter);
            return createTapeIterator(aHeapSorter,
                    createDualInputIterator(createDiskInputIterator(aFileReader), createMemoryInputIterator()),
                    aFileReader);
        } else {
            return createMemoryIterator(createMemoryInputIterator());
        }
    }

    protected abstract H createHeapSorter();

    protected abstract CI memoryIndexIterator();

    protected abstract CI newDiskIndexIterator();

    protected abstract CI newMemoryIndexIterator();

    protected abstract void initHeapSorter(H theHeapSorter);

    protected abstract CI createTapeIterator(H theHeapSorter, I theInputIterator, FileReader theFileReader);

    protected abstract CI createMemoryIterator(I theInputIterator);

    protected abstract I createMemoryInputIterator();

    protected abstract I createDiskInputIterator(FileReader theFileReader);

    protected abstract I createDualInputIterator(I theDiskInputIterator, I theMemoryInputIterator);
}
