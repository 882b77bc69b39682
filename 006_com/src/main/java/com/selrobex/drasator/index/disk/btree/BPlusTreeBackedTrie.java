/*
 * Stores trie values in a BPlusTree that is either passed in ready-made or built later from a
 * builder. Until the tree exists, saved values only go to the builder. The first read or finish
 * builds the tree and drops the builder, and later saves replace entries and persist at once.
 */
package com.selrobex.drasator.index.disk.btree;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdateFunctions;
import com.selrobex.drasator.index.disk.DiskTrie;

import java.io.IOException;
import java.util.List;

public abstract class BPlusTreeBackedTrie<T> extends DiskTrie<T> {

    /**
     * After either constructor exactly one of mTree and mTreeBuilder is set; building the tree
     * sets mTree and clears the builder.
     */
    private BPlusTree<T> mTree;

    private BPlusTreeBuilder<T> mTreeBuilder;

    protected BPlusTreeBackedTrie(BPlusTree<T> theTree) {
        mTree = theTree;
        mTreeBuilder = null;
    }

    protected BPlusTreeBackedTrie(BPlusTreeBuilder<T> theBuilder) {
        mTreeBuilder = theBuilder;
    }

    @Override
    public void dispose() {
        // Disposes whichever of the two is still present.
        if (mTree != null) {
            mTree.dispose();
        }
        if (mTreeBuilder != null) {
            try {
                mTreeBuilder.close();
            }
            catch (IOException aIO) {
                // A failure to close is only logged at debug level and never reaches the caller.
                LOGGER.debug("There was an error closing a tree", aIO);
            }
        }
    }

    protected void assertTree() throws IOException {
        if(mTree == null) {
            mTree = mTreeBuilder.build();
            mTreeBuilder = null;
        }
    }

    @Override
    protected T getValueFromDisk(final long[] key) throws IOException {
        try {
            assertTree();
            // The lookup probes the tree with a value built from the key alone, and an
            // IndexException is rethrown as IOException.
            return mTree.get(getEmptyValueForTheKey(key));
        } catch(IndexException aE) {
            throw new IOException(aE);
        }
    }

    @Override
    protected void saveValueToDisk(final long[] key, final T value) throws IOException {
        if(mTree != null) {

            try {
                mTree.update(IndexUpdateFunctions.<T>replace()).value(value).finish();
                mTree.persist();
            }
            catch (IndexException e) {
                throw new IOException(e);
            }
        }
        else {
            // Before the tree is built a value is only added and nothing is persisted.
            mTreeBuilder.add(value);
        }
    }


    @Override
    public void finish() throws IOException {
        if(mTree == null) {
            mTree = mTreeBuilder.build();
            mTreeBuilder = null;
        }
        else {
            try {
                mTree.persist();
            }
            catch (IndexException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds the search value used in getValueFromDisk.
     */
    protected abstract T getEmptyValueForTheKey(long[] key);
    protected abstract T getEmptyValueForTheKey(List<Long> key);
}
