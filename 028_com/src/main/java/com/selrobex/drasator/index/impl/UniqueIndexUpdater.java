package com.selrobex.drasator.index.impl;

import com.selrobex.common.collect.BufferList;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdater;
import com.google.common.base.Preconditions;

/**
 * <p>An index builder which only passes on the unique value if the same value is passed multiple times.</p>
 *
 * 
 * @param <E> the type of element that is written to the index.
 */
public class UniqueIndexUpdater<E> implements IndexUpdater<E> {

    /**
     * The wrapped builder which will receive unique elements
     */
    private final IndexUpdater<E> mUpdater;

    /**
     * The previous element that was passed in
     */
    private E mPrev;

    /**
     * Create a new {@link UniqueIndexUpdater}.
     *
     * @param theBuilder the wrapped builder which will receive unique elements.
     */
    public UniqueIndexUpdater(IndexUpdater<E> theBuilder) {
        Preconditions.checkNotNull(theBuilder);

        mUpdater = theBuilder;
    }

    @Override
    public IndexUpdateFunction<E> getUpdateFunction() {
        return mUpdater.getUpdateFunction();
    }

    @Override
    public IndexUpdater.Result value(E theValue) throws IndexException {
        return value(theValue, mUpdater.getUpdateFunction());
    }

    @Override
    public IndexUpdater.Result value(E theElement, IndexUpdateFunction<E> theUpdateFunction) throws IndexException {
        // Only consecutive duplicates are dropped: A, A, B, A passes A, B, A, so input must be
        // sorted for full removal. mPrev starts null, so the first element always passes; a null
        // element throws.
        if (theElement.equals(mPrev)) {
            return IndexUpdater.Result.IGNORED;
        }
        else {
            mPrev = theElement;

            return mUpdater.value(theElement, theUpdateFunction);
        }
    }

    @Override
    public void values(BufferList<E> theElements) throws IndexException {
        for (E aElement : theElements) {
            if (!aElement.equals(mPrev)) {
                mPrev = aElement;
                // Uses the delegate's one-argument value and ignores its result; mPrev is shared
                // with the single path, so a repeat across calls is dropped too.
                mUpdater.value(aElement);
            }
        }
    }

    @Override
    public void flush() throws IndexException {
        mUpdater.flush();
    }

    @Override
    public void finish() throws IndexException {
        mUpdater.finish();
    }

    @Override
    public long size() {
        return mUpdater.size();
    }

    @Override
    public IndexUpdater<E> listener(IndexListener<E> theListener) {
        mUpdater.listener(theListener);

        return this;
    }
}
