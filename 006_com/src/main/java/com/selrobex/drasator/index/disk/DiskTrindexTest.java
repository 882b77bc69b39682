/*
 * Runs the inherited ternary index tests against an on-disk B+ tree of Quad entries. Class setup
 * creates a single-page manager for leaves and a multi-page manager for keys, each a 102400-byte
 * file of 1024-byte pages. Every index built by create draws on these same two managers. create
 * fills a fresh tree with the given quads and wraps it as a ternary index in SPO order.
 */
package com.selrobex.drasator.index.disk;

import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.index.TernaryIndexTests;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeFactory;
import com.selrobex.drasator.index.disk.compression.QuadCompressors;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * <p>
 * Implementation of {@link TernaryIndexTests} for a disk-based B+ tree index
 * </p>
 * 
 */
public class DiskTrindexTest extends TernaryIndexTests {

	private static final String FILENAME = DiskTrindexTest.class.getSimpleName();
	private static final int PAGESIZE = 1024;
	private static final int FILESIZE = 1024 * 100;

	private static PageManager PAGES;
	private static PageManager KEYS;

	@BeforeClass
	public static void init() throws Exception {
		IndexTestUtils.clean();
		PAGES = new PageManagerBuilder().fileName(FILENAME + "leaves").singlePage().fileSize(FILESIZE).pageSize(PAGESIZE).build(IndexTestUtils.DIR);
		KEYS = new PageManagerBuilder().fileName(FILENAME + "keys").multiPage().fileSize(FILESIZE).pageSize(PAGESIZE).build(IndexTestUtils.DIR);
	}

	/**
	 * Cleanup
	 */
	@AfterClass
	public static void close() throws IOException {
		PAGES.close();
		KEYS.close();
		// Cleaning happens only after both managers are closed.
		IndexTestUtils.clean();
	}

	/**
	 * Implement contract.
	 */
	@Override
    protected TernaryIndex create(final Quad...theElements) throws Exception {
		// The comparator, the compressor and the index wrapper below all use SPO, so they describe
		// the same ordering of quads; change all three together. Each call also takes two new key
		// pages from KEYS.
		BPlusTree<Quad> tree = BPlusTreeFactory.factory()
		                                       .comparator(IndexComparators.Quads.get(IndexOrder.SPO))
		                                    .compressor(QuadCompressors.sorted(IndexOrder.SPO))
		                                       .pages(PAGES)
                                               .keys(KEYS.newPage(), KEYS.newPage())
                                               .build();

        // Quads are inserted one at a time in array order; an empty array leaves the tree with no
        // entries.
        for(Quad q: theElements) {
            tree.insert(q);
        }

        return IndexUtils.createTernaryIndex(tree, IndexOrder.SPO);
	}
}
