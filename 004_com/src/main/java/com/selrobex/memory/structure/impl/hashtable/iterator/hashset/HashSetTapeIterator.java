package com.selrobex.memory.structure.impl.hashtable.iterator.hashset;

import com.selrobex.memory.structure.CollectionIterator;

import java.io.IOException;

/**
 * Composite iterator over disk and memory elements of a
 * HashSet by concatenating the two of them together
 */
public class HashSetTapeIterator implements CollectionIterator {

    /**
     * Indicates that next element exist already
     */
    private boolean elementExists;

    /**
     * Iterator over disk data
     */
    private final CollectionIterator mDiskTapeIterator;

    /**
     * Iterator over memory data
     */
    private final CollectionIterator mMemoryTapeIterator;

    /**
     * Constructor
     * @param theDiskTapeIterator iterator over disk data
     * @param theMemoryTapeIterator iterator over memory data
     */
    public HashSetTapeIterator(final CollectionIterator theDiskTapeIterator,
                               final CollectionIterator theMemoryTapeIterator) {
        mDiskTapeIterator = theDiskTapeIterator;
        mMemoryTapeIterator = theMemoryTapeIterator;
    }

    @Override
    public boolean hasNext() {
        // After a hit, the next call resets both iterators and returns false, so a found key
        // yields exactly one element.
        if (elementExists) {
            reset();
            return false;
        }
        // Memory is checked first. Because || short-circuits, the disk is only searched when the
        // key is not in memory.
        elementExists = checkIterator(mMemoryTapeIterator) || checkIterator(mDiskTapeIterator);
        return elementExists;
    }

    @Override
    public void reset() {
        mDiskTapeIterator.reset();
        mMemoryTapeIterator.reset();
        elementExists = false;
    }

    @Override
    public void dispose() {
        mDiskTapeIterator.dispose();
        mMemoryTapeIterator.dispose();
    }

    @Override
    public void close() throws IOException {
        // Only the flag is cleared here. The sub-iterators are closed rather than reset.
        elementExists = false;
        mDiskTapeIterator.close();
        mMemoryTapeIterator.close();
    }

    /**
     * Check if this iterator have element already available
     * @param theTapeIterator tape iterator
     * @return true if this iterator have element; false otherwise
     */
    private boolean checkIterator(final CollectionIterator theTapeIterator) {
        return theTapeIterator.hasNext();
    }

}
