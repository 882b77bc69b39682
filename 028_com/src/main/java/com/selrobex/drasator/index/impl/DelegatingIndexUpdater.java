/*
 * Forwards every IndexUpdater call to a wrapped updater so subclasses override only what they
 * change. Single-value calls are funnelled through the two-argument form.
 */
package com.selrobex.drasator.index.impl;

import com.selrobex.common.collect.BufferList;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdater;
import com.google.common.base.Preconditions;

/**
 * <p>A simple index updater implementation which delegates all methods to another updater</p>
 */
public class DelegatingIndexUpdater<E> implements IndexUpdater<E> {

    protected final IndexUpdater<E> mUpdater;

    public DelegatingIndexUpdater(IndexUpdater<E> theBuilder) {
        // Rejecting null here makes a missing updater fail where the wrapper is built rather than
        // on first use.
        Preconditions.checkNotNull(theBuilder);

        mUpdater = theBuilder;
    }

    @Override
    public IndexUpdateFunction<E> getUpdateFunction() {
        return mUpdater.getUpdateFunction();
    }

    @Override
    public Result value(final E theValue) throws IndexException {
        // Routes through the two-argument overload with the delegate's function, so a subclass
        // overriding only that overload also intercepts single-value calls.
        return value(theValue, mUpdater.getUpdateFunction());
    }

    @Override
    public Result value(final E theValue, final IndexUpdateFunction<E> theUpdateFunction)
            throws IndexException {
        return mUpdater.value(theValue, theUpdateFunction);
    }

    @Override
    public void values(final BufferList<E> theElement) throws IndexException {
        mUpdater.values(theElement);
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
    public IndexUpdater<E> listener(final IndexListener<E> theListener) {
        // The listener is registered on the delegate, but this wrapper is returned so chained
        // calls keep going through it.
        mUpdater.listener(theListener);
        return this;
    }

    @Override
    public void flush() throws IndexException {
        mUpdater.flush();
    }

}
