/*
 * Reopens a stored BGP index from a directory: it reads a metadata file, then rebuilds the on-disk
 * B+ tree of solutions. The solution length read from metadata sets the tree's compressor, and the
 * sort key sets its comparator. Tree pages come from a single-page store, and two key pages come
 * from a multi-page store in the same directory.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeFactory;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionComparator;

import java.io.IOException;

/**
 * The default implementation of the {@link BGPIndexReader}.
 *
 */
final class BGPIndexReaderImpl implements BGPIndexReader {

	/**
	 * @see BGPIndexReader#read(Directory)
	 */
	@Override
	public BGPIndex read(Directory theDir) throws IOException {
        IOFile aFile = theDir.getFile("metadata", IOFile.Mode.READ_ONLY);

        try {
            // Metadata layout is a length-prefixed signature (for example 3, then three bytes)
            // followed by the solution length and sort key, so each read depends on the ones
            // before it.
            int aSize = aFile.readInt();
            byte[] aSigBytes = new byte[aSize];
            aFile.read(aSigBytes);
            int aLength = aFile.readInt();
            int aSortKey = aFile.readInt();

            PageManager aPages = new PageManagerBuilder()
                    .fileName("qindex").fileSize(4096L * 1024L).pageSize(1024)
                    .singlePage()
                    .build(theDir);

            final PageManager aKeys = new PageManagerBuilder()
                    .fileName("kindex").fileSize(4096L * 1024L).pageSize(1024)
                    .multiPage()
                    .build(theDir);

            SolutionComparator aComparator = new SolutionComparator(aSortKey);
            SolutionCompressor aCompression = new SolutionCompressor(aLength);

            // Pages 0 and 1 of the kindex store become the tree's key pages.
            BPlusTree<Solution> aTree = BPlusTreeFactory.<Solution>factory().comparator(aComparator).compressor(aCompression).pages(aPages).keys(aKeys.getPage(0L), aKeys.getPage(1L)).build();

            aFile.close();

            return new BGPIndexImpl(aTree, new Signature(aSigBytes), aLength, aSortKey);
        }
		catch (Exception e) {
			// Any failure is reported to the caller as an IOException.
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
		finally {
			aFile.close();
		}
	}
}
