package com.selrobex.drasator.index;

import com.selrobex.common.collect.BufferList;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base class that handles incrementing and updating the index listener.  Subclasses should override
 * {@link #value(Object, IndexUpdateFunction)}, {@link #finish()} and {@link #flush()} to the appropriate updating
 * behavior.
 *
 */
public abstract class IndexUpdaterBase<T> implements IndexUpdater<T> {

    /**
     * Null when the no-argument constructor is used. value(T) then passes a null function to
     * value(T, IndexUpdateFunction).
     */
    private final IndexUpdateFunction<T> mFunction;

    protected IndexListener<T> mListener = null;

    /**
     * Never changed in this class. size() reports whatever subclasses add here.
     */
    protected AtomicLong       mSize     = new AtomicLong(0L);

    /**
     * Constructor, uses {@code null} as the {@code IndexUpdateFunction} throwing away it's use as a default for update operations.  Should not call
     * {@link #value(Object)} but instead call {@link #value(Object, IndexUpdateFunction)} directly.
     */
    protected IndexUpdaterBase() {
        this(null);
    }

    /**
     * Constructor
     *
     * @param theFunction the default {@code IndexUpdateFunction} to use for {@link #value(Object)}
     */
    protected IndexUpdaterBase(IndexUpdateFunction<T> theFunction) {
        mFunction = theFunction;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexUpdateFunction<T> getUpdateFunction() {
        return mFunction;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Result value(T theValue) throws IndexException {
        return value(theValue, mFunction);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void values(BufferList<T> theBuffer) throws IndexException {
        //Subclasses can override to provide a faster implementation when available.
        Iterator<T> aIterator = theBuffer.iterator();
        // Applies elements one by one, in buffer order, with the default function.
        while (aIterator.hasNext()) {
            T aElement = aIterator.next();
            value(aElement);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexUpdater<T> listener(IndexListener<T> theListener) {
        // Replaces any earlier listener. Set it before the first value so the listener sees every
        // update.
        mListener = theListener;
        return this;
    }

    /**
     * Do nothing by default
     */
    @Override
    public void flush() throws IndexException {
        // NOP
    }

    /**
     * Do nothing by default (just calling {@code IndexListener#finish()} if the listener was present)
     */
    @Override
    public void finish() throws IndexException {
        // finish only reaches the listener when one was set.
        if (mListener != null) {
            mListener.finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long size() {
        return mSize.get();
    }
}
