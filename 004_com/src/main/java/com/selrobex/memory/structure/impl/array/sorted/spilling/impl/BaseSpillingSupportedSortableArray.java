/*
 * Sorts and spills an array's in-memory data to a file through a heap sorter, and hands out
 * iterators over either the spilled or the in-memory sorted index. spillToTheDisk does nothing
 * when the array is empty; otherwise, between SPILLING tracker events, it sorts the memory blocks
 * and then spills. The spill feeds the subclass's dual input iterator and output collector into
 * the shared heap sorter, and assembleToFile writes them to a file named from mId. Subclass hooks
 * run around that write: onSpillingStarted first, then onSpillingDone on success or
 * onSpillingFailed on failure. isDataSpilled decides whether the disk or the memory variant of
 * each index iterator is used.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling.impl;

import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.OutputCollector;
import com.selrobex.memory.structure.impl.aggregator.accessor.MemoryBlockChainByteReaderWriterImpl;
import com.selrobex.memory.structure.impl.array.sorted.spilling.SpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.tape.addressing.sort.MemorySortableTape;
import com.selrobex.memory.structure.sort.iterator.MultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.Sorter;
import com.selrobex.memory.util.SpillingUtil;

import java.io.File;

abstract class BaseSpillingSupportedSortableArray<I extends MultiInputIterator, O extends OutputCollector, H extends Sorter<I, O>, D extends DataArea, M extends MemorySortableTape<D>,
        SI extends CollectionIterator>
        implements SpillingSupportedSortableArray {
    /**
     * Set from the same constructor argument as mSpillingBufferSize, so the heap sorter's chunk
     * size always equals the spilling buffer size.
     */
    protected final int mSortingChunkSize;
    protected final D mTapeArea;
    protected final M mMemorySortableTape;
    protected final MemoryContext mMemoryContext;
    protected final MemoryBlockChainFactory mMemoryBlockChainFactory;
    protected final OperationTracker mOperationTracker;

    protected final Object mLock = new Object();
    protected final int mSpillingBufferSize;
    protected final FileReader mTapeFileReader;
    protected final FileWriter mTapeFileWriter;
    /**
     * Changed only by gotoId and used by assembleToFile to name the spilling file, so each tape id
     * spills to its own file.
     */
    protected int mId;

    protected final O mSpillingOutputCollector;

    protected final MemoryBlockChainByteReaderWriter mTapeMemoryBlockChainAccessor;

    public BaseSpillingSupportedSortableArray(M theMemorySortableTape,
            FileReader theFileReader,
            FileWriter theFileWriter,
            int theSpillingBufferSize,
            OperationTracker theOperationTracker) {
        mTapeFileReader = theFileReader;
        mTapeFileWriter = theFileWriter;
        // All tracker events raised by this class and its subclasses go through this resolved
        // tracker.
        mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
        mSortingChunkSize = theSpillingBufferSize;
        mSpillingBufferSize = theSpillingBufferSize;
        mMemorySortableTape = theMemorySortableTape;
        mTapeArea = mMemorySortableTape.getTapeArea();
        mMemoryContext = mMemorySortableTape.getMemoryContext();
        mMemoryBlockChainFactory = mMemorySortableTape.getMemoryBlockChainFactory();
        // These two calls are overridable and run inside the superclass constructor, before any
        // subclass field is assigned. Overrides may use only their arguments and the base fields
        // set above.
        mSpillingOutputCollector = createSpillingOutputCollector(theOperationTracker);
        mTapeMemoryBlockChainAccessor = createMemoryIndexAccessor();
    }

    @Override
    public int getId() {
        return mId;
    }

    /**
     * Returns the one shared index iterator after rebuilding the sorted index. Every caller gets
     * the same object, reset to its start, so a second call rewinds the first caller's iteration.
     */
    public SI getSkippingTapeIterator() {
        buildSortedIndex();
        SI aSkippingIterator = getIndexIterator();
        aSkippingIterator.reset();
        return aSkippingIterator;
    }

    /**
     * Unlike getSkippingTapeIterator, builds a separate iterator and gives it the current sort
     * settings through initSkippingIterator. It can therefore be used alongside the shared one.
     */
    public SI createSkippingTapeIterator() {
        buildSortedIndex();
        SI aSkippingIterator = createIndexIterator();
        initSkippingIterator(aSkippingIterator);
        aSkippingIterator.reset();
        return aSkippingIterator;
    }

    @Override
    public void spillToTheDisk() {
        // On an empty array there are no tracker events and no file is created.
        if(!isEmpty()) {
            try {
                mOperationTracker.onStart(OperationType.SPILLING);
                sortMemoryBlocksDataBeforeSpilling();
                spillDataToFile();
            } finally {
                mOperationTracker.onDone(OperationType.SPILLING);
            }
        }
    }

    @Override
    public void gotoId(int theId) {
        mId = theId;
        // The id is stored before the tape switches, so a spill after this call names its file
        // after the new tape.
        mMemorySortableTape.gotoTape(theId);
    }

    protected abstract boolean isEmpty();

    protected abstract H getHeapSorter();

    protected abstract void buildSortedIndex();

    protected abstract boolean isDataSpilled();

    protected abstract I getDualInputIterator();

    protected abstract I getDiskInputIterator();

    protected abstract I getMemoryInputIterator();

    protected abstract SI getDiskIndexIterator();

    protected abstract SI getMemoryIndexIterator();

    protected abstract SI createDiskIndexIterator();

    protected abstract SI createMemoryIndexIterator();

    protected abstract long getTotalSpilledBytes();

    protected abstract long getTotalElementsCount();

    protected abstract void sortMemoryBlocksDataBeforeSpilling();

    protected abstract void onSpillingDone(File theFile);

    /**
     * Runs instead of onSpillingDone when a started spill fails: the reader and writer are closed,
     * the new file is deleted and the old spilled data is kept.
     */
    protected abstract void onSpillingFailed(File theFile);

    protected abstract void initSkippingIterator(SI theSkippingIterator);

    protected abstract void onSpillingStarted(File theFile);

    protected abstract O createSpillingOutputCollector(OperationTracker theOperationTracker);

    /**
     * Picks the variant from the current spill state, so the returned iterator can change after
     * spillToTheDisk.
     */
    protected final SI getIndexIterator() {
        return isDataSpilled() ? getDiskIndexIterator() : getMemoryIndexIterator();
    }

    protected SI createIndexIterator() {
        return isDataSpilled() ? createDiskIndexIterator() : createMemoryIndexIterator();
    }

    private void spillDataToFile() {
        spillDataToFile(mSpillingOutputCollector);
    }

    protected void spillDataToFile(O theOutputCollector) {
        spillDataToFile(getDualInputIterator(), theOutputCollector);
    }

    @Override
    public void dispose() {
        mMemorySortableTape.dispose();
        getDiskInputIterator().dispose();
        getMemoryInputIterator().dispose();
        getDualInputIterator().dispose();
    }

    protected MemoryBlockChainByteReaderWriterImpl createMemoryIndexAccessor() {
        return new MemoryBlockChainByteReaderWriterImpl(mTapeArea, mMemoryContext);
    }

    /**
     * The shared heap sorter is given the chunk size and new inputs on every spill, and assembled
     * into a new file.
     */
    protected void spillDataToFile(I theDualIterator, O theOutputCollector) {
        H aHeapSorter = getHeapSorter();
        aHeapSorter.setChunkSize(mSortingChunkSize);
        aHeapSorter.resetTo(theDualIterator, theOutputCollector);
        // The empty Runnable means a plain spill has no extra step between onSpillingStarted and
        // assembleAll.
        assembleToFile(() -> { });
    }

    /**
     * Assembles the heap sorter, reset by the caller, into a new spilling file. onSpillingDone runs
     * only once assembleAll has completed; if onSpillingStarted, theBeforeAssembly or assembleAll
     * throws, the new file is deleted and the old spilled data is kept.
     */
    protected void assembleToFile(Runnable theBeforeAssembly) {
        // The file comes from the current mId and the context's spilling directory.
        File theFile = SpillingUtil.ensureFile(mId, mMemoryContext.getSpillingDirectory());
        boolean aAssembled = false;
        try {
            onSpillingStarted(theFile);
            theBeforeAssembly.run();
            getHeapSorter().assembleAll();
            // Set only after assembleAll returns normally, so any exception above takes the
            // onSpillingFailed branch in finally.
            aAssembled = true;
        } finally {
            if (aAssembled) {
                onSpillingDone(theFile);
            } else {
                onSpillingFailed(theFile);
            }
        }
    }
}
