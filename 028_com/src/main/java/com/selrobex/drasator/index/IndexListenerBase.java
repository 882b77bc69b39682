/*
 * Gives every IndexListener method an empty body, so subclasses override only the events they
 * need.
 */
package com.selrobex.drasator.index;

public abstract class IndexListenerBase<T> implements IndexListener<T> {

    @Override
    public void added(final T theElement) {

    }

    @Override
    public void finish() {

    }

    @Override
    public void removed(final T theElement) {

    }
}
