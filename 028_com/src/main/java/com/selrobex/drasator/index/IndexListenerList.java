/*
 * Keeps listeners in insertion order in a list, skipping the shared no-op listener, and can
 * collapse them into one listener.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

public class IndexListenerList<T> implements IndexListenerCollection<T>, Copyable<IndexListenerList<T>> {

    private final List<IndexListener<T>> mListeners = Lists.newArrayList();

    public IndexListenerList() {

    }

    public IndexListenerList(Iterable<IndexListener<T>> theListeners) {
        Iterables.addAll(mListeners, theListeners);
    }

    @Override
    public IndexListenerList<T> copy() {
        // The copy has its own list holding the same listener objects, so later adds or removes on
        // either list do not affect the other.
        return new IndexListenerList<>(mListeners);
    }

    @Override
    public void add(IndexListener<T> theListener) {
        // Only the exact NOOP instance is filtered, compared by identity.
        if (theListener != IndexListener.NOOP) {
            mListeners.add(theListener);
        }
    }

    @Override
    public void remove(IndexListener<T> theListener) {
        if (theListener != IndexListener.NOOP) {
            mListeners.remove(theListener);
        }
    }

    @Override
    public void clear() {
        mListeners.clear();
    }
    
    @Override
    public boolean isEmpty() {
        return mListeners.isEmpty();
    }

    @Override
    public int size() {
        return mListeners.size();
    }

    @Override
    public Iterator<IndexListener<T>> iterator() {
        return mListeners.iterator();
    }
    
    /**
     * Returns null for an empty list, the single listener itself for one, and otherwise a fan-out
     * over an array snapshot that later changes to this list do not reach; callers must handle the
     * null.
     */
    public IndexListener<T> asListener() {
        switch (mListeners.size()) {
            case 0: return null;
            case 1: return mListeners.get(0);
            default: {
                return IndexListener.forArray(mListeners.toArray(new IndexListener[0]));
            }
        }
    }
}
