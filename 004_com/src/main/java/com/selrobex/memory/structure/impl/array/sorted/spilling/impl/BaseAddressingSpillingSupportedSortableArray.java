package com.selrobex.memory.structure.impl.array.sorted.spilling.impl;

import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.OutputCollector;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.tape.addressing.sort.MemoryAddressingSortableTape;
import com.selrobex.memory.structure.sort.iterator.MultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.Sorter;
import com.selrobex.memory.util.SpillingUtil;

/**
 * @param <I> multi input iterator type
 * @param <O> output collector type
 * @param <H> sorter type
 * @param <D> data area type
 * @param <M> addressing sortable memory tape type
 * @param <SI> iterator over the sortable array type
 */
abstract class BaseAddressingSpillingSupportedSortableArray<
                                    I extends MultiInputIterator,
                                    O extends OutputCollector,
                                    H extends Sorter<I, O>,
                                    D extends DataArea,
                                    M extends MemoryAddressingSortableTape<D>,
                                    SI extends CollectionIterator>
        extends BaseSpillingSupportedSortableArray<I, O, H, D, M, SI>
{
    BaseAddressingSpillingSupportedSortableArray(M theMemorySortableTape,
                                                 FileReader theFileReader,
                                                 FileWriter theFileWriter,
                                                 int theSpillingBufferSize, OperationTracker theOperationTracker)
    {
        super(theMemorySortableTape, theFileReader, theFileWriter, theSpillingBufferSize, theOperationTracker);
    }

    protected abstract O getIndexOutputCollector();

    @SuppressWarnings ("UnusedDeclaration")
    protected abstract BinaryIndex createDiskIndex(FileReader theFileReader);

    @SuppressWarnings ("UnusedDeclaration")
    protected abstract BinaryIndex createMemoryIndex(MemoryBlockChainByteReaderWriter theByteReaderWriter);

    /**
     * Runs once spilling has succeeded. It drops every in-memory tape block, since the data is now on
     * disk, and closes the tape file writer.
     */
    protected void onDiskIndexBuilt() {
        MemoryBlockChain aTapeMemoryBlockChain = mTapeArea.get();
        aTapeMemoryBlockChain.setActualBlocksCount(0);
        aTapeMemoryBlockChain.releaseUnusedBlocks();
        SpillingUtil.close(mTapeFileWriter);
    }

    @Override
    protected void buildSortedIndex() {
        // Unlocked check first, so the already-built case never takes the lock.
        if (((MemoryAddressingSortableTape) mMemorySortableTape).isIndexBuilt()) {
            return;
        }

        synchronized (mLock) {
            // Repeated under mLock because another thread may have built the index between the two
            // checks.
            if (((MemoryAddressingSortableTape) mMemorySortableTape).isIndexBuilt()) {
                return;
            }

            // Empty array: nothing is indexed and nothing is marked built, so a later call checks
            // again.
            if (getTotalElementsCount() == 0) {
                return;
            }

            // Once any bytes are on disk, the sorted index is built from the disk data. Otherwise
            // the tape sorts in memory.
            if (getTotalSpilledBytes() > 0) {   //We get disk sorted index in this case
                buildDiskSortedIndex();
                ((MemoryAddressingSortableTape) mMemorySortableTape).markDiskIndexBuilt();
            } else {                            //We get memory sorted index
                ((MemoryAddressingSortableTape) mMemorySortableTape).buildMemorySortedIndex(mOperationTracker);
            }
        }
    }



    protected void buildDiskSortedIndex() {
        // An existing spill file means the disk index was already built, so it is not written
        // twice.
        if (mTapeArea.get().getSpilledFile() != null) {  // We already built an index
            return;
        }

        try {
            // onDone sits in the outer finally, so the tracker sees the end of spilling even when
            // opening the writer or sorting throws.
            mOperationTracker.onStart(OperationType.SPILLING);
            SpillingUtil.openDiskWriter(mMemoryContext.getSpillingDirectory(), mId, mTapeFileWriter, mTapeArea.get());
            boolean aSpilled = false;
            try {
                // Blocks are sorted first, so spillDataToFile writes them in sorted order.
                sortMemoryBlocksDataBeforeSpilling();

                O aIndexOutputCollector = getIndexOutputCollector();
                // Reset so nothing left in the collector from earlier use ends up in this index.
                aIndexOutputCollector.reset();

                spillDataToFile(aIndexOutputCollector);
                aSpilled = true;
            } finally {
                if (aSpilled) {
                    onDiskIndexBuilt();
                } else {
                    // the partial index file is dropped, so a later call builds the index again
                    SpillingUtil.close(mTapeFileWriter);
                    SpillingUtil.deleteFile(mTapeArea.get().getSpilledFile());
                    mTapeArea.get().setSpilledFile(null);
                }
            }
        } finally {
            mOperationTracker.onDone(OperationType.SPILLING);
        }
    }
}
