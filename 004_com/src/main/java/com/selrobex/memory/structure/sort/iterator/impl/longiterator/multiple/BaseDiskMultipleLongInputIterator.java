/*
 * Base for iterators that read fixed groups of longs from a file reader: next first asks the
 * reader whether 8 more bytes are available and returns false if not, then lets the subclass read
 * its longs.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.structure.sort.iterator.MultiInputIterator;

import java.io.IOException;

import static com.selrobex.memory.util.SpillingUtil.close;
import static com.selrobex.memory.util.Utilities.rethrow;

abstract class BaseDiskMultipleLongInputIterator implements MultiInputIterator {

    protected final FileReader mDiskInput;

    public BaseDiskMultipleLongInputIterator(final FileReader theDiskInput) {
        mDiskInput = theDiskInput;
    }

    @Override
    public boolean next(final int theInputId) {
        if (!mDiskInput.checkAvailable(8)) {
            return false;
        }
        try {
            readLongs();
            return true;
        } catch (IOException theE) {
            // The IOException is passed through rethrow and the result is thrown, so next declares
            // no checked exception.
            throw rethrow(theE);
        }
    }

    /**
     * Overrides further down the chain call super first, so the fields fill in the order the longs
     * appear in the file.
     */
    protected abstract void readLongs() throws IOException;


    @Override
    public void dispose() {
        // Closes the reader through SpillingUtil.close.
        close(mDiskInput);
    }
}
