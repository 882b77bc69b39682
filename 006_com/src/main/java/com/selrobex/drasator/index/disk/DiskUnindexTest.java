/*
 * Runs the inherited unary index tests against an on-disk B+ tree of UnaryCount entries. Setup
 * creates a leaf page manager in single-page mode and a key page manager in multi-page mode, each
 * 1024 * 100 = 102400 bytes with 1024-byte pages. All indexes created in the class share these
 * managers. Teardown closes both before cleaning the test directory.
 */
package com.selrobex.drasator.index.disk;

import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.MutableUnaryIndex;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryIndexTests;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeFactory;
import com.selrobex.drasator.index.disk.compression.UnaryCompressors;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Implementation of {@link UnaryIndexTests} for a disk-based B+ tree index
 */
public class DiskUnindexTest extends UnaryIndexTests {

    private static final String FILENAME = DiskUnindexTest.class.getSimpleName();
    private static final int PAGESIZE = 1024;
    private static final int FILESIZE = 1024*100;

    private static PageManager PAGES;
    private static PageManager KEYS;

    @BeforeClass
    public static void init() throws Exception {
        // Cleaning before the managers are built means they begin in an emptied test directory.
        IndexTestUtils.clean();
        PAGES = new PageManagerBuilder().fileName(FILENAME + "leaves").singlePage().fileSize(FILESIZE).pageSize(PAGESIZE).build(IndexTestUtils.DIR);
        KEYS = new PageManagerBuilder().fileName(FILENAME + "keys").multiPage().fileSize(FILESIZE).pageSize(PAGESIZE).build(IndexTestUtils.DIR);
    }

    @AfterClass
    public static void close() throws IOException {
        PAGES.close();
        KEYS.close();
        IndexTestUtils.clean();
    }

    @Override
    protected MutableUnaryIndex createUnaryIndex(final IndexOrder theOrder)
            throws Exception {
        // Each new tree uses up two more pages from KEYS, while PAGES is shared by every tree
        // built during the class.
        BPlusTree<UnaryCount> tree = BPlusTreeFactory.factory()
                                                     .comparator(COMPARATOR)
                                                     .compressor(UnaryCompressors.sorted())
                                                     .pages(PAGES)
                                                     .keys(KEYS.newPage(), KEYS.newPage())
                                                     .build();

        // The wrapper is built with the inherited ORDER field.
        return IndexUtils.createUnaryIndex(tree, ORDER);
    }
}
