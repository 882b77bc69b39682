/*
 * Keeps an ordered list of index listeners and also acts as one listener, forwarding each added,
 * removed, updated and finish call to every member in insertion order. The same listener can be
 * added more than once and then gets each call that many times. remove drops only the first equal
 * entry.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

public class IndexListenerList<T> implements IndexListenerCollection<T>, IndexListener<T>, Copyable<IndexListenerList<T>>{

	private final List<IndexListener<T>> mListeners = Lists.newArrayList();

    public IndexListenerList() {
    }

    public IndexListenerList(Iterable<IndexListener<T>> theListeners) {
        Iterables.addAll(this.mListeners, theListeners);
    }

    @Override
    public IndexListenerList<T> copy() {
        // Copies the list of references, so the listener objects themselves are shared with the
        // original.
        return new IndexListenerList<T>(this.mListeners);
    }

    public void addAll(IndexListenerCollection<T> theListenerColl) {
        Iterables.addAll(this.mListeners, theListenerColl);
    }

    @Override
    public void add(IndexListener<T> theListener) {
        this.mListeners.add(theListener);
    }

    @Override
    public void remove(IndexListener<T> theListener) {
        this.mListeners.remove(theListener);
    }

    @Override
    public void clear() {
        this.mListeners.clear();
    }

    @Override
    public boolean isEmpty() {
        return this.mListeners.isEmpty();
    }

    @Override
    public int size() {
        return this.mListeners.size();
    }

    @Override
    public Iterator<IndexListener<T>> iterator() {
        return this.mListeners.iterator();
    }

    /**
     * Avoids the fan-out where it can: with no members it returns the shared no-op listener, and
     * with one member it returns that member itself. In those two cases, listeners added to this
     * list later do not reach a listener obtained earlier.
     */
    public IndexListener<T> asListener() {
        switch (this.mListeners.size()) {
        case 0:
            return IndexListeners.noopListener();
        case 1:
            return this.mListeners.get(0);
        }

        return this;
    }

    @Override
    public void added(T theElement) {
        for (IndexListener<T> aListener : mListeners) {
            aListener.added(theElement);
        }
    }

    @Override
    public void finish() {
        for (IndexListener<T> aListener : mListeners) {
            aListener.finish();
        }
    }

    @Override
    public void removed(T theElement) {
        for (IndexListener<T> aListener : mListeners) {
            aListener.removed(theElement);
        }
    }

    @Override
    public void updated(T theOldElement, T theNewElement) {
        for (IndexListener<T> aListener : mListeners) {
            aListener.updated(theOldElement, theNewElement);
        }
    }

}
