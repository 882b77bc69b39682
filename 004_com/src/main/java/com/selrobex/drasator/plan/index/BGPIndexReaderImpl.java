/*
 * Rebuilds a BGPIndex from a directory. It reads the signature and sort key from the "metadata"
 * file, opens page managers over the "qindex" and "kindex" files, and builds a B+ tree of
 * solutions ordered by the sort key. The factory and variables given at construction shape the
 * tree's compressor and set the solution length.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeFactory;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionComparator;

import java.io.IOException;
import java.util.Collection;

final class BGPIndexReaderImpl implements BGPIndexReader {

    private final SolutionFactory<?> mFactory;

    /**
     * The size of this collection becomes the index's solution length; for example, three
     * variables give length 3.
     */
    private final Collection<Integer> mVariables;

    public BGPIndexReaderImpl(SolutionFactory<?> theFactory, Collection<Integer> theVariables) {
        mFactory = theFactory;
        mVariables = theVariables;
    }

    @Override
    public BGPIndex read(Directory theDir) throws IOException {
        IOFile aFile = theDir.getFile("metadata", IOFile.Mode.READ_ONLY);
        try {
            // Metadata is read in the order BGPIndexBuilder writes it: signature byte count,
            // signature bytes, then sort key. The solution length is the number of variables.
            int aSize = aFile.readInt();
            // A negative size read from the file makes this allocation throw, and the catch below
            // rethrows that as an IOException.
            byte[] aSigBytes = new byte[aSize];
            aFile.read(aSigBytes);
            int aLength = mVariables.size();
            int aSortKey = aFile.readInt();

            // Tree nodes live in "qindex" as single pages. The file size is 4 * 1024 * 1024 =
            // 4,194,304 bytes, room for 4096 pages of 1024 bytes.
            PageManager aPages = new PageManagerBuilder().
                    fileName("qindex").
                    fileSize(4 * 1024*1024L).
                    pageSize(1024).
                    singlePage().
                    build(theDir);

            // Unlike "qindex", "kindex" is multi-page; its first two pages are passed to the tree
            // builder below.
            PageManager aKeys = new PageManagerBuilder().
                    fileName("kindex").
                    fileSize(4 * 1024*1024L).
                    pageSize(1024).
                    multiPage().
                    build(theDir);

            SolutionComparator aComparator = new SolutionComparator(aSortKey);
            SolutionCompressor aCompression = new SolutionCompressor(mFactory, mVariables);
            BPlusTree<Solution> aTree = BPlusTreeFactory.factory().
                    comparator(aComparator).
                    compressor(aCompression).
                    pages(aPages).
                    keys(aKeys.getPage(0L), aKeys.getPage(1L)).
                    build();

            aFile.close();
            return new BGPIndexImpl(aTree, new Signature(aSigBytes), aLength, aSortKey);
        }
        catch (Exception e) {
            // Callers see only IOException: IOExceptions pass through unchanged and any other
            // exception is wrapped.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        finally {
            aFile.close();
        }
    }
}
