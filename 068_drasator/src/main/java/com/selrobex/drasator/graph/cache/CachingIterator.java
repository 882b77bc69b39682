package com.selrobex.drasator.graph.cache;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Abstract base class for the cached iterator.
 * <p>
 * Elements of the underlying iterator are looked up in the cache or cached on the fly,
 * elements marked as removed are skipped.
 * </p>
 */
abstract class CachingIterator<I, O extends Cached> implements Iterator<O> {
    /**
     * Reference to the underlying iterator
     */
    protected final Iterator<? extends I> mBaseIterator;
    /**
     * Next cached element to return
     */
    protected O mNext = null;

    /**
     * Creates a new cached iterator
     * @param theIter The base iterator to cache
     * */
    CachingIterator(final Iterator<? extends I> theIter) {
        // theIter is not consumed here; elements are pulled from it only when hasNext is called.
        mBaseIterator = theIter;
    }

    @Override
    public boolean hasNext() {
        // Base elements whose cached copy is marked removed are skipped. While mNext holds an
        // element, repeated hasNext calls pull nothing more from the base iterator.
        while (mNext == null && mBaseIterator.hasNext()) {
            I aNext = mBaseIterator.next();
            O aCached = lookup(aNext);
            if (aCached == null) {
                // A base element with no cached copy is cached the first time it is seen.
                aCached = cacheElement(aNext);
            }
            if (!aCached.isRemoved()) {
                mNext = merge(aCached, aNext);
            }
        }
        // This runs every time hasNext finds nothing, so it can run more than once if hasNext is
        // called again after the end.
        if (mNext == null) {
            iterationCompleted();
        }
        return mNext != null;
    }

    /**
     * Merges the cached element with the base element.
     * <p>By default returns merely the cached element.</p>
     *
     * @param theCachedElement the cached element
     * @param theBaseElement   the base element
     * @return merged element
     */
    O merge(final O theCachedElement, final I theBaseElement) {
        return theCachedElement;
    }


    /**
     * Get called on complete iteration through the underlying iterator
     */
    void iterationCompleted() {

    }

    @Override
    public O next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        final O aNext = mNext;
        // Clearing mNext lets the next hasNext pull from the base iterator.
        mNext = null;
        return aNext;
    }

    /**
     * Looks up the cached element for a base element
     * @param theBaseElement the base element
     * @return the cached element or null if not cached
     */
    abstract O lookup(I theBaseElement);

    /**
     * Creates a cache of the base element
     * @param theBaseElement the base element
     * @return the cached element
     */
    abstract O cacheElement(I theBaseElement);

}
