/*
 * Extends the single-long disk iterator to two longs per element, read in file order and exposed
 * at offsets 0 and 8.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.file.FileReader;

import java.io.IOException;

public class DoubleLongDiskInputIterator extends LongDiskInputIterator {

    private long mLongValue2;

    public DoubleLongDiskInputIterator(final FileReader theDiskInput) {
        super(theDiskInput);
    }

    @Override
    protected void readLongs() throws IOException {
        // The parent reads the first long, so the value read here is the second one in the file.
        super.readLongs();
        mLongValue2 = mDiskInput.readLong();
    }

    @Override
    public long longValue(final int theInputId, final int theOffset) {
        // Offsets follow the in-memory slot layout; any offset other than 0 or 8 throws.
        switch (theOffset) {
            case 0: return super.longValue(theInputId, theOffset);
            case 8: return mLongValue2;
            default: throw new IllegalStateException("Wrong offset "+theOffset);
        }
    }
}
