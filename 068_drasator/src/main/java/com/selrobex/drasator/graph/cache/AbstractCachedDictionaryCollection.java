/*
 * Stores cached elements in three lazily created dictionaries keyed by keyOf: one for new, one for
 * unmodified and one for modified elements. It fills in the add and remove hooks that the state
 * switches of AbstractCachedCollection call. Subclasses supply createCollection and keyOf. Each
 * dictionary field may stay null until its first add, so the read methods go through
 * CachedCollectionUtils, which treats null as empty. Moving an element between sets means removing
 * it from one dictionary and putting it into another, as chosen by the element's current state.
 */
package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.graph.collections.FailSafeIterationDictionary;
import com.google.common.collect.Iterators;

import java.util.Collection;
import java.util.Iterator;

/**
 * Abstract implementation of the cached collection for dictionary collections
 *
 * @param <Key> the key of the dictionary
 * @param <O> the object stored in the collection
 * @param <D> the dictionary type
 */
abstract class AbstractCachedDictionaryCollection<Key, O extends Cached, D extends FailSafeIterationDictionary<Key,O>> extends AbstractCachedCollection<Key, O> {

    /**
     * Objects not yet uploaded to the server
     */
    protected D mNew;

    /**
     * Objects that have not been modified
     */
    protected D mUnmodified;

    /**
     * Objects that are probably modified
     */
    protected D mModified;

    AbstractCachedDictionaryCollection() {

    }

    /**
     * Lets a subclass hand in ready dictionaries; any of them may be null and is then created on
     * its first add.
     */
    AbstractCachedDictionaryCollection(D theNew, D theUnmodified, D theModified) {
        mNew = theNew;
        mUnmodified = theUnmodified;
        mModified = theModified;
    }

    abstract D createCollection();

    boolean containsKey(Key theKey) {
        return CachedCollectionUtils.containsKey(mNew, theKey) ||
                CachedCollectionUtils.containsKey(mUnmodified, theKey) ||
                CachedCollectionUtils.containsKey(mModified, theKey);
    }

    /**
     * Each dictionary is tested on its own with containsAll, so the result is true only if a
     * single dictionary holds every key; keys split between new and modified give false.
     */
    boolean containsKeys(Collection<Key> theKeys) {
        return CachedCollectionUtils.containsKeys(mNew, theKeys) ||
                CachedCollectionUtils.containsKeys(mUnmodified, theKeys) ||
                CachedCollectionUtils.containsKeys(mModified, theKeys);
    }

    @Override
    void addNew(O theElement) {
        // Created lazily, so a collection that never sees a new element allocates no dictionary
        // for it.
        if(mNew == null) {
            mNew = createCollection();
        }
        mNew.putEntry(keyOf(theElement), theElement);
    }

    @Override
    void addModified(O theElement) {
        if(mModified == null) {
            mModified = createCollection();
        }
        mModified.putEntry(keyOf(theElement), theElement);
    }

    @Override
    void addUnmodified(O theElement) {
        if(mUnmodified == null) {
            mUnmodified = createCollection();
        }
        mUnmodified.putEntry(keyOf(theElement), theElement);
    }

    @Override
    void removeNew(O theElement) {
        if(mNew != null) {
            mNew.removeEntry(keyOf(theElement), theElement);
        }
    }

    @Override
    void removeModified(O theElement) {
        if(mModified != null) {
            mModified.removeEntry(keyOf(theElement), theElement);
        }
    }

    @Override
    void removeUnmodified(O theElement) {
        if(mUnmodified != null) {
            mUnmodified.removeEntry(keyOf(theElement), theElement);
        }
    }

    @Override
    public int size() {
        return CachedCollectionUtils.sizeOf(mNew) + CachedCollectionUtils.sizeOf(mModified) + CachedCollectionUtils.sizeOf(mUnmodified);
    }

    @Override
    public void clear() {
        CachedCollectionUtils.clear(mNew);
        CachedCollectionUtils.clear(mModified);
        CachedCollectionUtils.clear(mUnmodified);
    }

    @Override
    public Iterator<O> created()
    {
        return CachedCollectionUtils.valuesOf(mNew);
    }

    @Override
    public Iterator<O> unmodified()
    {
        return CachedCollectionUtils.valuesOf(mUnmodified);
    }

    @Override
    public Iterator<O> uncommitted()
    {
        // REMOVED elements are put into mModified by add, so they are returned here too.
        return Iterators.concat(CachedCollectionUtils.valuesOf(mNew), CachedCollectionUtils.valuesOf(mModified));
    }

}
