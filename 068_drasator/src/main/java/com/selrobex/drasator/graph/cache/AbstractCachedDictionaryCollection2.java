/*
 * Keeps cached elements in two lazily created dictionaries, one for new elements and one for every
 * other state, so modified and unmodified adds and removes map onto the same dictionary. Which set
 * an element belongs to is read from its state at iteration time, not from where it is stored:
 * unmodified() filters the other dictionary for UNMODIFIED and uncommitted() takes the rest. The
 * notify callbacks are overridden so that only an element still in state NEW is moved; other state
 * changes leave it where it is.
 */
package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.graph.collections.FailSafeIterationDictionary;
import com.google.common.collect.Iterators;

import java.util.Collection;
import java.util.Iterator;

/**
 * Abstract implementation of the cached collection for dictionary collections.
 *
 * This version uses two dictionaries, one for newly added objects (mNew) and
 * one for all other objects in the cache (mOther).
 *
 * @param <Key> the key of the dictionary
 * @param <O> the object stored in the collection
 * @param <D> the dictionary type
 */
abstract class AbstractCachedDictionaryCollection2<Key, O extends Cached, D extends FailSafeIterationDictionary<Key,O>> extends AbstractCachedCollection<Key, O> {

    /**
     * Objects not yet uploaded to the server
     */
    protected D mNew;

    /**
     * Objects that may be modified
     */
    protected D mOther;

    AbstractCachedDictionaryCollection2() {

    }

    /**
     * Either dictionary may be null; it is then created on the first add into it.
     */
    AbstractCachedDictionaryCollection2(D theNew, D theOther) {
        mNew = theNew;
        mOther = theOther;
    }

    abstract D createCollection();

    boolean containsKey(Key theKey) {
        return CachedCollectionUtils.containsKey(mNew, theKey) ||
                CachedCollectionUtils.containsKey(mOther, theKey);
    }

    /**
     * As with containsKey, each dictionary must hold all the keys by itself for a true result.
     */
    boolean containsKeys(Collection<Key> theKeys) {
        return CachedCollectionUtils.containsKeys(mNew, theKeys) ||
                CachedCollectionUtils.containsKeys(mOther, theKeys);
    }

    @Override
    void addNew(O theElement) {
        if(mNew == null) {
            mNew = createCollection();
        }
        mNew.putEntry(keyOf(theElement), theElement);
    }

    @Override
    void addModified(O theElement) {
        if(mOther == null) {
            mOther = createCollection();
        }
        mOther.putEntry(keyOf(theElement), theElement);
    }

    @Override
    void addUnmodified(O theElement) {
        addModified(theElement);
    }

    @Override
    void removeNew(O theElement) {
        if(mNew != null) {
            mNew.removeEntry(keyOf(theElement), theElement);
        }
    }

    @Override
    void removeModified(O theElement) {
        if(mOther != null) {
            mOther.removeEntry(keyOf(theElement), theElement);
        }
    }

    @Override
    void removeUnmodified(O theElement) {
        removeModified(theElement);
    }

    @Override
    public int size() {
        return CachedCollectionUtils.sizeOf(mNew) + CachedCollectionUtils.sizeOf(mOther);
    }

    @Override
    public void clear() {
        CachedCollectionUtils.clear(mNew);
        CachedCollectionUtils.clear(mOther);
    }

    @Override
    public Iterator<O> created()
    {
        return CachedCollectionUtils.valuesOf(mNew);
    }

    @Override
    public Iterator<O> unmodified()
    {
        return Iterators.filter(CachedCollectionUtils.valuesOf(mOther),Cached::isUnmodified);
    }

    @Override
    public Iterator<O> uncommitted()
    {
        // Example: an element in mOther whose state is MODIFIED or REMOVED passes this filter and
        // is skipped by unmodified(), so each element of mOther is returned by exactly one of the
        // two iterators.
        return Iterators.concat(CachedCollectionUtils.valuesOf(mNew), Iterators.filter(CachedCollectionUtils.valuesOf(mOther), theElement -> !theElement.isUnmodified()));
    }

    @Override
    public void notifyUnmodified(O theElement) {
        switch( theElement.getState() ) {
            // Only a NEW element moves, from mNew to mOther; in every other state nothing is done.
            case NEW:
                removeNew(theElement);
                addUnmodified(theElement);
                break;
            case MODIFIED:
                break;
            case REMOVED:
                break;
            case DETACHED:
                break;
            default:
                break;
        }
    }

    @Override
    public void notifyRemoved(O theElement) {
        switch( theElement.getState() ) {
            // When the element still reports NEW, it is dropped from mNew and not added to mOther.
            case NEW:
                removeNew(theElement);
                break;
            case UNMODIFIED:
                break;
            case DETACHED:
                break;
            default:
                break;
        }
    }

    @Override
    public void notifyModified(O theElement) {
        // A NEW element that is modified moves to mOther, where its state then decides whether
        // uncommitted() returns it.
        switch( theElement.getState() ) {
            case NEW:
                removeNew(theElement);
                addModified(theElement);
                break;
            case UNMODIFIED:
                break;
            case DETACHED:
                break;
            default:
                break;
        }
    }
}
