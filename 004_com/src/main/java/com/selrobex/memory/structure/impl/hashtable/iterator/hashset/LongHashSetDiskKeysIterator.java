/*
 * Reads the spilled long keys of the partitions area back from disk in file order. The first
 * hasNext0 opens the reader over the partitions area. Each call then reads one 8-byte value when
 * at least Long.BYTES remain, and next0 returns that stored value. When fewer bytes remain the
 * reader is closed. reset0 and close0 clear the active flag so the next hasNext0 reopens from the
 * beginning.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator.hashset;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.structure.BaseLongTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Iterator over disk spilled elements of a HashTable
 * which are not allocated on memory
 */
public final class LongHashSetDiskKeysIterator extends BaseLongTapeIterator {

    /** Is this iterator already initialized? */
    private boolean isActive;

    /** Long value read from disk (eagerly by hasNext(), returned by next()) */
    private long mLongValue;

    /** FileReader */
    private final FileReader mFileReader;

    /** Partition Area */
    private final PartitionsArea mPartitionsArea;

    /**
     * Constructor
     */
    public LongHashSetDiskKeysIterator(final PartitionsArea thePartitionsArea,
                                       final FileReader theFileReader) {
        mFileReader = theFileReader;
        mPartitionsArea = thePartitionsArea;
    }

    @Override
    protected boolean hasNext0() {
        if (!isActive) {
            isActive = true;
            // The reader is opened lazily here rather than in the constructor.
            SpillingUtil.openDiskReader(mFileReader, mPartitionsArea.get());
        }
        // Fewer than 8 remaining bytes ends the iteration. A trailing partial value is not read.
        if (!mFileReader.checkAvailable(Long.BYTES)) {
            SpillingUtil.close(mFileReader);
            return false;
        }
        try {
            mLongValue = mFileReader.readLong();
        } catch (final IOException theE) {
            throw Utilities.rethrow(theE);
        }
        return true;
    }

    @Override
    protected long next0() {
        // Returns the value read by the latest hasNext0, so hasNext0 must come first.
        return mLongValue;
    }

    @Override
    protected void reset0() {
        isActive = false;
        SpillingUtil.close(mFileReader);
    }

    @Override
    protected void close0() throws IOException {
        reset0();
    }

}
