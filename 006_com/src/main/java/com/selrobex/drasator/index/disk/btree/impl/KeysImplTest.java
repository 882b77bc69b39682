/*
 * Exercises a Keys implementation, a sorted map from integer keys to page numbers, against a
 * shared file-backed page manager. JUnit runs every test once per factory returned by FACTORIES,
 * and before each test a fresh, empty Keys is built on two newly allocated pages, while the page
 * file is created once for the class. Tests insert, delete and update entries, then read them back
 * in key order through KeysIterator, mapped either to page numbers by pageIterator or to keys by
 * keyIterator. Other tests check range lookups by key, positioned iterators, copying, and reading
 * back persisted contents from the same pages.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.IterableTestUtils;
import com.selrobex.drasator.index.disk.btree.Keys;
import com.selrobex.drasator.index.disk.btree.KeysCursor;
import com.selrobex.drasator.index.disk.btree.KeysIterator;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith (Parameterized.class)
public class KeysImplTest {

    private static final int PAGESIZE = 1024;
    // Pages are 1024 bytes and the file is sized for exactly 100 of them, 1024 * 100 = 102400
    // bytes.
    private static final int FILESIZE = 1024 * 100;

    private static final String FILENAME = KeysImplTest.class.getSimpleName();

    // Shared by all tests and all parameter runs; opened in init and closed after the class, so
    // pages taken by one test stay allocated for the rest.
    private static PageManager PAGES;

	private Keys<Integer> keys;

	// Adapts a KeysIterator to a LongIterator of the page number stored in each cursor, so
	// assertions can compare pages as longs; it advances the wrapped iterator, so each assertion
	// asks keys for a new one.
	private static <K> LongIterator pageIterator(final KeysIterator<K> theIter) {
		return new LongIterator() {
			public long next() {
				return theIter.next().page;
			}

			public boolean hasNext() {
				return theIter.hasNext();
			}
		};
	}

	// Lazy Guava view that yields each cursor's key; like pageIterator it consumes the wrapped
	// iterator as it is read.
	private static <K> Iterator<K> keyIterator(final KeysIterator<K> theIter) {
		return Iterators.transform(theIter, new Function<KeysCursor<K>, K>() {

			public K apply(final KeysCursor<K> theCursor) {
				return theCursor.key;
			}
		});
	}

	// Each inner array is one constructor argument set; with the single ArrayKeys factory listed,
	// every test runs once.
	@Parameterized.Parameters
	public static Collection<Object[]> FACTORIES() {
		return Arrays.asList(new Object[][] {
				{new ArrayKeys.Factory()}
		});
	}

    private final Keys.Factory factory;

    public KeysImplTest(Keys.Factory f) {
        factory = f;
    }

	// Cleans the test directory first, then builds a multi-page manager over a file named after
	// this class in that directory.
	@BeforeClass
	public static void init() throws Exception {
		IndexTestUtils.clean();
        PAGES = new PageManagerBuilder()
                .fileName(FILENAME)
                .fileSize(FILESIZE)
                .pageSize(PAGESIZE)
                .multiPage()
                .build(IndexTestUtils.DIR);

	}

    @AfterClass
    public static void exit() throws IOException {
        PAGES.close();
        IndexTestUtils.clean();
    }

	// Runs before every test, so each test starts with an empty Keys over two pages that no
	// earlier test has used.
	@Before
	public void getKeys() throws IOException {
        keys = factory.create(new PagedKeysIO<>(PAGES.newPage(), PAGES.newPage(), IndexTestUtils.COMPRESSOR), IndexTestUtils.COMPARATOR);
	}

	@Test
	public void insert() throws IOException {
		keys.insert(3, 20);
		keys.insert(2, 10);
		keys.insert(1, 30);

		// Inserted out of key order, but iteration follows keys 1, 2, 3, so pages come back as 30,
		// 10, 20.
		IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 30L, 10L, 20L);
	}

	@Test
	public void delete() throws IOException {
		keys.insert(3, 10);
		keys.insert(2, 20);
		keys.insert(4, 40);
		keys.insert(1, 50);

		IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 50L, 20L, 10L, 40L);

		// Deleting key 2 drops its page 20 while the rest keep key order; later deletes take the
		// last, the middle and then the only entry until iteration is empty.
		keys.delete(2);

		IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 50L, 10L, 40L);
		
		keys.delete(4);

		IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 50L, 10L);

		keys.delete(3);

		IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 50L);
		
		keys.delete(1);
		
		IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()));
	}


	@Test
	public void update() throws IOException {
		keys.insert(30, 1);
		keys.insert(20, 2);
		keys.insert(40, 4);
		keys.insert(10, 5);


        IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 5L, 2L, 1L, 4L);
        IterableTestUtils.assertEqualsOrdered(keyIterator(keys.iterator()), 10, 20, 30, 40);

		// Updating an existing key only swaps its page: key 20 now maps to 7 and the keys stay the
		// same.
		keys.update(20, 7);

        IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 5L, 7L, 1L, 4L);
        IterableTestUtils.assertEqualsOrdered(keyIterator(keys.iterator()), 10, 20, 30, 40);

		// 35 is absent, so the entry whose range holds it, key 30, is rekeyed to 35 with page 8.
		keys.update(35, 8);

        IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 5L, 7L, 8L, 4L);
        IterableTestUtils.assertEqualsOrdered(keyIterator(keys.iterator()), 10, 20, 35, 40);

		// 60 lies past the last key, so the last entry 40 becomes 60 with page 9.
		keys.update(60, 9);

        IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 5L, 7L, 8L, 9L);
        IterableTestUtils.assertEqualsOrdered(keyIterator(keys.iterator()), 10, 20, 35, 60);

		keys.update(10, 3);

        IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 3L, 7L, 8L, 9L);
        IterableTestUtils.assertEqualsOrdered(keyIterator(keys.iterator()), 10, 20, 35, 60);


		// 5 is below the minimum 10, so the first entry is rekeyed to 5 with page 0.
		keys.update(5, 0);

        IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 0L, 7L, 8L, 9L);
        IterableTestUtils.assertEqualsOrdered(keyIterator(keys.iterator()), 5, 20, 35, 60);


	}


	@Test
	public void getPage() throws IOException {
		// An empty Keys reports -1 for any lookup.
		Assert.assertEquals(-1L, keys.getPage(0));

		keys.insert(30, 1);
		keys.insert(20, 2);
		keys.insert(40, 4);
		keys.insert(10, 5);

		// Less than min
		Assert.assertEquals(-1, keys.getPage(5));

		// getPage returns the page of the greatest key not above the argument: 15 falls in key
		// 10's range, 22 in key 20's, 39 in key 30's, and 45, past the last key, still maps to key
		// 40.
		Assert.assertEquals(5L, keys.getPage(10));
		Assert.assertEquals(5L, keys.getPage(15));

		Assert.assertEquals(2L, keys.getPage(22));

		Assert.assertEquals(1L, keys.getPage(39));

		Assert.assertEquals(4L, keys.getPage(40));
		Assert.assertEquals(4L, keys.getPage(45));
	}

	@Test
	public void iterator() throws IOException {
		// An iterator taken while the Keys is empty yields nothing.
		final KeysIterator<Integer> i = keys.iterator();
		IterableTestUtils.assertEqualsOrdered(pageIterator(i));

		keys.insert(30, 1);
		keys.insert(20, 2);
		keys.insert(40, 4);
		keys.insert(10, 5);

		IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 5L, 2L, 1L, 4L);
		IterableTestUtils.assertEqualsOrdered(keyIterator(keys.iterator()), 10, 20, 30, 40);

		keys.delete(20);
		keys.delete(40);

		IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 5L, 1L);
		IterableTestUtils.assertEqualsOrdered(keyIterator(keys.iterator()), 10, 30);

		keys.delete(30);

		IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 5L);
		IterableTestUtils.assertEqualsOrdered(keyIterator(keys.iterator()), 10);
	}

	@Test
	public void iteratorFrom() throws IOException {
		// iteratorFrom starts at the entry whose range holds the key: 0 and 1 start at the first
		// entry, 2 starts at key 2, and 4, past the end, starts at the last key 3.
		IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iteratorFrom(0)));

		keys.insert(2, 2);
		keys.insert(3, 1);
		keys.insert(1, 3);

        IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iteratorFrom(0)), 3L, 2L, 1L);
        IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iteratorFrom(1)), 3L, 2L, 1L);
        IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iteratorFrom(2)), 2L, 1L);
        IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iteratorFrom(3)), 1L);
        IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iteratorFrom(4)), 1L);
    }

	@Test
	public void copy() throws IOException {
		keys.insert(2, 2);
		keys.insert(1, 1);

		// The total size is kept apart from the entries and is checked again on the copy.
		keys.updateTotalSize(2);

		IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 1L, 2L);
		Assert.assertEquals(2, keys.getTotalSize());

		// Persisted first; the copy must then report the same entries and total size as the
		// source.
		keys.persist();
		
		final Keys<Integer> copy = keys.copy();

		IterableTestUtils.assertEqualsOrdered(pageIterator(copy.iterator()), 1L, 2L);
		Assert.assertEquals(2, copy.getTotalSize());

	}

	@Test
	public void reload() throws IOException {
    	// Builds ArrayKeys directly instead of through the factory and keeps both pages so their
    	// IDs can be used to reopen them.
    	Page page1 = PAGES.newPage();
    	Page page2 = PAGES.newPage();

        keys = new ArrayKeys<>(new PagedKeysIO<>(page1, page2, IndexTestUtils.COMPRESSOR), IndexTestUtils.COMPARATOR);

		keys.insert(2, 2);
		keys.insert(1, 1);

		keys.updateTotalSize(2);
		keys.persist();

		IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 1L, 2L);
		Assert.assertEquals(2, keys.getTotalSize());

		close();

        // Rebuilt from the page IDs alone, so the entries and total size must come from what
        // persist wrote.
        keys = new ArrayKeys<>(new PagedKeysIO<>(PAGES.getPage(page1.getID()), PAGES.getPage(page2.getID()), IndexTestUtils.COMPRESSOR), IndexTestUtils.COMPARATOR);

		IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 1L, 2L);
		Assert.assertEquals(2, keys.getTotalSize());
	}

    @After
    public void close() throws IOException {
    }

	@Test
	public void iteratorUpdate() throws IOException {
		keys.insert(30, 1);
		keys.insert(20, 2);
		keys.insert(40, 4);
		keys.insert(10, 5);

		// skipToPageContaining(25) positions at key 20, whose range holds 25, and next returns
		// that cursor; i.update then replaces that entry's page with 6.
		KeysIterator<Integer> i = keys.iterator();
		Assert.assertTrue(i.skipToPageContaining(25));
		Assert.assertEquals(20L, i.next().key.intValue());
		i.update(20, 6);

        IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 5L, 6L, 1L, 4L);
        IterableTestUtils.assertEqualsOrdered(keyIterator(keys.iterator()), 10, 20, 30, 40);

		Assert.assertEquals(30L, i.peek().key.intValue());

		// Inserting through the iterator places 28 right after the current entry 20, while the
		// already peeked 30 stays next.
		i.insert(28, 7);

        IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 5L, 6L, 7L, 1L, 4L);
        IterableTestUtils.assertEqualsOrdered(keyIterator(keys.iterator()), 10, 20, 28, 30, 40);

		Assert.assertTrue(i.skipToPageContaining(35));
		Assert.assertEquals(30L, i.next().key.intValue());
		// Inserted after the current entry 30; the following next returns 40, not the new 33.
		i.insert(33, 8);

        IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 5L, 6L, 7L, 1L, 8L, 4L);
        IterableTestUtils.assertEqualsOrdered(keyIterator(keys.iterator()), 10, 20, 28, 30, 33, 40);

		Assert.assertEquals(40L, i.next().key.intValue());
		// Updating the current entry may change its key as well: 40 becomes 45 with page 9.
		i.update(45, 9);

        IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 5L, 6L, 7L, 1L, 8L, 9L);
        IterableTestUtils.assertEqualsOrdered(keyIterator(keys.iterator()), 10, 20, 28, 30, 33, 45);
	}


	@Test
	public void iteratorSkip() throws IOException {
		keys.insert(30, 1);
		keys.insert(20, 2);
		keys.insert(40, 4);
		keys.insert(10, 5);

		KeysIterator<Integer> i = keys.iterator();
		// 2 is below the first key 10, yet the skip still reports true; the two inserts land
		// before 10, as 2 and then 4, and the next element stays 10.
		Assert.assertTrue(i.skipToPageContaining(2));
		i.insert(2, 6);

        IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 6L, 5L, 2L, 1L, 4L);
        IterableTestUtils.assertEqualsOrdered(keyIterator(keys.iterator()), 2, 10, 20, 30, 40);

		i.insert(4, 7);

		IterableTestUtils.assertEqualsOrdered(pageIterator(keys.iterator()), 6L, 7L, 5L, 2L, 1L, 4L);
		IterableTestUtils.assertEqualsOrdered(keyIterator(keys.iterator()), 2, 4, 10, 20, 30, 40);

		Assert.assertEquals(10L, i.peek().key.intValue());
		Assert.assertEquals(10L, i.next().key.intValue());

		Assert.assertTrue(i.skipToPageContaining(20));
    }

	@AfterClass
	public static void clear() throws IOException {
        PAGES.close();
	}
}
