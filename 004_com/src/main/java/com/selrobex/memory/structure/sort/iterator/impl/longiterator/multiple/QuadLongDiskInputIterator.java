/*
 * Adds a fourth long per element to the triple-long disk iterator, read after the first three, so
 * offsets 0, 8, 16 and 24 are valid.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;

import java.io.IOException;

public class QuadLongDiskInputIterator extends TripleLongDiskInputIterator implements LongMultiInputIterator {

    private long mLongValue4;

    public QuadLongDiskInputIterator(final FileReader theDiskInput) {
        super(theDiskInput);
    }

    @Override
    protected void readLongs() throws IOException {
        super.readLongs();
        mLongValue4 = mDiskInput.readLong();
    }

    @Override
    public long longValue(final int theInputId, final int theOffset) {
        // Offsets 0 to 16 fall through to the parent chain, which resolves them down to the
        // earlier fields; any other offset except 24 throws.
        switch (theOffset) {
            case 0: 
            case 8: 
            case 16: return super.longValue(theInputId, theOffset);
            case 24: return mLongValue4;
            default: throw new IllegalStateException("Wrong offset "+theOffset);
        }
    }
}
