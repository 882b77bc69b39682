package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.graph.collections.FailSafeIterationDictionary;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Minimal abstract implementation of the cached collection for dictionary backed implementations
 * <p>
 * The implementation uses a single collection:
 * <ul>
 *     <li>'new' keeps all added and edited elements and there should be no modifications after flush</li>
 * </ul>
 * </p>
 * @param <Key> the collection key type
 * @param <O> the collection element type
 * @param <D> the main dictionary type
 * */
abstract class MinimalAbstractCachedDictionaryCollection<Key, O extends Cached, D extends FailSafeIterationDictionary<Key, O>>
        extends AbstractCachedCollection<Key,  O> {

    /**
     * The main dictionary that contains all elements
     */
    protected D mNew;

    /**
     * Creates a new instance with the given main dictionary
     * */
    MinimalAbstractCachedDictionaryCollection(D theNew) {
        // theNew may be null. addNew creates the dictionary on first use and removeNew skips a
        // null dictionary.
        mNew = theNew;
    }

    /**
     * Creates a new main dictionary
     * @return the main dictionary
     */
    abstract D createCollection();

    /**
     * Checks if the main dictionary contains the key
     *
     * @param theKey the key
     * @return true is key is found, false otherwise
     */
    boolean containsKey(Key theKey) {

        return CachedCollectionUtils.containsKey(mNew, theKey);
    }

    /**
     * Checks whether the main dictionary contains the given keys
     * @param theKeys the keys
     * @return the result of the check
     */
    boolean containsKeys(Collection<Key> theKeys) {
        return CachedCollectionUtils.containsKeys(mNew, theKeys);
    }

    @Override
    void addNew(final O theElement) {
        // The dictionary is created on the first add, so before that mNew may still be null.
        if (mNew == null) {
            mNew = createCollection();
        }
        mNew.putEntry(keyOf(theElement), theElement);
    }

    /**
     * Edits after flush are not tracked, so an element never moves between collections.
     */
    @Override
    void addModified(final O theIgnored) {
        // since all elements are already in 'new' and should not modified after flush
        // modifications are not propagated
    }

    @Override
    void addUnmodified(final O theIgnored) {
        // since all elements are already in 'new' and should not modified after flush
        // modifications are not propagated
    }

    @Override
    void removeNew(O theElement) {
        if (mNew != null) {
            mNew.removeEntry(keyOf(theElement), theElement);
        }
    }

    @Override
    void removeModified(O theIgnored) {
        // only the 'new' dictionary is kept
    }

    @Override
    void removeUnmodified(O theIgnored) {
        // only the 'new' dictionary is kept
    }

    /**
     * Only 'new' is counted because no element is ever kept as unmodified.
     */
    @Override
    public int size() {
        // no unmodified elements
        return CachedCollectionUtils.sizeOf(mNew);
    }

    @Override
    public void clear() {
        CachedCollectionUtils.clear(mNew);
    }

    @Override
    public Iterator<O> created() {
        return CachedCollectionUtils.valuesOf(mNew);
    }

    @Override
    public Iterator<O> unmodified() {
        // Every element lives in 'new', so this is always empty.
        return Collections.emptyIterator();
    }

    @Override
    public Iterator<O> uncommitted() {
        // This is the same view as created, since 'new' is the only store.
        return CachedCollectionUtils.valuesOf(mNew);
    }

    @Override
    public void notifyUnmodified(final O theElement) {
        // Only an element whose current state is NEW is taken out of 'new'. The same rule holds
        // for removed and modified notifications.
        switch (theElement.getState()) {
            case NEW:
                removeNew(theElement);
                break;
            // do nothing all other elements either will or are already in the new map
        }
    }

    @Override
    public void notifyRemoved(O theElement) {
        switch (theElement.getState()) {
            case NEW:
                removeNew(theElement);
                break;
            // do nothing all other elements either will or are already in the new map
        }
    }

    @Override
    public void notifyModified(O theElement) {
        switch (theElement.getState()) {
            case NEW:
                removeNew(theElement);
                break;
            // do nothing all other elements either will or are already in the new map
        }
    }
}
