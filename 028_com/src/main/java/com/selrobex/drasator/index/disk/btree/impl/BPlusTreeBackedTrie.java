package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.collect.BufferList;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdateFunctions;
import com.selrobex.drasator.index.IndexUpdateOptions;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUpdaters;
import com.selrobex.drasator.index.disk.DiskTrie;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.TrieObject;

import java.io.IOException;

/**
 * <p>
 * Implementation of a trie on top of a tree
 * </p>
 */
public abstract class BPlusTreeBackedTrie<T extends TrieObject> extends DiskTrie<T> {

    /**
     * The tree which holds the objects
     */
    private BPlusTree<T> mTree;

    protected BPlusTreeBackedTrie(BPlusTree<T> tree, T missingMarker) {
        super(missingMarker);
        mTree = tree;
        // Paired with markReleased in dispose to track this trie's lifetime.
        Disposables.markCreated(this);
    }

    @Override
    public void dispose() {
        Disposables.markReleased(this);
        mTree.dispose();
    }

    /**
     * Keys are registered in the trie with a null value first. All objects are then written to the
     * tree in one sorted insert batch, and index failures are rethrown as IOException.
     */
    public void addAll(BufferList<T> objects) throws IOException {
        try {
            // register each key in the trie, the values themselves are written to the tree
            objects.iterator().forEachRemaining(o -> put(o.getKey(), null));

            // SORT asks the updater to sort the values, so the list need not arrive in order.
            IndexUpdater<T> aUpdater = mTree.update(IndexUpdateOptions.insert().set(IndexUpdateOptions.SORT, true));
            aUpdater.values(objects);
            aUpdater.finish();
        }
        catch (IndexException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected T getValueFromDisk(long[] theLongs) throws IOException {
        try {
            // Looks up by a probe object built from the key alone, so the tree's comparator must
            // match stored objects on the key.
            return mTree.get(getEmptyValueForTheKey(theLongs));
        }
        catch (IndexException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void saveValueToDisk(long[] theLongs, T value) throws IndexException {
        // Only the value is inserted. It carries its own key, so theLongs is not used.
        IndexUpdaters.update(mTree, IndexUpdateFunctions.insert(), value);
    }

    @Override
    public void finish() throws IndexException {
        // Writes the tree to disk. Changes from addAll and saveValueToDisk are persisted here.
        mTree.persist();
    }

    /**
     * Return the empty value for the given key, this will simply return the object that encodes the core information
     * associated only with the key
     */
    protected abstract T getEmptyValueForTheKey(long[] key);
}
