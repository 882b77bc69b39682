/*
 * Runs the same TreePage checks against the lazy and the array-backed page factories.
 * Parameterized builds one TreePageManagerImpl per factory on top of a single file-backed page
 * manager shared by the whole class. Each test gets a fresh page from newPage() and inserts small
 * integer sets to check insert, delete, contains, getFirst and ranged iteration. The save tests
 * persist the page and read it back by ID to confirm that the stored form gives the same answers.
 * The page manager is opened once before all tests and closed after them.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.IterableTestUtils;
import com.selrobex.drasator.index.disk.btree.TreePage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Tests the TreePage implementations
 */
@RunWith(Parameterized.class)
public class TreePageImplTest {

	private static final String FILENAME = TreePageImplTest.class.getSimpleName();
	
	private static final int PAGESIZE = 1024;

	/**
	 * 1024 × 1000 = 1,024,000 bytes, room for 1000 pages of PAGESIZE.
	 */
	private static final int FILESIZE = PAGESIZE * 1000;

	/**
	 * Static, but reassigned in each constructor; JUnit builds a new instance for every test
	 * method, so each test uses the manager for its own parameter's factory.
	 */
	private static TreePageManagerImpl<Integer> MANAGER;
	
	private static PageManager PMANAGER;
	
	private TreePage<Integer> page;

	@Parameterized.Parameters
	public static Collection<Object[]> FACTORIES() {
		// Each row is one constructor argument, so the whole class runs once per factory.
		return Arrays.asList(new Object[][] { { new LazyArrayTreePage.Factory() }, { new ArrayTreePage.Factory() } });
	}

	public TreePageImplTest(TreePage.Factory theFactory) {
		MANAGER = new TreePageManagerImpl<Integer>(PMANAGER, theFactory, IndexTestUtils.COMPRESSOR, IndexTestUtils.COMPARATOR);
	}
	
	@BeforeClass
	public static void init() throws Exception {
		// Removes files left by earlier runs before the page manager file is created.
		IndexTestUtils.clean(); // ensure clean
		PMANAGER = new PageManagerBuilder().fileName(FILENAME).singlePage().fileSize(FILESIZE).pageSize(PAGESIZE).build(IndexTestUtils.DIR);
	}
	
	@AfterClass
	public static void exit() throws IndexException, IOException {
		PMANAGER.close();
		IndexTestUtils.clean();
	}
	
	@Before
	public void getPage() throws IndexException {
		// A new page for every test keeps one test's values out of another's.
		page = MANAGER.newPage();
	}

	public TreePage<Integer> readPage(long thePageID) throws IndexException {
		return MANAGER.getPage(thePageID);
	}

	@Test
	public void insert() throws IndexException {
		Assert.assertTrue(page.insert().value(2).finish());
		Assert.assertTrue(page.insert().value(3).finish());
		Assert.assertTrue(page.insert().value(1).finish());

		// A second insert of 2 makes finish() return false, so duplicate values are refused.
		Assert.assertFalse(page.insert().value(2).finish());
	}

	@Test
	public void delete() throws IndexException {
		Assert.assertTrue(page.insert().value(2).finish());
		Assert.assertTrue(page.insert().value(3).finish());

		// Deleting a value that is absent, here 1, or already removed, here the second delete of
		// 3, returns false.
		Assert.assertFalse(page.delete(1));
		Assert.assertTrue(page.delete(2));
		Assert.assertTrue(page.delete(3));
		Assert.assertFalse(page.delete(3));

		// An emptied page still accepts new values.
		Assert.assertTrue(page.insert().value(1).finish());
		Assert.assertTrue(page.delete(1));
	}

	@Test
	public void contains() throws IndexException {
		Assert.assertTrue(page.insert().value(2).finish());
		Assert.assertTrue(page.insert().value(3).finish());
		Assert.assertTrue(page.insert().value(1).finish());

		Assert.assertTrue(page.contains(1));
		Assert.assertTrue(page.contains(2));
		Assert.assertTrue(page.contains(3));

		Assert.assertTrue(page.delete(1));
		Assert.assertFalse(page.contains(1));
	}

	@Test
	public void getFirst() throws IndexException {
		// getFirst returns null on an empty page and otherwise the smallest value, not the first
		// inserted: inserting 3 then 2 gives 2.
		Assert.assertNull(page.getFirst());
		Assert.assertTrue(page.insert().value(3).finish());
		Assert.assertTrue(page.insert().value(2).finish());
		Assert.assertEquals(Integer.valueOf(2), page.getFirst());

		Assert.assertTrue(page.delete(2));
		Assert.assertEquals(Integer.valueOf(3), page.getFirst());

		Assert.assertTrue(page.delete(3));
		Assert.assertNull(page.getFirst());

		Assert.assertTrue(page.insert().value(1).finish());
		Assert.assertEquals(Integer.valueOf(1), page.getFirst());
	}

