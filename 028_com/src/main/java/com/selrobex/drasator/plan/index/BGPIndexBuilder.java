/*
 * Builds an on-disk B+ tree of solutions for one signature and wraps it as a BGPIndex. The
 * constructor creates two page files in the given directory, builds the tree with a solution
 * compressor and a comparator on the sort key, opens an inserter and writes a metadata file.
 * Solutions are fed through add, and build then finishes the inserter, persists the tree and
 * flushes both page managers. Calls are expected in this order: constructor, any number of add
 * calls, then one build.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeFactory;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionComparator;

import java.io.IOException;
import java.util.Collection;

/**
 * <p>Builds a query index.</p>
 *
 */
public final class BGPIndexBuilder {

    /**
     * Files to store the data
     */
    private final DiskDirectory mDir;

    /**
     * The tree that holds the solutions; it is also handed to the BGPIndexImpl that build returns.
     */
    private final BPlusTree<Solution> mTree;

    /**
     * Inserter obtained once from mTree; add feeds it and build finishes it.
     */
    private final IndexUpdater<Solution> mTreeBuilder;

    private final Signature mSig;

    private final int mSort;

    /**
     * Page manager for the tree's pages, backed by the qindex file.
     */
    private PageManager pi;
    /**
     * Page manager backed by the kindex file; it supplies the two pages passed to the tree's
     * keys().
     */
    private PageManager pik;

    private final Collection<Integer> mVariables;

    /**
     * theSortKey drives both the SolutionComparator ordering and the value recorded in the
     * metadata file.
     */
    BGPIndexBuilder(final DiskDirectory theDir, final int theSortKey, final Signature theSig, final SolutionFactory<?> theFactory, final Collection<Integer> theVars)
            throws IOException {
        mDir = theDir;
        mSig = theSig;
        mSort = theSortKey;

        // Each file is 1024 * 1024 * 4 = 4,194,304 bytes with 1024-byte pages, so room for 4096
        // pages.
        pi = new PageManagerBuilder().singlePage().fileName("qindex").fileSize(1024 * 1024 * 4).pageSize(1024).build(mDir);
        pik = new PageManagerBuilder().multiPage().fileName("kindex").fileSize(1024 * 1024 * 4).pageSize(1024).build(mDir);

        // Two fresh pages from the multi-page manager are given to the tree as its keys and
        // positions pages.
        Page aKeysPage = pik.newPage();
        Page aPositionsPage = pik.newPage();

        mVariables = theVars;

        // Build the tree for the index
        mTree = BPlusTreeFactory.<Solution>factory().compressor(new SolutionCompressor(theFactory, theVars))
                .comparator(new SolutionComparator(theSortKey)).pages(pi).keys(aKeysPage, aPositionsPage).buildNew();

        mTreeBuilder = mTree.insert();

        // Store the metadata about the index as a file in the directory.
        IOFile aFile = mDir.getFile("metadata", IOFile.Mode.READ_WRITE);

        try {
            // Metadata layout: an int giving the signature's byte length, those bytes, then the
            // sort key as an int.
            aFile.writeInt(mSig.getBytes().length);
            aFile.write(mSig.getBytes());

            // Store the sort
            aFile.writeInt(theSortKey);
        } finally {
            // In finally, so the file is persisted and closed even when a write throws.
            aFile.persist();
            aFile.close();
        }
    }

    /**
     * <p>Add the provided solution to the index</p>
     *
     * @param theSoln           the solution to add
     * @throws IndexException
     */
    public void add(final Solution theSoln) throws IndexException {
        mTreeBuilder.value(theSoln);
    }

    /**
     * <p>Builds the BGPIndex.</p>
     *
     * @return      the BGPIndex
     * @throws IOException
     */
    public BGPIndex build() throws IOException, IndexException {
        // The inserter is finished before the tree is persisted, and only then are both page
        // managers flushed to disk.
        mTreeBuilder.finish();
        mTree.persist();

        pi.flush();
        pik.flush();

        // The index length is the number of variables passed in, not the number of solutions
        // added.
        return new BGPIndexImpl(mTree, mSig, mVariables.size(), mSort);
    }
}
