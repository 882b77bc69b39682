/*
 * Applies a buffered batch of elements to an indexed collection, merging each through the update
 * function given at construction. The options are built once from that function and reused for
 * every update, and the listener defaults to a no-op one.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Options;
import com.selrobex.common.collect.BufferList;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * An element updater that sorts the buffered elements before applying them.
 */
public class IndexSortedUpdater<T> {

    protected final IndexedCollection<T> mCollection;

    protected final IndexUpdateFunction<T> mFunction;

    protected final IndexListener<T>       mListener;

    protected final Options                aOptions;

    public IndexSortedUpdater(IndexedCollection<T> theCollection, IndexUpdateFunction<T> theFunction) {
        this(theCollection, theFunction, IndexListeners.<T>noopListener());
    }

    public IndexSortedUpdater(IndexedCollection<T> theCollection, IndexUpdateFunction<T> theFunction, IndexListener<T> theListener) {
        Preconditions.checkNotNull(theCollection);
        Preconditions.checkNotNull(theFunction);
        Preconditions.checkNotNull(theListener);

        mCollection = theCollection;
        mFunction = theFunction;
        mListener = theListener;

        aOptions = IndexUpdateOptions.create(mFunction);
    }

    public void update(BufferList<T> theBuffer) throws IndexException {
        try {
            // The buffer is sorted with the collection's own comparator, then passed with an
            // updater opened from the stored options and listener.
            IndexUpdaters.update(mCollection.update(aOptions)
                                            .listener(mListener),
                                 theBuffer.sort(mCollection.comparator()));
        }
        catch (IOException theE) {
            // I/O failures come back as IndexException, the only checked exception this method
            // declares.
            throw new IndexException(theE);
        }
    }
}
