/*
 * Reads one long per element from the reader into mLongValue, and longValue returns it regardless
 * of input id and offset.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;

import java.io.IOException;

public class LongDiskInputIterator extends BaseDiskMultipleLongInputIterator implements LongMultiInputIterator {

    /**
     * Protected so that subclasses answer offset 0 from this field by calling super.
     */
    protected long mLongValue;

    public LongDiskInputIterator( final FileReader theDiskInput) {
        super(theDiskInput);
    }

    @Override
    protected void readLongs() throws IOException {
        mLongValue = mDiskInput.readLong();
    }

    @Override
    public long longValue(final int theInputId, final int theOffset) {
        return mLongValue;
    }
}
