/*
 * Collects quads for one index order in a B+ tree builder that writes to the given page manager
 * and keeps keys in memory through MemKeysIO. The tree is built lazily on the first read
 * (asCollection, iterator or size) and reused until another add discards it. isAddition tells
 * whether the collected quads are to be added to or removed from the index.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.io.PageManager;
import com.selrobex.drasator.index.disk.DiskIndexUtils;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilder;
import com.selrobex.drasator.index.disk.btree.impl.MemKeysIO;

import java.io.IOException;
import java.util.Iterator;

public final class IndexWriterDiskData implements IndexWriterData {

    private final boolean mAddition;

    private BPlusTreeBuilder<Quad> mTreeBuilder;

    private BPlusTree<Quad> mTree;

    public IndexWriterDiskData(final PageManager thePages, final IndexOrder theOrder, final boolean theAddition) throws IndexException {
        try {
            // An IOException while creating the builder is rethrown as an IndexException.
            mTreeBuilder = DiskIndexUtils.treeBuilder(new MemKeysIO(), theOrder).pages(thePages).createSorted();
            mAddition = theAddition;
        }
        catch (IOException e) {
            throw new IndexException(e);
        }
    }

    @Override
    public boolean isAddition() {
        return mAddition;
    }

    @Override
    public void add(Quad theElement) throws IndexException {
        try {
            // ensure tree is recreated if needed
            mTree = null;

            mTreeBuilder.add(theElement);
        }
        catch (IOException e) {
            throw new IndexException(e);
        }
    }

    @Override
    public void reset() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isFull() {
        // TODO when too large?
        return false;
    }

    @Override
    public IndexedCollection<Quad> asCollection() {
        build();

        return mTree;
    }

    /**
     * Forces the tree to be built before iterating.
     */
    @Override
    public Iterator<Quad> iterator() {
        build();

        return mTree.iterator();
    }

    /**
     * Size comes from the built tree, so asking for it triggers a build.
     */
    @Override
    public long size() {
        build();

        return mTree.size();
    }

    /**
     * Synchronized so that concurrent readers build the tree only once. An IOException is wrapped
     * in a RuntimeException because the read methods cannot declare IOException.
     */
    private synchronized void build() {
        if (mTree == null) {
            try {
                mTree = mTreeBuilder.build();
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
