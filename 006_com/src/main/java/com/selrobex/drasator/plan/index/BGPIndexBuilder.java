package com.selrobex.drasator.plan.index;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilderFactory;
import com.selrobex.drasator.index.disk.btree.impl.SortedBPlusTreeBuilder;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionComparator;

import java.io.IOException;

/**
 * <p>Builds a {@link BGPIndex} backed by a sorted B+ tree</p>
 *
 */
public final class BGPIndexBuilder {

    /**
     * The directory where all files should be put
     */
    private final Directory mDir;

    /**
     * The tree which backs the index
     */
    private final SortedBPlusTreeBuilder<Solution> mTreeBuilder;

    /**
     * The signature of the query
     */
    private final Signature mSig;

    /**
     * The length of each solution
     */
    private final int mLength;

    /**
     * The sort key
     */
    private final int mSort;

    private PageManager pi;

    private PageManager pik;

    /**
     * Create a new BGP index builder
     *
     * @param theDir    the directory where all files should be persisted
     * @param theLength the length of each solution
     * @param theSortKey the sort key
     * @param theSig    the signature
     */
    BGPIndexBuilder(final Directory theDir, final int theLength, final int theSortKey, final Signature theSig) throws IOException {
        mDir = theDir;
        mSig = theSig;
        mLength = theLength;
        mSort = theSortKey;

        // Page file for the tree: 4 * 1024 * 1024 = 4,194,304 bytes in 1024-byte pages, so 4096
        // pages per file.
        pi =  new PageManagerBuilder()
              .singlePage()
              .fileName("qindex")
              .fileSize(1024 * 1024 * 4) /* 4mb */
              .pageSize(1024)
              .build(mDir);

        // Separate multi-page file that holds the tree's key and position pages.
        pik = new PageManagerBuilder()
              .multiPage()
              .fileName("kindex")
              .fileSize(1024 * 1024 * 4) /* 4mb */
              .pageSize(1024)
              .build(mDir);

        // The first page is used for keys and the second for positions, matching the keys(...)
        // call below.
        Page aKeysPage = pik.newPage();
        Page aPositionsPage = pik.newPage();

        // The compressor is sized by the solution length, and the comparator orders solutions by
        // the sort key.
        mTreeBuilder = BPlusTreeBuilderFactory.factory()
              .compressor(new SolutionCompressor(theLength))
              .comparator(new SolutionComparator(theSortKey))
              .pages(pi)
              .keys(aKeysPage, aPositionsPage)
              .createSorted();

        // Metadata layout, in order: signature byte count, signature bytes, solution length, sort
        // key. Anything reading this file must use the same order.
        IOFile aFile = mDir.getFile("metadata", IOFile.Mode.READ_WRITE);
        try {
            aFile.writeInt(mSig.getBytes().length);
            aFile.write(mSig.getBytes());
            aFile.writeInt(theLength);
            aFile.writeInt(theSortKey);
        }
        finally {
            // Flush and close run in finally, so the file is released even when a write fails.
            aFile.flush();
            aFile.close();
        }
    }

    /**
     * Add the given solution to the index.
     *
     * @param theSoln the solution to add to the index
     */
    public void add(final Solution theSoln) throws IOException {
        mTreeBuilder.add(theSoln);
    }

    public BGPIndex build() throws IOException, IndexException {
        // The tree is persisted and both page files are flushed before the index is handed out.
        BPlusTree<Solution> aTree = mTreeBuilder.build();

        aTree.persist();

        pi.flush();
        pik.flush();

        return new BGPIndexImpl(aTree, mSig, mLength, mSort);
    }
}
