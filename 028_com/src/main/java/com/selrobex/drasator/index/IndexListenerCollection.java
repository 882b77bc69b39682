/*
 * Mutable, iterable group of listeners for one element type, with add, remove, clear and size
 * queries.
 */
package com.selrobex.drasator.index;

public interface IndexListenerCollection<T> extends Iterable<IndexListener<T>> {

    void add(IndexListener<T> theListener);

    void remove(IndexListener<T> theListener);

    void clear();

    boolean isEmpty();

    int size();
}
