/*
 * Groups one directory with two page managers, one holding tree pages and one holding keys, and
 * hands both to every tree built by createTree, so trees from one forest share the same storage.
 * createForest opens the pages manager before the keys manager, and flush and close always act on
 * pages first and then keys.
 */
package com.selrobex.drasator.index.disk.btree;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.NaryIndexType;
import com.selrobex.drasator.index.disk.DiskIndexUtils;

import java.io.Flushable;
import java.io.IOException;

/**
 * A BPlusForest represents a directory containing at least two {@link com.selrobex.common.io.disk.DiskPageManager} one which
 * holds the {@link BPlusTree}s and one which holds the leaf keys
 *
 */
public final class BPlusForest implements Flushable {

    /**
     * The underlying directory of this tree
     */
    private final Directory mDirectory;

    /**
     * A page manager which holds the tree pages
     */
    private final PageManager mPages;

    /**
     * Passed to the tree factory as the keys source of each tree built by createTree.
     */
    private final PageManager mKeys;

    /**
     * Construct a forest with the underlying directory
     * @param theDirectory the backing directory
     */
    private BPlusForest(final Directory theDirectory, final PageManager thePages, final PageManager theKeys) {
        mDirectory = theDirectory;
        mPages = thePages;
        mKeys = theKeys;
    }


    public static BPlusForest createForest(final Directory theDirectory) throws IOException {
        final PageManager aPages = DiskIndexUtils.createPages(theDirectory);
        try {
            // If opening the keys manager throws, the pages manager opened above is closed through
            // AutoCloser before the original exception is rethrown.
            return new BPlusForest(theDirectory, aPages, DiskIndexUtils.createKeys(theDirectory));
        }
        catch (IOException e) {
            AutoCloser.closeSuppressedBy(e, aPages);
            throw e;
        }
    }

    public static BPlusForest createClearForest(final Directory theDirectory) throws IOException {
        return new BPlusForest(theDirectory, DiskIndexUtils.createClearPages(theDirectory), DiskIndexUtils.createClearKeys(theDirectory));
    }

    public PageManager getPages() {
        return mPages;
    }

    public PageManager getKeys() {
        return mKeys;
    }

    public <T> BPlusTree<T> createTree(final IndexOrder theOrder, final NaryIndexType theType) throws IOException {
        // The new tree reads its keys through mKeys and its pages from mPages.
        return DiskIndexUtils.<T>treeFactory(mKeys, theOrder, theType).pages(mPages).build();
    }

    @Override
    public void flush() throws IOException {
        mPages.flush();
        mKeys.flush();
    }

    /**
     * The finally block still closes the keys manager when closing pages throws; if both throw,
     * the exception from closing keys is the one that propagates.
     */
    public synchronized void close() throws IOException {
        try {
            mPages.close();
        }
        finally {
            mKeys.close();
        }
    }

    public Directory getDirectory() {
        return mDirectory;
    }

    @Override
    public String toString() {
        // Only a DiskDirectory supplies a name, so any other directory prints as "BPlusForest()".
        final String indexName = mDirectory instanceof DiskDirectory ?
            ((DiskDirectory) mDirectory).getRootDir().getName() :
            "";
        return "BPlusForest(" + indexName + ")";
    }
}
