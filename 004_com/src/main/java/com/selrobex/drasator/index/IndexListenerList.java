/*
 * Holds an ordered list of index listeners and acts as one listener itself, forwarding each added,
 * removed and finish call to every held listener in insertion order. asListener reduces the list
 * to the simplest single listener to hand out.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Copyable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

/**
 * <p>A container for tracking multiple listeners for indexing operations.</p>
 *
 */
public class IndexListenerList<T> implements IndexListenerCollection<T>, IndexListener<T>, Copyable<IndexListenerList<T>> {

    /**
     * Duplicates are allowed: add appends, and remove drops only the first equal entry.
     */
    private final List<IndexListener<T>> mListeners = Lists.newArrayList();

    public IndexListenerList() {
    }

    public IndexListenerList(final Iterable<IndexListener<T>> theListeners) {
        Iterables.addAll(mListeners, theListeners);
    }

    @Override
    public IndexListenerList<T> copy() {
        // The copy gets its own list but shares the listener objects, so adding to or removing
        // from one list leaves the other unchanged.
        return new IndexListenerList<T>(mListeners);
    }

    public void addAll(final IndexListenerCollection<T> theListenerColl) {
        Iterables.addAll(mListeners, theListenerColl);
    }

    @Override
    public void add(final IndexListener<T> theListener) {
        mListeners.add(theListener);
    }

    @Override
    public void remove(final IndexListener<T> theListener) {
        mListeners.remove(theListener);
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
     * Returns null when empty, the sole listener when there is one, and this list otherwise. A
     * returned list stays live, so later adds and removes change what it forwards to.
     */
    public IndexListener<T> asListener() {
        switch (mListeners.size()) {
            case 0:  return null;
            case 1:  return mListeners.get(0);
            default: return this;
        }
    }

    @Override
    public void added(final T theElement) {
        // A listener that throws ends the loop, so the listeners after it miss the event.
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
    public void removed(final T theElement) {
        for (IndexListener<T> aListener : mListeners) {
            aListener.removed(theElement);
        }
    }
}
