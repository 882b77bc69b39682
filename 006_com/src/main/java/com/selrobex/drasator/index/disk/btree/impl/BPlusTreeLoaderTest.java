/*
 * Parameterized JUnit test that runs each test once per size from 0 to 60, bulk-loading integers
 * through an unsorted B+ tree builder. Two page managers live for the whole class and are shared
 * by every run: a single-page one for tree pages and a multi-page one for keys. Each test gets a
 * fresh builder from create(), built on two newly allocated key pages, and close() releases it
 * afterwards. add() feeds values in ascending order and checks size, membership and order of the
 * built tree. sortOnly() feeds a shuffled permutation and checks only the builder's sorted output.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.IterableTestUtils;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilderFactory;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class BPlusTreeLoaderTest {

	/**
	 * 61 rows give sizes 0 through 60, so the empty builder is also covered.
	 */
	private static final int NITERATIONS = 61;
	/**
	 * 10*256*1024 = 2,621,440 bytes, used both for the two page managers and for the builder
	 * options.
	 */
	private static final long FILESIZE = 10*256*1024;
	private static final int PAGESIZE = 100;
	private static final int BUCKETSIZE = 100;
	private static final String FILENAME = BPlusTreeLoaderTest.class.getSimpleName();
	/**
	 * Static so that every parameterized instance writes into the same two files, which are opened
	 * once in init() and closed once in exit().
	 */
	private static PageManager PAGES;
	private static PageManager KEYS;
	
	private UnsortedBPlusTreeBuilder<Integer> mBuilder;

	private int size;
	
	@Parameterized.Parameters
	public static Collection<Object[]> data() {
		Object[][] data = new Object[NITERATIONS][1];
		for (int i = 0; i < NITERATIONS; i++) {
			// Each row holds a single Integer, which JUnit passes to the constructor as the size.
			data[i] = new Object[] { i };
		}
		return Arrays.asList(data);
	}	
	
	@BeforeClass
	public static void init() throws IOException {
		IndexTestUtils.clean();
		
		PAGES = new PageManagerBuilder().fileName(FILENAME + "pages").fileSize(FILESIZE).pageSize(PAGESIZE).singlePage().build(IndexTestUtils.DIR);
		KEYS = new PageManagerBuilder().fileName(FILENAME + "keys").fileSize(FILESIZE).pageSize(PAGESIZE).multiPage().build(IndexTestUtils.DIR);
	}
	
	@AfterClass
	public static void exit() throws IOException {
		PAGES.close();
		KEYS.close();
		IndexTestUtils.clean();
	}
	
	public BPlusTreeLoaderTest(final int theSize) {
		size = theSize;

	}
	
	@Before
	public void create() throws IOException {
		Metadata aOpts = DiskOptions.defaults();
		
		aOpts.set(DiskOptions.FILESIZE, FILESIZE);
		aOpts.set(DiskOptions.PAGESIZE, PAGESIZE);
		aOpts.set(DiskOptions.BULK_LOADING_BUCKET_SIZE, BUCKETSIZE);

		// Two fresh pages from KEYS per test keep each builder's key pages apart, while all
		// builders share PAGES.
		mBuilder = BPlusTreeBuilderFactory.factory().options(aOpts).directory(IndexTestUtils.DIR)
				.comparator(IndexTestUtils.COMPARATOR).compressor(IndexTestUtils.COMPRESSOR).pages(PAGES)
				.keys(KEYS.newPage(), KEYS.newPage()).createUnsorted();
	}


	@After
	public void close() throws IOException {
		// Runs after every test, including after build() has already been called in add().
		mBuilder.close();
	}

	@Test
	public void add() throws IOException, IndexException {
		Integer[] data = new Integer[size];
		for (int i = 0; i < size; i++) {
			mBuilder.add(i);
			data[i] = i;
		}
		
		// Built only after all adds; data holds 0..size-1, which is both the insertion order and
		// the expected iteration order.
		BPlusTree<Integer> tree = mBuilder.build();
		Assert.assertNotNull(tree);
		Assert.assertEquals(data.length, tree.size());
		for (int i = 0; i < size; i++) {
			Assert.assertTrue(tree.contains(i));
		}
		IterableTestUtils.assertEqualsOrdered(tree.iterator(), data);
	}
	
	@Test
	public void sortOnly() throws IOException, IndexException {
		Integer[] data = new Integer[size];
		for (int i = 0; i < size; i++) {
			data[i] = i;
		}
		// Arrays.asList is a view that writes through to the array, so the shuffle permutes data
		// itself.
		Collections.shuffle(Arrays.asList(data));
		for (int i = 0; i < size; i++) {
			mBuilder.add(data[i]);
		}
		// Reset to 0..size-1 so that data becomes the expected sorted order of the shuffled input.
		for (int i = 0; i < size; i++) {
			data[i] = i;
		}
		
		// Checks the builder's sorted output directly, without building a tree.
		IterableTestUtils.assertEqualsOrdered(mBuilder.sortedElements(), data);
	}

}
