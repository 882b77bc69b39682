/*
 * Abstract JUnit tests for unary indexes that keep a count per key, ordered by subject. Subclasses
 * provide an empty mutable index, and create fills it one element at a time, so elements with
 * repeated keys must be merged by summing their counts. The tests then check size, per-key counts,
 * membership and ordered iteration against the merged expectations.
 */
package com.selrobex.drasator.index;

import java.util.Comparator;
import java.util.Iterator;

import org.junit.Assert;
import org.junit.Test;

public abstract class UnaryIndexTests {

	protected static final IndexOrder ORDER = IndexOrder.S;
	protected static final Comparator<UnaryCount> COMPARATOR = IndexComparators.Unary.get(ORDER);

	/**
	 * Subclasses must return an empty index that sorts by the given order.
	 */
	protected abstract MutableUnaryIndex createUnaryIndex(IndexOrder theOrder) throws Exception;

	/**
	 * Create a {@link UnaryIndex}.
	 *
	 * @param theElements
	 * 	the elements to put in the index
	 * @return
	 * 	the {@link UnaryIndex}
	 */
	protected UnaryIndex create(UnaryCount... theElements) throws Exception {
		MutableUnaryIndex ind = createUnaryIndex(ORDER);

		// Each element goes through its own update, value, finish chain, so duplicate keys reach
		// the index as separate updates.
		for (UnaryCount theElement : theElements) {
			ind.update()
			   .value(theElement)
			   .finish();
		}

		return ind;
	}

	/**
	 * Key 2 appears twice with count 1 each; after merging, the index should hold key 1 with count
	 * 1 and key 2 with count 2, as in mExpectedElements.
	 */
	protected static final UnaryCount[] mElements = new UnaryCount[] {
			UnaryCounts.create(1L, 1L),
			UnaryCounts.create(2L, 1L),
			UnaryCounts.create(2L, 1L)
	};

	protected static final UnaryCount[] mExpectedElements = new UnaryCount[] {
			UnaryCounts.create(1L, 1L),
            UnaryCounts.create(2L, 2L)
	};

	@Test
	public void emptyIndex() throws Exception {
		UnaryIndex index = create();

		Assert.assertEquals(0, index.size());
		// Lookups pass -1 as the count, so these checks rely on the index matching by key alone.
		Assert.assertEquals(0, index.count(UnaryCounts.create(1, -1)));
		Assert.assertEquals(0, index.count(UnaryCounts.create(2, -1)));

		Assert.assertFalse(index.contains(UnaryCounts.create(1, -1)));
		Assert.assertFalse(index.contains(UnaryCounts.create(2, -1)));

		Assert.assertFalse(index.iterator().hasNext());
	}

	/**
	 * <p>Test the size of the index.</p>
	 *
	 * @throws Exception
	 */
	@Test
	public void size() throws Exception {
		UnaryIndex index = create(mElements);

		// Three elements are inserted but only two distinct keys remain after merging, so the size
		// is 2.
		Assert.assertEquals(mExpectedElements.length, index.size());
	}

	/**
	 * <p>Test retrieving the count for a specific element.</p>
	 *
	 * @throws Exception
	 */
	@Test
	public void count() throws Exception {
		UnaryIndex index = create(mElements);

		Assert.assertEquals(1, index.count(UnaryCounts.create(1, -1)));
		// Key 2 was added twice with count 1, giving 2; keys 3 and 4 were never added and report
		// 0.
		Assert.assertEquals(2, index.count(UnaryCounts.create(2, -1)));
		Assert.assertEquals(0, index.count(UnaryCounts.create(3, -1)));
		Assert.assertEquals(0, index.count(UnaryCounts.create(4, -1)));
	}

	/**
	 * <p>Test checking for the existence of an element.</p>
	 *
	 * @throws Exception
	 */
	@Test
	public void containsCount() throws Exception {
		UnaryIndex index = create(mElements);

		Assert.assertTrue(index.contains(UnaryCounts.create(1, -1)));
		Assert.assertTrue(index.contains(UnaryCounts.create(2, -1)));
		Assert.assertFalse(index.contains(UnaryCounts.create(3, -1)));
		Assert.assertFalse(index.contains(UnaryCounts.create(4, -1)));
	}

	/**
	 * <p>Test obtaining an iterator of the elements.</p>
	 *
	 * @throws Exception
	 */
	@Test
	public void iterator() throws Exception {
		UnaryIndex index = create(mElements);

		compare(index.iterator(), mExpectedElements);
	}

    /**
     * Each expected element must equal the next one the iterator yields, and the iterator must
     * then be exhausted, so missing, extra or reordered elements all fail.
     */
    private <T> void compare(Iterator<T> theIterator, T[] theElements) {
        for (T el : theElements) {
            Assert.assertTrue(theIterator.hasNext());
            Assert.assertEquals(el, theIterator.next());
        }
        
        Assert.assertFalse(theIterator.hasNext());
    }
}
