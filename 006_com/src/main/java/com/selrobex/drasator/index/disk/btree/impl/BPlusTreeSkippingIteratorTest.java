/*
 * Tests the SkippingIterator of a B+ tree built by BPlusTreeFactory over 30-byte pages in a
 * 300-byte file. The page managers are shared by the whole class, and @Before builds a tree on two
 * fresh key pages. Most tests call getTree() again, clear the tree, insert ranges with gaps,
 * persist, and then iterate. Together they pin down how next() and skipTo() behave for exact
 * targets, missing targets, targets below the first element, targets already passed and targets
 * past the end, and how iterator(start, end) bounds the results.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.IterableTestUtils;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeFactory;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BPlusTreeSkippingIteratorTest {

	private static final String FILENAME = BPlusTreeImplTest.class.getSimpleName();
	private static final int PAGESIZE = 30;
	private static final int KEYPAGESIZE = 30;
	/**
	 * 10 * 30 = 300 bytes, used as the file size for both page managers.
	 */
	private static final int FILESIZE = 10 * KEYPAGESIZE;
	
	private BPlusTree<Integer> tree;
	private static PageManager PAGES;
	private static PageManager KEYS;
		
	@BeforeClass
	public static void init() throws Exception {
		IndexTestUtils.clean();
		
		PAGES = new PageManagerBuilder().fileName(FILENAME + "pages").fileSize(FILESIZE).pageSize(PAGESIZE).singlePage().build(IndexTestUtils.DIR);
		KEYS = new PageManagerBuilder().fileName(FILENAME + "keys").fileSize(FILESIZE).pageSize(KEYPAGESIZE).multiPage().build(IndexTestUtils.DIR);
	}

	@AfterClass
	public static void close() throws IOException {
		PAGES.close();
		KEYS.close();
		IndexTestUtils.clean();
	}

    /**
     * Replaces the tree field; it always uses the shared PAGES manager with whichever key pages
     * are given.
     */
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
	
	/**
	 * Inserts in ascending order; the end bound is exclusive, so (10, 15) adds 10 through 14.
	 */
	private void addElements(int beginElementInclusive, int endElementExclusive) throws Exception {
		for (int i = beginElementInclusive; i < endElementExclusive; i++) {
			tree.insert(i);
		}
	}
	
	@Test
	public void testHasNextAndNext() throws Exception {
        // Kept in locals so that a second tree can be built over the same key pages after
        // persisting.
        Page key1 = KEYS.newPage();
        Page key2 = KEYS.newPage();
        
		int INT_CNT = 50;

        createTree(key1, key2);
		addElements(0, INT_CNT);
		
		tree.persist();

        // The second tree reuses the persisted key pages, so the loop below reads what the first
        // tree stored rather than the in-memory inserts.
        createTree(key1, key2);

		
		SkippingIterator<Integer> iter = tree.iterator();
		
		// The counter doubles as the expected value, because 0..49 were inserted in order.
		int aCnt = 0;
		while (iter.hasNext()) {
			Assert.assertEquals(aCnt, iter.next().intValue());
			aCnt++;
		}
		Assert.assertEquals(INT_CNT, aCnt);
	}
	
	@Test
	public void testSkipTo() throws Exception {
		int INT_CNT = 50;
		int STEP = 24;
		
		// Called in addition to @Before, so this test allocates two more key pages and replaces
		// that tree.
		getTree();
		
		tree.clear();
		addElements(0, INT_CNT);
		
		tree.persist();

		
		SkippingIterator<Integer> iter = tree.iterator();
		
		int aCnt = 0;
		Integer next = null;
		// skipTo returns null once no element at or above the target remains; targets 0, 24 and 48
		// are found, and 72 exceeds 49 and ends the loop, leaving aCnt at 3.
		while ((next = iter.skipTo(aCnt * STEP)) != null) {
			Assert.assertEquals(aCnt * STEP, next.intValue());
			aCnt++;
		}
		Assert.assertEquals(3, aCnt);
	}
	
	@Test
	public void testMixedSkip() throws Exception {
		getTree();

		tree.clear();
		// Resulting set: 0-4, 10-19 (the ranges 10-15 and 15-20 adjoin), 25-29, 35-39, 45-49.
		addElements(0, 5);
		addElements(10, 15);
		addElements(15, 20);
		addElements(25, 30);
		addElements(35, 40);
		addElements(45, 50);
		
		tree.persist();

		
		SkippingIterator<Integer> iter = tree.iterator();
		Assert.assertEquals(0, iter.next().intValue());
		Assert.assertEquals(1, iter.next().intValue());
		// After next() has returned 0 and 1, skipTo(4) lands exactly on 4; the following next()
		// yields 10 because 5 to 9 are absent.
		Assert.assertEquals(4, iter.skipTo(4).intValue());
		Assert.assertEquals(10, iter.next().intValue());
		Assert.assertEquals(16, iter.skipTo(16).intValue());
		// 22 is absent, so skipTo returns the smallest stored value above it, 25.
		Assert.assertEquals(25, iter.skipTo(22).intValue());
		Assert.assertEquals(26, iter.next().intValue());
		Assert.assertEquals(45, iter.skipTo(42).intValue());
		// 60 is above the last value 49, so skipTo returns null and the iterator is exhausted.
		Assert.assertNull(iter.skipTo(60));
		Assert.assertFalse(iter.hasNext());
	}
	
	@Test
	public void testOnlySkip() throws Exception {
		getTree();

		tree.clear();
		// Resulting set: 0-4, 10-16, 20-22, 25-29.
		addElements(0, 5);
		addElements(10, 15);
		addElements(15, 17);
		addElements(20, 23);
		addElements(25, 30);
		
		tree.persist();

		
		SkippingIterator<Integer> iter = tree.iterator();
		Assert.assertEquals(4, iter.skipTo(4).intValue());
		// Without any next() calls, 6 is absent and the search moves forward to 10.
		Assert.assertEquals(10, iter.skipTo(6).intValue());
		Assert.assertEquals(20, iter.skipTo(19).intValue());
		// Passes 21, 22 and 25 on the way to the exact match 26.
		Assert.assertEquals(26, iter.skipTo(26).intValue());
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

		
		SkippingIterator<Integer> iter = tree.iterator();
		// Plain next() iteration must yield exactly the stored values in ascending order, with the
		// gaps left out.
		IterableTestUtils.assertEqualsOrdered(iter, 0, 1, 2, 3, 4, 10, 11, 12, 13, 14, 15, 16, 20, 21, 22, 25, 
																										26, 27, 28, 29);
		
		Assert.assertFalse(iter.hasNext());
	}
	
	@Test
	public void testSkipPageEnd() throws Exception {
		getTree();
		
		tree.clear();
		addElements(0, 5);
		addElements(10, 15);
		
		tree.persist();
		
		SkippingIterator<Integer> iter = tree.iterator();
		// Repeating a target the cursor has already reached does not return 4 again; each repeated
		// skipTo(4) advances one element, giving 10 and then 11.
		Assert.assertEquals(4, iter.skipTo(4).intValue());
		Assert.assertEquals(10, iter.skipTo(4).intValue());
		Assert.assertEquals(11, iter.skipTo(4).intValue());
	}
	
	@Test
	public void testSkipBeforePage() throws Exception {
		getTree();
		
		tree.clear();
		addElements(10, 15);
		
		tree.persist();
		
		SkippingIterator<Integer> iter = tree.iterator();
		// A target below the first element returns the first element.
		Assert.assertEquals(10, iter.skipTo(4).intValue());
	}
	
	@Test
	public void testSkipWithEnd() throws Exception {
		getTree();
		
		tree.clear();
		addElements(10, 15);
		
		tree.persist();
		
		// With bounds (1, 13) over 10-14, skipTo(14) gives null, so the end bound stops iteration
		// before 14.
		SkippingIterator<Integer> iter = tree.iterator(1, 13);
		Assert.assertEquals(11, iter.skipTo(11).intValue());
		Assert.assertEquals(12, iter.skipTo(12).intValue());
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
		
		// With bounds (12, 21), next() first returns 12, so the start bound is inclusive;
		// skipTo(25) is null because 25 lies past the end bound.
		SkippingIterator<Integer> iter = tree.iterator(12, 21);
		Assert.assertEquals(12, iter.next().intValue());
		Assert.assertEquals(16, iter.skipTo(16).intValue());
		Assert.assertNull(iter.skipTo(25));
	}
}
