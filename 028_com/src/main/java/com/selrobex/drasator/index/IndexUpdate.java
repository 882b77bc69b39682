/*
 * Pairs an iterator of elements with the function that merges them into an index, storing both as
 * given.
 */
package com.selrobex.drasator.index;

import java.util.Iterator;

class IndexUpdate<T> {

    private final Iterator<T> mElements;

    private final IndexUpdateFunction<T> mUpdateFunction;

    IndexUpdate(Iterator<T> theElements, IndexUpdateFunction<T> theUpdateFunction) {
        mElements = theElements;
        mUpdateFunction = theUpdateFunction;
    }

    /**
     * Returns the same iterator on each call, so elements already consumed are not seen again.
     */
    public Iterator<T> getElements() {
        return mElements;
    }

    public IndexUpdateFunction<T> getUpdateFunction() {

        return mUpdateFunction;
    }
}
