/*
 * Runs the inherited binary index tests against indexes backed by an on-disk B+ tree. Class setup
 * builds two page managers under the shared test directory: one for leaf pages and one for key
 * pages. Every index created for a test reuses both managers, so their state lasts for the whole
 * class. Teardown closes them and then cleans up.
 */
package com.selrobex.drasator.index.disk;

import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryIndexTests;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.MutableBinaryIndex;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeFactory;
import com.selrobex.drasator.index.disk.compression.BinaryCompressors;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;

public class DiskBindexTest extends BinaryIndexTests {

    private static final String FILENAME = DiskBindexTest.class.getSimpleName();
    private static final int PAGESIZE = 1024;
    /**
     * Each file holds 100 pages of PAGESIZE bytes: 1024 * 100 = 102400 bytes.
     */
    private static final int FILESIZE = 1024*100;

    private static PageManager PAGES;
    private static PageManager KEYS;

    @BeforeClass
    public static void init() throws Exception {
        // Cleaning comes first, so both managers are created in an emptied test directory.
        IndexTestUtils.clean();
        PAGES = new PageManagerBuilder().fileName(FILENAME + "leaves").fileSize(FILESIZE).pageSize(PAGESIZE).singlePage().build(IndexTestUtils.DIR);
        KEYS = new PageManagerBuilder().fileName(FILENAME + "keys").fileSize(FILESIZE).pageSize(PAGESIZE).multiPage().build(IndexTestUtils.DIR);
    }

    @AfterClass
    public static void exit() throws IOException {
        // Both managers are closed before clean runs.
        PAGES.close();
        KEYS.close();

        IndexTestUtils.clean();
    }

    @Override
    protected MutableBinaryIndex createBinaryIndex() throws Exception {
        // Each call takes two new pages from KEYS for the tree's keys, while its leaves share
        // PAGES with every earlier tree built in this class.
        BPlusTree<BinaryCount> tree = BPlusTreeFactory.factory()
                                                      .comparator(COMPARATOR)
                                                      .compressor(BinaryCompressors.sorted(ORDER))
                                                      .pages(PAGES)
                                                      .keys(KEYS.newPage(), KEYS.newPage())
                                                      .build();

        return IndexUtils.createBinaryIndex(tree, ORDER);
    }
}