	@Test
	public void iterator() throws IndexException {
		Assert.assertTrue(page.insert().value(3).finish());
		Assert.assertTrue(page.insert().value(2).finish());
		Assert.assertTrue(page.insert().value(1).finish());
		// Inserting in the order 3, 2, 1 still iterates as 1, 2, 3, so the page keeps its values
		// sorted.
		IterableTestUtils.assertEqualsOrdered(page.iterator(), new Integer[] { 1, 2, 3 });
	}

	@Test
	public void iteratorFrom() throws IndexException {
		// iterator(from) starts at the first value not below from: from 0 or 1 yields 1, 2, 3;
		// from 2 yields 2, 3; from 4 yields nothing.
		Assert.assertFalse(page.iterator(0).hasNext());
		Assert.assertTrue(page.insert().value(3).finish());
		Assert.assertTrue(page.insert().value(2).finish());
		Assert.assertTrue(page.insert().value(1).finish());
		IterableTestUtils.assertEqualsOrdered(page.iterator(0), new Integer[] { 1, 2, 3 });
		IterableTestUtils.assertEqualsOrdered(page.iterator(1), new Integer[] { 1, 2, 3 });
		IterableTestUtils.assertEqualsOrdered(page.iterator(2), new Integer[] { 2, 3});
		IterableTestUtils.assertEqualsOrdered(page.iterator(3), new Integer[] { 3});
		Assert.assertFalse(page.iterator(4).hasNext());
	}

	@Test
	public void saveLoad() throws IndexException, IOException {
		Assert.assertTrue(page.insert().value(3).finish());
		Assert.assertTrue(page.insert().value(2).finish());
		Assert.assertTrue(page.insert().value(1).finish());

		// After persist the page in memory must still answer contains correctly.
		page.persist();

		Assert.assertTrue(page.contains(1));
		Assert.assertTrue(page.contains(2));
		Assert.assertTrue(page.contains(3));
		Assert.assertFalse(page.contains(4));

		// Reloads the page by ID through the manager, so the checks below run against the stored
		// form.
		Assert.assertNotNull(page = readPage(page.getID()));

		Assert.assertTrue(page.contains(1));
		Assert.assertTrue(page.contains(2));
		Assert.assertTrue(page.contains(3));
		Assert.assertFalse(page.contains(4));
	}

	@Test
	public void saveAndIterate() throws IndexException, IOException {
		Assert.assertTrue(page.insert().value(3).finish());
		Assert.assertTrue(page.insert().value(2).finish());
		Assert.assertTrue(page.insert().value(1).finish());
		Assert.assertTrue(page.insert().value(4).finish());

		page.persist();

		Assert.assertNotNull(page = readPage(page.getID()));

		IterableTestUtils.assertEqualsOrdered(page.iterator(), new Integer[] { 1, 2, 3, 4 });
	}

	@Test
	public void saveAndIterateFrom() throws IndexException, IOException {
		Assert.assertTrue(page.insert().value(3).finish());
		Assert.assertTrue(page.insert().value(2).finish());
		Assert.assertTrue(page.insert().value(1).finish());
		Assert.assertTrue(page.insert().value(4).finish());

		page.persist();

		Assert.assertNotNull(page = readPage(page.getID()));

		// On the reloaded page holding 1, 2, 3, 4, iterator(3) yields 3, 4.
		IterableTestUtils.assertEqualsOrdered(page.iterator(3), new Integer[] { 3, 4 });
	}

	@Test
	public void saveAndIterateFromTo() throws IndexException, IOException {
		Assert.assertTrue(page.insert().value(3).finish());
		Assert.assertTrue(page.insert().value(2).finish());
		Assert.assertTrue(page.insert().value(8).finish());
		Assert.assertTrue(page.insert().value(1).finish());
		Assert.assertTrue(page.insert().value(4).finish());

		page.persist();

		Assert.assertNotNull(page = readPage(page.getID()));

		// Over 1, 2, 3, 4, 8, iterator(2, 4) yields 2, 3, so the lower bound is included and the
		// upper bound excluded.
		IterableTestUtils.assertEqualsOrdered(page.iterator(2, 4), new Integer[] { 2, 3 });
	}

	@AfterClass
	public static void clear() throws IndexException, IOException {
		// Closes the page manager shared by the class once every test has run.
		PMANAGER.close();
	}
}
