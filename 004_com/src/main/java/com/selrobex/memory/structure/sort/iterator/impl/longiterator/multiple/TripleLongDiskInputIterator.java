/*
 * Adds a third long per element on top of the double-long disk iterator; it is read in file order
 * after the first two, and offsets 0, 8 and 16 are valid.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.file.FileReader;

import java.io.IOException;

public class TripleLongDiskInputIterator extends DoubleLongDiskInputIterator {

    private long mLongValue3;

    public TripleLongDiskInputIterator(final FileReader theDiskInput) {
        super(theDiskInput);
    }

    @Override
    protected void readLongs() throws IOException {
        super.readLongs();
        mLongValue3 = mDiskInput.readLong();
    }

    @Override
    public long longValue(final int theInputId, final int theOffset) {
        // Offsets 0 and 8 go to the parent, and any offset other than 16 throws.
        switch (theOffset) {
            case 0: 
            case 8: return super.longValue(theInputId, theOffset);
            case 16: return mLongValue3;
            default: throw new IllegalStateException("Wrong offset "+theOffset);
        }
    }
}
