package com.selrobex.drasator.index.disk.btree;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.IterableTestUtils;
import com.selrobex.drasator.index.disk.btree.impl.BPlusTreeImplTest;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

@SuppressWarnings("nls")
public class BPlusTreeSkippingIteratorTest {
    private static final String FILENAME = BPlusTreeImplTest.class.getSimpleName();

    private static final int PAGESIZE = 30;
    private static final int KEYPAGESIZE = 30;
    private static final int FILESIZE = PAGESIZE * 10;

    private BPlusTree<Integer> tree;
    private static PageManager PAGES;
    private static PageManager KEYS;

    @BeforeClass
    public static void init() throws Exception {
        IndexTestUtils.clean();

        PAGES = new PageManagerBuilder()
                .fileName(FILENAME + "pages")
                .fileSize(FILESIZE)
                .pageSize(PAGESIZE)
                .singlePage()
                .build(IndexTestUtils.DIR);
        KEYS = new PageManagerBuilder()
                .fileName(FILENAME + "keys")
                .fileSize(FILESIZE)
                .pageSize(KEYPAGESIZE)
                .multiPage()
                .build(IndexTestUtils.DIR);
                
    }

    @AfterClass
    public static void close() throws IOException {
        PAGES.close();
        KEYS.close();
        IndexTestUtils.clean();
    }

    private void createTree(Page key1, Page key2) throws IOException {
        tree = BPlusTreeFactory.factory()
                               .compressor(IndexTestUtils.COMPRESSOR)
                               .comparator(IndexTestUtils.COMPARATOR)
                               .pages(PAGES)
                               .keys(key1, key2)
                               .build();
    }

    @Before
    public void getTree() throws Exception {
        createTree(KEYS.newPage(), KEYS.newPage());
    }

    private void addElements(final int beginElementInclusive, final int endElementExclusive) throws IndexException {
        for (int i = beginElementInclusive; i < endElementExclusive; i++) {
            tree.insert(i);
        }
    }

    @Test
    public void testHasNextAndNext() throws Exception {

        Page key1 = KEYS.newPage();
        Page key2 = KEYS.newPage();

        final int INT_CNT = 50;

        createTree(key1, key2);

        addElements(0, INT_CNT);

        tree.persist();

        createTree(key1, key2);

        final SkippingIterator<Integer> iter = tree.iterator();

        int aCnt = 0;

        while (iter.hasNext()) {
            Assert.assertEquals(aCnt, (int) iter.next());
            aCnt++;
        }

        Assert.assertEquals(50, aCnt);
    }

    @Test
    public void testSkipTo() throws Exception {

        final int INT_CNT = 50;
        final int STEP = 24;

        getTree();
        tree.clear();

        addElements(0, INT_CNT);

        tree.persist();

        final SkippingIterator<Integer> iter = tree.iterator();

        int aCnt = 0;

        Integer next = null;
        for (; (next = iter.skipTo(aCnt * STEP)) != null; aCnt++) {
            Assert.assertEquals((aCnt * STEP), (int) next);
        }

        Assert.assertEquals(3, aCnt);
    }

    @Test
    public void testMixedSkip() throws Exception {
        getTree();
        tree.clear();

        addElements(0, 5);
        addElements(10, 15);
        addElements(15, 20);
        addElements(25, 30);
        addElements(35, 40);
        addElements(45, 50);

        tree.persist();

        final SkippingIterator<Integer> iter = tree.iterator();

        Assert.assertEquals(0, (int) iter.next());
        Assert.assertEquals(1, (int) iter.next());
        Assert.assertEquals(4, (int) iter.skipTo(4));
        Assert.assertEquals(10, (int) iter.next());
        Assert.assertEquals(16, (int) iter.skipTo(16));
        Assert.assertEquals(25, (int) iter.skipTo(22));
        Assert.assertEquals(26, (int) iter.next());
        Assert.assertEquals(45, (int) iter.skipTo(42));
        Assert.assertNull(iter.skipTo(60));
        Assert.assertFalse(iter.hasNext());
    }

    @Test
    public void testOnlySkip() throws Exception {
        getTree();
        tree.clear();

        addElements(0, 5);
        addElements(10, 15);
        addElements(15, 17);
        addElements(20, 23);
        addElements(25, 30);

        tree.persist();

        final SkippingIterator<Integer> iter = tree.iterator();

        Assert.assertEquals(4, (int) iter.skipTo(4));
        Assert.assertEquals(10, (int) iter.skipTo(6));
        Assert.assertEquals(20, (int) iter.skipTo(19));
        Assert.assertEquals(26, (int) iter.skipTo(26));
        Assert.assertNull(iter.skipTo(40));
        Assert.assertFalse(iter.hasNext());
    }

    @Test
    public void testNext() throws Exception {
        getTree();
        tree.clear();

        addElements(0, 5);
        addElements(10, 15);
        addElements(15, 17);
        addElements(20, 23);
        addElements(25, 30);

        tree.persist();

        final SkippingIterator<Integer> iter = tree.iterator();

        IterableTestUtils.assertEqualsOrdered(iter, 0, 1, 2, 3, 4,
                                              10, 11, 12, 13, 14, 15, 16,
                                              20, 21, 22,
                                              25, 26, 27, 28, 29);
        Assert.assertFalse(iter.hasNext());
    }

    @Test
    public void testSkipPageEnd() throws Exception {
        getTree();
        tree.clear();

        addElements(0, 5);
        addElements(10, 15);

        tree.persist();

        final SkippingIterator<Integer> iter = tree.iterator();

        Assert.assertEquals(4, (int) iter.skipTo(4));
        Assert.assertEquals(10, (int) iter.skipTo(4));
        Assert.assertEquals(11, (int) iter.skipTo(4));
    }

    @Test
    public void testSkipBeforePage() throws Exception {
        getTree();
        tree.clear();

        addElements(10, 15);

        tree.persist();

        final SkippingIterator<Integer> iter = tree.iterator();

        Assert.assertEquals(10, (int) iter.skipTo(4));
    }

    @Test
    public void testSkipWithEnd() throws Exception {
        getTree();
        tree.clear();

        addElements(10, 15);

        tree.persist();

        final SkippingIterator<Integer> iter = tree.iterator(1, 13);

        Assert.assertEquals(11, (int) iter.skipTo(11));
        Assert.assertEquals(12, (int) iter.skipTo(12));
        Assert.assertNull(iter.skipTo(14));
    }

    @Test
    public void testSkipWithStart() throws Exception {
        getTree();
        tree.clear();

        addElements(0, 5);
        addElements(10, 15);
        addElements(15, 17);
        addElements(20, 23);
        addElements(25, 30);

        tree.persist();

        final SkippingIterator<Integer> iter = tree.iterator(12, 21);

        Assert.assertEquals(12, (int) iter.next());
        Assert.assertEquals(16, (int) iter.skipTo(16));
        Assert.assertNull(iter.skipTo(25));
    }
}
