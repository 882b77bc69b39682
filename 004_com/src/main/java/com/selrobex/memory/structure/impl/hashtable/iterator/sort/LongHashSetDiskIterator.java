/*
 * Streams spilled long values from a file as one input of a multi-input merge. reset() sets how
 * many longs to read: the long at header offset 24 of the held partition block if there is one,
 * otherwise the partitions area's total spilled count, or 0 if neither exists. Each next() then
 * reads one long and lowers that count, longValue() returns the last long read whatever the input
 * id or offset, and dispose() closes the reader.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator.sort;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.sort.iterator.LongOptimizedMultiInputIterator;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public final class LongHashSetDiskIterator implements LongOptimizedMultiInputIterator {

    private final PartitionsArea mPartitionsArea;

    private final ObjectSupplier<MemoryBlock> mPartitionHolder;

    private final FileReader mFileReader;

    private long mSlotsCounter;

    private long mLongValue;

    public LongHashSetDiskIterator(final PartitionsArea thePartitionsArea,
                                   final ObjectSupplier<MemoryBlock> thePartitionHolder,
                                   final FileReader theFileReader) {
        mFileReader        = theFileReader;
        mPartitionsArea    = thePartitionsArea;
        mPartitionHolder   = thePartitionHolder;
    }

    @Override
    public long longValue(final int theInputId,
                          final int theOffset) {
        return mLongValue;
    }

    @Override
    public boolean next(final int theInputId) {
        // The counter starts at zero, so next() returns false until reset() has loaded a count.
        if (mSlotsCounter <= 0) {
            return false;
        }

        // The count says more values remain, so fewer than 8 readable bytes means the file is
        // shorter than the count; it fails here instead of returning a partial value.
        if (!mFileReader.checkAvailable(8)) {
            throw new IllegalStateException("Can't read next long value - end of file");
        }

        mSlotsCounter--;

        try {
            mLongValue = mFileReader.readLong();
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }

        return true;
    }

    @Override
    public void reset() {
        if (mPartitionHolder.get() != null) {
            // The long at offset 24 of the partition header is used as the number of longs to read
            // for this partition.
            mSlotsCounter = mPartitionHolder.get().getHeader().getLong(24);
        } else {
            mSlotsCounter = mPartitionsArea.get() != null ? mPartitionsArea.get().getTotalSpilledElementsCount() : 0;
        }
    }

    @Override
    public void dispose() {
        mFileReader.close();
    }
}
