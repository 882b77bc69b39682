/*
 * Exercises the disk B+ tree with Integer keys over two page managers that are rebuilt for every
 * test: one holds the tree's pages, the other holds the key pages a tree is built from and
 * reloaded from. Each test builds a tree through createTree, changes it with insert, delete or
 * clear, and checks contains, size and the sorted iterators against the expected values. persist
 * has to run before copy. Taking a copy makes the source read-only until the copy is disposed.
 * dispose hands pages back to the tree-page manager, and the tests count those pages through size
 * and getFreePageCount. The reload tests build a second tree on the same two key pages to check
 * what persist wrote.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexListenerBase;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IterableTestUtils;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeFactory;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class BPlusTreeImplTest {

	/**
	 * Shared prefix for both backing files, which are told apart by the "leaves" and "keys"
	 * suffixes.
	 */
	private static final String FILENAME = BPlusTreeImplTest.class.getSimpleName();

	private static final int PAGESIZE = 30;

	// page size in bytes for the key pages
	private static final int KEYPAGESIZE = 4 * 10; // 40 bytes

	/**
	 * 30 * 10 = 300 bytes, used as the file size for both managers even though the key pages are
	 * 40 bytes.
	 */
	private static final int FILESIZE = PAGESIZE * 10;

	/**
	 * Built in before on fresh key pages; the reload tests replace it with trees on key pages they
	 * keep hold of.
	 */
	private BPlusTree<Integer> tree;

	/**
	 * Every tree and copy in a test allocates its pages here, so the dispose tests read its page
	 * and free-page counts.
	 */
	private PageManager PAGES;
	private PageManager KEYS;

	@BeforeClass
	public static void beforeClass() throws Exception {
		IndexTestUtils.clean();
	}

	@AfterClass
	public static void afterClass() throws IOException {
		IndexTestUtils.clean();
	}

	@Before
	public void before() throws IOException {
        // Both builders call clear(), and the dispose tests rely on this: they expect exactly one
        // page after the first persist.
        PAGES = new PageManagerBuilder().fileName(FILENAME + "leaves")
                                                   .fileSize(FILESIZE)
                                                   .pageSize(PAGESIZE)
                                                   .singlePage()
                                                   .clear()
                                                   .build(IndexTestUtils.DIR);
        
        KEYS = new PageManagerBuilder().fileName(FILENAME + "keys")
                                                   .fileSize(FILESIZE)
                                                   .pageSize(KEYPAGESIZE)
                                                   .multiPage()
                                                   .clear()
                                                   .build(IndexTestUtils.DIR);

		// Nothing keeps this key-page pair, so tests that rebuild a tree from persisted state
		// allocate and keep their own pair instead.
		tree = createTree(KEYS.newPage(), KEYS.newPage());
	}

	@After
	public void after() throws IOException {
		PAGES.close();
		KEYS.close();
	}

	private BPlusTree<Integer> createTree(final Page theKey1, final Page theKey2) throws IOException {
		// Trees built on the same two key pages see each other's persisted state, and all of them
		// share PAGES for their nodes.
		return BPlusTreeFactory.<Integer>factory().compressor(IndexTestUtils.COMPRESSOR).comparator(IndexTestUtils.COMPARATOR).pages(PAGES).keys(theKey1, theKey2).build();
	}

	@Test
	public void insert() throws IOException, IndexException {
		// insert reports true only when the value was absent, so the repeated 1 below returns
		// false.
		assertTrue(tree.insert(3));
		assertTrue(tree.insert(1));
		assertTrue(tree.insert(2));

		assertFalse(tree.insert(1));
	}

	@Test
	public void delete() throws IOException, IndexException {
		assertTrue(tree.insert(3));
		assertTrue(tree.insert(1));
		assertTrue(tree.insert(2));

		// Deleting a missing value returns false and leaves 1, 2 and 3 in place, as the three
		// successful deletes that follow show.
		assertFalse(tree.delete(4));

		assertTrue(tree.delete(1));
		assertTrue(tree.delete(2));
		assertTrue(tree.delete(3));

		assertFalse(tree.delete(3));
	}

	@Test
	public void contains() throws IOException, IndexException {
		assertTrue(tree.insert(3));
		assertTrue(tree.insert(1));
		assertTrue(tree.insert(2));

		assertTrue(tree.contains(3));
		assertTrue(tree.contains(2));
		assertTrue(tree.contains(1));
		assertFalse(tree.contains(0));

		assertTrue(tree.delete(3));

		assertFalse(tree.contains(3));
	}

	@Test
	public void size() throws IOException, IndexException {
		// size counts only changes that took effect: the duplicate insert and the repeated delete
		// leave it unchanged.
		assertTrue(tree.insert(3));
		assertEquals(1, tree.size());

		assertTrue(tree.insert(1));
		assertEquals(2, tree.size());

		assertTrue(tree.insert(2));
		assertEquals(3, tree.size());

		assertFalse(tree.insert(1));
		assertEquals(3, tree.size());

		assertTrue(tree.delete(1));
		assertEquals(2, tree.size());

		assertFalse(tree.delete(1));
		assertEquals(2, tree.size());

		assertTrue(tree.delete(2));
		assertEquals(1, tree.size());

		assertTrue(tree.delete(3));
		assertEquals(0, tree.size());
	}

	@Test
	public void rangeIterator() throws IOException, IndexException {
		// An empty tree yields nothing for any range.
		IterableTestUtils.assertEqualsOrdered(tree.iterator(0,5));

		assertTrue(tree.insert(3));
		assertTrue(tree.insert(1));
		assertTrue(tree.insert(2));

		// The range is inclusive at the lower bound and exclusive at the upper one. For example,
		// (0,3) gives 1 and 2, (3,3) is empty, and inverted bounds such as (2,0) give nothing.
		IterableTestUtils.assertEqualsOrdered(tree.iterator(0,0));
		IterableTestUtils.assertEqualsOrdered(tree.iterator(0,1));
		IterableTestUtils.assertEqualsOrdered(tree.iterator(0,2), 1);
		IterableTestUtils.assertEqualsOrdered(tree.iterator(0,3), 1, 2);
		IterableTestUtils.assertEqualsOrdered(tree.iterator(0,4), 1, 2, 3);
		IterableTestUtils.assertEqualsOrdered(tree.iterator(0,5), 1, 2, 3);

		IterableTestUtils.assertEqualsOrdered(tree.iterator(1,0));
		IterableTestUtils.assertEqualsOrdered(tree.iterator(1,1));
		IterableTestUtils.assertEqualsOrdered(tree.iterator(1,2), 1);
		IterableTestUtils.assertEqualsOrdered(tree.iterator(1,3), 1, 2);
		IterableTestUtils.assertEqualsOrdered(tree.iterator(1,4), 1, 2, 3);
		IterableTestUtils.assertEqualsOrdered(tree.iterator(1,5), 1, 2, 3);

		IterableTestUtils.assertEqualsOrdered(tree.iterator(2,0));
		IterableTestUtils.assertEqualsOrdered(tree.iterator(2,1));
		IterableTestUtils.assertEqualsOrdered(tree.iterator(2,2));
		IterableTestUtils.assertEqualsOrdered(tree.iterator(2,3), 2);
		IterableTestUtils.assertEqualsOrdered(tree.iterator(2,4), 2, 3);
		IterableTestUtils.assertEqualsOrdered(tree.iterator(2,5), 2, 3);

		IterableTestUtils.assertEqualsOrdered(tree.iterator(3,0));
		IterableTestUtils.assertEqualsOrdered(tree.iterator(3,1));
		IterableTestUtils.assertEqualsOrdered(tree.iterator(3,2));
		IterableTestUtils.assertEqualsOrdered(tree.iterator(3,3));
		IterableTestUtils.assertEqualsOrdered(tree.iterator(3,4), 3);
		IterableTestUtils.assertEqualsOrdered(tree.iterator(3,5), 3);

		IterableTestUtils.assertEqualsOrdered(tree.iterator(4,0));
		IterableTestUtils.assertEqualsOrdered(tree.iterator(4,1));
		IterableTestUtils.assertEqualsOrdered(tree.iterator(4,2));
		IterableTestUtils.assertEqualsOrdered(tree.iterator(4,3));
		IterableTestUtils.assertEqualsOrdered(tree.iterator(4,4));
		IterableTestUtils.assertEqualsOrdered(tree.iterator(4,5));
	}

	@Test
	public void fromIterator() throws IOException, IndexException {
		// The single-argument form is an inclusive lower bound with no upper limit: iterator(2)
		// gives 2 and 3, and iterator(4) is past the largest value.
		IterableTestUtils.assertEqualsOrdered(tree.iterator(0));

		assertTrue(tree.insert(3));
		assertTrue(tree.insert(1));
		assertTrue(tree.insert(2));

		IterableTestUtils.assertEqualsOrdered(tree.iterator(0), 1, 2, 3);
		IterableTestUtils.assertEqualsOrdered(tree.iterator(1), 1, 2, 3);
		IterableTestUtils.assertEqualsOrdered(tree.iterator(2), 2, 3);
		IterableTestUtils.assertEqualsOrdered(tree.iterator(3), 3);
		IterableTestUtils.assertEqualsOrdered(tree.iterator(4));
	}

	@Test
	public void iterator() throws IOException, IndexException {
		IterableTestUtils.assertEqualsOrdered(tree.iterator());

		assertTrue(tree.insert(3));
		assertTrue(tree.insert(1));
		assertTrue(tree.insert(2));

		// The values come back in ascending order even though they were inserted as 3, 1, 2.
		IterableTestUtils.assertEqualsOrdered(tree.iterator(), 1, 2, 3);
	}

	@Test
	public void persist() throws Exception {
		assertTrue(tree.insert(3));
		assertTrue(tree.insert(1));
		assertTrue(tree.insert(2));

		assertTrue(tree.contains(3));
		assertTrue(tree.contains(2));
		assertTrue(tree.contains(1));
		assertFalse(tree.contains(0));

		assertEquals(3, tree.size());

		// This persist has no reload after it, so the checks below confirm that persisting leaves
		// the live tree's contents and size unchanged.
		tree.persist();

		assertTrue(tree.contains(3));
		assertTrue(tree.contains(2));
		assertTrue(tree.contains(1));
		assertFalse(tree.contains(0));

		assertEquals(3, tree.size());
	}

	@Test
	public void overflow() throws Exception {
		final int elements = 6;
		// 6 * 40 + 1 = 241 values, enough to need more than one 30-byte tree page.
		final int iterations = elements*KEYPAGESIZE + 1;
		for (int i = 0; i < iterations; i++) {
			assertTrue(tree.insert(i));
		}
		tree.persist();

		assertEquals(iterations, tree.size());

		for (int i = 0; i < iterations; i++) {
			assertTrue(tree.contains(i));
		}

		for (int i = iterations; i < iterations*2; i++) {
			assertFalse(tree.contains(i));
		}

		for (int i = iterations; i < iterations*2; i++) {
			assertTrue(tree.insert(i));
			// 241 is the first value inserted by this loop. Each later insert checks that it is
			// still found, and the message names the insert i after which it went missing.
			assertTrue(""+i, tree.contains(241));
		}
		tree.persist();

		assertEquals(iterations*2, tree.size());
		assertTrue(tree.contains(40));

		for (int i = 0; i < iterations*2; i++) {
			assertTrue("Can't find "+i, tree.contains(i));
		}

		for (int i = iterations*2; i < iterations*3; i++) {
			assertFalse(tree.contains(i));
		}
	}

	@Test
	public void reload() throws Exception {
		// use the same key pages so the state is persisted
		Page key1 = KEYS.newPage();
		Page key2 = KEYS.newPage();

		tree = createTree(key1, key2);

		assertTrue(tree.insert(3));
		assertTrue(tree.insert(1));
		assertTrue(tree.insert(2));

		assertTrue(tree.contains(3));
		assertTrue(tree.contains(2));
		assertTrue(tree.contains(1));
		assertFalse(tree.contains(0));

		assertEquals(3, tree.size());

		tree.persist();
		// The rebuilt tree reads back the persisted state: three values, with 0 still absent.
		tree = createTree(key1, key2);

		assertTrue(tree.contains(3));
		assertTrue(tree.contains(2));
		assertTrue(tree.contains(1));
		assertFalse(tree.contains(0));

		assertEquals(3, tree.size());
	}

	@Test
	public void reloadAfterClear() throws Exception {
		// use the same key pages so the state is persisted
		Page key1 = KEYS.newPage();
		Page key2 = KEYS.newPage();

		tree = createTree(key1, key2);

		assertTrue(tree.insert(3));
		assertTrue(tree.insert(1));
		assertTrue(tree.insert(2));

		tree.persist();
		tree = createTree(key1, key2);

		assertTrue(tree.contains(3));
		assertTrue(tree.contains(2));
		assertTrue(tree.contains(1));
		assertFalse(tree.contains(0));

		assertEquals(3, tree.size());

		// A clear followed by persist must also survive a rebuild: the reloaded tree below is
		// empty.
		tree.clear();

		tree.persist();

		tree = createTree(key1, key2);

		assertFalse(tree.contains(3));
		assertFalse(tree.contains(2));
		assertFalse(tree.contains(1));
		assertFalse(tree.contains(0));

		assertEquals(0, tree.size());
	}

	@Test
	public void reloadAfterClearWithChanges() throws Exception {
		// use the same key pages so the state is persisted
		Page key1 = KEYS.newPage();
		Page key2 = KEYS.newPage();

		tree = createTree(key1, key2);

		assertTrue(tree.insert(3));
		assertTrue(tree.insert(1));
		assertTrue(tree.insert(2));

		tree.persist();
		tree = createTree(key1, key2);

		assertTrue(tree.contains(3));
		assertTrue(tree.contains(2));
		assertTrue(tree.contains(1));
		assertFalse(tree.contains(0));

		assertEquals(3, tree.size());

		tree.clear();

		// add back a value that is the left most.
		assertTrue(tree.insert(1));
		// remove a value that no longer exists after the clear
		assertFalse(tree.delete(2));

		tree.persist();

		tree = createTree(key1, key2);

		assertFalse(tree.contains(3));
		assertFalse(tree.contains(2));
		assertTrue(tree.contains(1));
		assertFalse(tree.contains(0));

		assertEquals(1, tree.size());

		// After the clear, reinsert and persist, the test expects two tree pages in the file, one
		// of them free.
		assertEquals(2, PAGES.size());
		assertEquals(1, PAGES.getFreePageCount());
	}

	@Test
	public void clear() throws Exception {
		assertTrue(tree.insert(1));
		assertTrue(tree.insert(2));

		assertEquals(2, tree.size());
		assertTrue(tree.contains(2));
		assertTrue(tree.contains(1));
		assertFalse(tree.contains(0));

		tree.clear();

		assertEquals(0, tree.size());
		assertFalse(tree.contains(2));
		assertFalse(tree.contains(1));
		assertFalse(tree.contains(0));

		assertTrue(tree.insert(1));

		assertEquals(1, tree.size());
		assertTrue(tree.contains(1));
		assertFalse(tree.contains(0));
	}

	@Test(expected = IllegalStateException.class)
	public void cantCopyWithoutPersist() throws Exception {
		assertTrue(tree.insert(1));
		assertTrue(tree.insert(2));

		// Copying a tree that has unpersisted changes throws IllegalStateException, which the
		// annotation expects.
		tree.copy();
	}

	@Test(expected = IllegalStateException.class)
	public void cantCopyAfterCopy() throws Exception {
		assertTrue(tree.insert(1));
		assertTrue(tree.insert(2));

		tree.persist();

		// The first copy is wrapped so that a failure here fails the test rather than satisfying
		// the expected exception, which only the second copy should raise.
		try {
			tree.copy();
		}
		catch (IllegalStateException e) {
			fail("first copy should have succeeded");
		}

		// a second copy of the same tree is illegal
		tree.copy();
	}

	@Test
	public void copy() throws Exception {
		assertTrue(tree.insert(1));
		assertTrue(tree.insert(2));
		assertFalse(tree.contains(3));

		tree.persist();

		// Here copy succeeds because persist ran first, and the copy starts with the persisted
		// values 1 and 2.
		BPlusTree<Integer> copy = tree.copy();

		// having a copy means that the current tree is now read only. You can still
		// read from the tree though.
		assertTrue(tree.isReadOnly());

		assertTrue(copy.contains(1));
		assertTrue(copy.contains(2));
		assertFalse(copy.contains(3));
	}

	@Test
	public void copyAfterDisposingCopy() throws Exception {
		assertTrue(tree.insert(1));
		assertTrue(tree.insert(2));
		assertFalse(tree.contains(3));

		tree.persist();

		BPlusTree<Integer> copy = tree.copy();

		assertTrue(tree.isReadOnly());

		// Disposing the copy takes the original out of read-only mode, so it can be copied again.
		copy.dispose();

		assertFalse(tree.isReadOnly());

		copy = tree.copy();

		assertTrue(copy.contains(1));
		assertTrue(copy.contains(2));
		assertFalse(copy.contains(3));
	}

	@Test
	public void disposeSingle() throws Exception {
		// insert with several values returns true here, where both values are new.
		assertTrue(tree.insert(1,2));
		assertFalse(tree.contains(3));

		tree.persist();

		assertEquals(1, PAGES.size());
		assertEquals(0, PAGES.getFreePageCount());

		BPlusTree<Integer> copy = tree.copy();

		assertTrue(copy.insert(3));
		assertTrue(copy.contains(1));
		assertTrue(copy.contains(2));
		assertTrue(copy.contains(3));
		assertTrue(tree.contains(1));
		assertTrue(tree.contains(2));
		assertFalse(tree.contains(3));

		// Persisting the changed copy adds a second page, while the original keeps its own page.
		copy.persist();

		assertEquals(2, PAGES.size());
		assertEquals(0, PAGES.getFreePageCount());

		// The original's page is freed only now, once it is disposed: two pages, one free.
		tree.dispose();

		assertEquals(2, PAGES.size());
		assertEquals(1, PAGES.getFreePageCount());
	}

	@Test
	public void disposeMultiOrdered() throws Exception {
		assertTrue(tree.insert(100));
		assertTrue(tree.insert(200));

		tree.persist();

		int n = 4;

		BPlusTree<Integer> curr = tree;
		List<BPlusTree<Integer>> trees = Lists.newArrayList();
		for (int i = 0; i < n; i++) {
			curr = curr.copy();
			assertTrue(curr.insert(i));
			curr.persist();
			trees.add(curr);
			// After copy i, the file holds the original's page plus one page per persisted copy, i
			// + 2 in all, and none of them is free yet.
			assertEquals(i+2, PAGES.size());
			assertEquals(0, PAGES.getFreePageCount());
		}

		for (int i = 0; i < n; i++) {
			curr = trees.get(i);
			assertTrue(curr.contains(100));
			assertTrue(curr.contains(200));
			for (int j = 0; j < 4; j++) {
				// Each copy starts from its predecessor, so tree i holds j exactly when j <= i.
				// For example, tree 1 holds 0 and 1 but not 2.
				assertEquals("tree: "+i + " value: " + j, i >= j, curr.contains(j));
			}
		}


		// Disposing the original frees just its one page. The n copies are still live, so the file
		// keeps n + 1 = 5 pages.
		tree.dispose();

		assertEquals(n+1, PAGES.size());
		assertEquals(1, PAGES.getFreePageCount());

		for (int i = 0; i < n; i++) {
			curr = trees.get(i);
			curr.dispose();

			assertEquals(n+1, PAGES.size());
			// Disposing the copies in creation order frees one more page each time, so after copy
			// i the free count is i + 2.
			assertEquals(i+2, PAGES.getFreePageCount());
		}
	}

	@Test
	public void disposeMultiUnordered() throws Exception {
		assertTrue(tree.insert(100));
		assertTrue(tree.insert(200));

		tree.persist();

		int n = 4;

		BPlusTree<Integer> curr = tree;
		List<BPlusTree<Integer>> trees = Lists.newArrayList();
		for (int i = 0; i < n; i++) {
			curr = curr.copy();
			assertTrue(curr.insert(i));
			curr.persist();
			trees.add(curr);
			assertEquals(i+2, PAGES.size());
			assertEquals(0, PAGES.getFreePageCount());
		}

		for (int i = 0; i < n; i++) {
			curr = trees.get(i);
			assertTrue(curr.contains(100));
			assertTrue(curr.contains(200));
			for (int j = 0; j < 4; j++) {
				assertEquals("tree: "+i + " value: " + j, i >= j, curr.contains(j));
			}
		}

		// Disposing copies 2 and 0 while older versions are still live frees nothing.
		trees.get(2).dispose();
		assertEquals(0, PAGES.getFreePageCount());

		trees.get(0).dispose();
		assertEquals(0, PAGES.getFreePageCount());

		// Disposing the original now frees 2 pages: its own and copy 0's.
		tree.dispose();
		assertEquals(2, PAGES.getFreePageCount());

		// Copy 1 frees 2 more, its own and copy 2's, bringing the free count to 4.
		trees.get(1).dispose();
		assertEquals(4, PAGES.getFreePageCount());

		// The last copy frees its page, so all 5 pages are free and the file size is unchanged.
		trees.get(3).dispose();
		assertEquals(5, PAGES.getFreePageCount());

		assertEquals(5, PAGES.size());
	}

	@Test
	public void disposeBeforeUpdatingCopy() throws Exception {
		assertTrue(tree.insert(1,2));
		assertFalse(tree.contains(3));

		tree.persist();

		assertEquals(1, PAGES.size());
		assertEquals(0, PAGES.getFreePageCount());

		BPlusTree<Integer> copy = tree.copy();

		// Disposing the original while its copy is unchanged frees nothing: still one page, none
		// free.
		tree.dispose();

		assertEquals(1, PAGES.size());
		assertEquals(0, PAGES.getFreePageCount());

		assertTrue(copy.insert(3));
		assertTrue(copy.contains(1));
		assertTrue(copy.contains(2));
		assertTrue(copy.contains(3));

		// After the copy's insert is persisted, the file grows to 2 pages and the original's old
		// page is free.
		copy.persist();

		assertEquals(2, PAGES.size());
		assertEquals(1, PAGES.getFreePageCount());
	}

	@Test
	public void clearCopy() throws Exception {
		assertTrue(tree.insert(1,2));
		assertFalse(tree.contains(3));

		tree.persist();

		assertEquals(1, PAGES.size());
		assertEquals(0, PAGES.getFreePageCount());

		BPlusTree<Integer> copy = tree.copy();

		// Clearing the copy leaves the original's values readable, as the checks below show.
		copy.clear();

		assertFalse(copy.contains(1));
		assertFalse(copy.contains(2));
		assertFalse(copy.contains(3));

		assertTrue(tree.contains(1));
		assertTrue(tree.contains(2));
		assertFalse(tree.contains(3));

		// Persisting the cleared copy allocates no new page.
		copy.persist();

		assertEquals(1, PAGES.size());
		assertEquals(0, PAGES.getFreePageCount());

		// Disposing the original then frees its page: one page in the file, and it is free.
		tree.dispose();

		assertEquals(1, PAGES.size());
		assertEquals(1, PAGES.getFreePageCount());
	}

	@Test
	public void clearCopyAndDispose() throws Exception {
		// use the same key pages so the state is persisted
		Page key1 = KEYS.newPage();
		Page key2 = KEYS.newPage();

		tree = createTree(key1, key2);

		assertTrue(tree.insert(1,2));
		assertFalse(tree.contains(3));

		tree.persist();

		assertEquals(1, PAGES.size());
		assertEquals(0, PAGES.getFreePageCount());

		BPlusTree<Integer> copy = tree.copy();

		copy.clear();

		assertFalse(copy.contains(1));
		assertFalse(copy.contains(2));
		assertFalse(copy.contains(3));

		assertTrue(tree.contains(1));
		assertTrue(tree.contains(2));
		assertFalse(tree.contains(3));

		// The copy is disposed without being persisted, so its clear is never written.
		copy.dispose();

		// The tree rebuilt from the original's key pages still holds 1 and 2, and the file still
		// has a single page.
		tree = createTree(key1, key2);

		assertTrue(tree.contains(1));
		assertTrue(tree.contains(2));
		assertFalse(tree.contains(3));

		assertEquals(1, PAGES.size());
	}

	@Test
	public void removeAllFromPage() throws Exception {
		assertTrue(tree.insert(1,2));
		assertFalse(tree.contains(3));

		tree.persist();

		assertEquals(1, PAGES.size());
		assertEquals(0, PAGES.getFreePageCount());

		BPlusTree<Integer> copy = tree.copy();

		// Deleting every value on the copy's only page behaves like clearCopy: persist adds no
		// page, and disposing the original frees the one page.
		copy.delete(1,2);

		assertFalse(copy.contains(1));
		assertFalse(copy.contains(2));
		assertFalse(copy.contains(3));

		assertTrue(tree.contains(1));
		assertTrue(tree.contains(2));
		assertFalse(tree.contains(3));

		copy.persist();

		assertEquals(1, PAGES.size());
		assertEquals(0, PAGES.getFreePageCount());

		tree.dispose();

		assertEquals(1, PAGES.size());
		assertEquals(1, PAGES.getFreePageCount());
	}

	@Test
	public void listener() throws IOException, IndexException {

		final List<Integer> added = Lists.newArrayList();
		final List<Integer> removed = Lists.newArrayList();

		// Records each value reported as added or removed, so every updater below can be checked
		// for which of its values actually changed the tree.
		IndexListener<Integer> listener = new IndexListenerBase<Integer>() {
			@Override
			public void added(Integer theElement) {
				added.add(theElement);
			}

			@Override
			public void removed(Integer theElement) {
				removed.add(theElement);
			}
		};

		assertTrue(tree.insert().listener(listener).values(1,3,5).finish());

		IterableTestUtils.assertEqualsUnordered(added, 1, 3, 5);
		IterableTestUtils.assertEqualsUnordered(removed);
		added.clear();

		assertTrue(tree.insert().listener(listener).values(2,4,6).finish());

		IterableTestUtils.assertEqualsUnordered(added, 2, 4, 6);
		IterableTestUtils.assertEqualsUnordered(removed);
		added.clear();

		// 2 and 5 are already present, so only 7 is reported, and finish still returns true.
		assertTrue(tree.insert().listener(listener).values(2, 5, 7).finish());
		IterableTestUtils.assertEqualsUnordered(added, 7);
		IterableTestUtils.assertEqualsUnordered(removed);
		added.clear();

		assertTrue(tree.delete().listener(listener).values(1, 4, 6).finish());
		IterableTestUtils.assertEqualsUnordered(added);
		IterableTestUtils.assertEqualsUnordered(removed, 1, 4, 6);
		removed.clear();

		// 4 was removed by the previous delete, so only 2, 3 and 5 are reported.
		assertTrue(tree.delete().listener(listener).values(2, 3, 4, 5).finish());
		IterableTestUtils.assertEqualsUnordered(added);
		IterableTestUtils.assertEqualsUnordered(removed, 2, 3, 5);
		removed.clear();
	}

	@Test
	public void skippingIteratorTest() throws IOException, IndexException {
		// A single updater gathers the even values 0 to 98 and applies them when finish is called.
		IndexUpdater<Integer> updater = tree.insert();
		for(int i=0; i<100; i++) {
			if(i % 2 == 0) {
				updater.value(i);
			}
		}
		updater.finish();

		// Both predicates are built over ascending iterators of the tree and are probed below with
		// values in ascending order, 0 to 99. Their answers must agree with contains for each
		// value.
		Predicate<Integer> aContains = SkippingIterators.sortedContains(tree.iterator());
		Predicate<Integer> aNotContains = SkippingIterators.sortedNotContains(tree.iterator());
		for(int i=0; i<100; i++) {
			boolean aExpectedContains = i%2==0;
			assertEquals(aExpectedContains, tree.contains(i));
			assertEquals(aExpectedContains, aContains.apply(i));
			assertEquals(!aExpectedContains, aNotContains.apply(i));
		}
	}
}
