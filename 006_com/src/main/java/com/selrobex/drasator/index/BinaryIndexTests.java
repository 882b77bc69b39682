/*
 * Abstract JUnit suite for any mutable binary index: subclasses supply a fresh index through
 * createBinaryIndex, and create fills it by running one update, value, finish sequence per
 * element. Each test builds its own index from the same two stored elements, or from none, then
 * checks size, count, contains and iteration order against fixed probe values.
 */
package com.selrobex.drasator.index;

import java.util.Comparator;
import java.util.Iterator;

import org.junit.Assert;
import org.junit.Test;

public abstract class BinaryIndexTests {
	protected static final IndexOrder ORDER = IndexOrder.SP;
	protected static final Comparator<BinaryCount> COMPARATOR = IndexComparators.Binary.get(ORDER);

	protected abstract MutableBinaryIndex createBinaryIndex() throws Exception;

	/**
	 * Each call starts a new index, so create() with no arguments yields the empty index that
	 * emptyIndex checks.
	 */
	protected BinaryIndex create(BinaryCount... theElements) throws Exception {
		MutableBinaryIndex ind = createBinaryIndex();

		for (BinaryCount theElement : theElements) {
			ind.update().value(theElement).finish();
		}
		return ind;
	}

	/**
	 * Both stored elements have first argument 1, but different second arguments and third
	 * arguments of 1 and 2.
	 */
	private static final BinaryCount[] mElements = new BinaryCount[] {
		BinaryCounts.create(1, 1, 1),
		BinaryCounts.create(1, 2, 2)
	};

	/**
	 * The probes all have a third argument of 0; one and two match the stored elements in their
	 * first two arguments, while three and four match neither.
	 */
	private static final BinaryCount one   = BinaryCounts.create(1, 1, 0);
	private static final BinaryCount two   = BinaryCounts.create(1, 2, 0);
	private static final BinaryCount three = BinaryCounts.create(2, 0, 0);
	private static final BinaryCount four  = BinaryCounts.create(2, 2, 0);

	@Test
	public void emptyIndex() throws Exception {
		BinaryIndex index = create();
		Assert.assertEquals(0, index.size());
		Assert.assertEquals(0, index.count(one));
		Assert.assertEquals(0, index.count(four));
		Assert.assertFalse(index.contains(one));
		Assert.assertFalse(index.contains(four));
		Assert.assertFalse(index.iterator().hasNext());
	}


	@Test
	public void size() throws Exception {
		BinaryIndex index = create(mElements);
		Assert.assertEquals(mElements.length, index.size());
	}

	@Test
	public void count() throws Exception {
		BinaryIndex index = create(mElements);
		Assert.assertEquals(1, index.count(one));
		// The probe two matches the stored element (1, 2, 2), and the expected count is that
		// element's third argument, 2.
		Assert.assertEquals(2, index.count(two));
		Assert.assertEquals(0, index.count(three));
		Assert.assertEquals(0, index.count(four));
	}

	@Test
	public void contains() throws Exception {
		BinaryIndex index = create(mElements);
		Assert.assertTrue(index.contains(one));
		Assert.assertTrue(index.contains(two));
		Assert.assertFalse(index.contains(three));
		Assert.assertFalse(index.contains(four));
	}

	@Test
	public void iterator() throws Exception {
		BinaryIndex index = create(mElements);
		// Iteration must yield exactly the stored elements, in the array's order.
		compare(index.iterator(), mElements);
	}


	/**
	 * Fails if the iterator runs short, differs at any position, or still has elements left over.
	 */
	private <T> void compare(Iterator<T> theIterator, T[] theElements) {
		for(T el : theElements) {
			Assert.assertTrue(theIterator.hasNext());
			Assert.assertEquals(el, theIterator.next());
		}
		Assert.assertFalse(theIterator.hasNext());
	}
}
