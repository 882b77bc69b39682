/*
 * Abstract JUnit tests that any TernaryIndex implementation must pass, covering size, membership,
 * full iteration, iteration from a start quad, iteration over a half-open range and partitioned
 * iteration. Each test builds a fresh index through the abstract create method from the fixed
 * quads, so subclasses only supply construction. Expected results assume the index iterates its
 * quads in sorted order.
 */
package com.selrobex.drasator.index;

import com.google.common.collect.Iterators;

import java.util.Comparator;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

public abstract class TernaryIndexTests {

	protected static final Comparator<Quad> mComp = IndexComparators.Quads.get(IndexOrder.SPO);

	/**
	 * The tests expect these quads to sort as one, two, five, three, four; only one, two and three
	 * are stored, so five falls between stored quads and four lies past the last one.
	 */
	private static final Quad one = Quads.create(1L, 1L, 1L);
	private static final Quad two = Quads.create(1L, 1L, 2L);
	private static final Quad three = Quads.create(2L, 1L, 1L);
	private static final Quad four = Quads.create(2L, 1L, 2L);
	private static final Quad five = Quads.create(1L, 1L, 3L);

	/**
	 * Already in the expected iteration order, so iteration results can be compared directly
	 * against this array.
	 */
	private static final Quad[] mElements = new Quad[] {
		one, two, three
	};

	/**
	 * Subclasses build the index under test from the given quads; it is called with no quads for
	 * the empty case.
	 */
	protected abstract TernaryIndex create(Quad... theQuads) throws Exception;

	@Test
	public void emptyIndex() throws Exception {
		TernaryIndex index = create();

		Assert.assertEquals(0, index.size());
		Assert.assertFalse(index.contains(one));
		Assert.assertFalse(index.contains(four));

		// The unbounded, from-start and ranged iterators must all be empty, not just size and
		// contains.
		Assert.assertFalse(index.iterator().hasNext());
		Assert.assertFalse(index.iterator(one).hasNext());
		Assert.assertFalse(index.iterator(one, four).hasNext());
	}

	/**
	 * <p>Test the size of the index.</p>
	 * 
	 * @throws Exception
	 */
	@Test
	public void size() throws Exception {
		TernaryIndex index = create(mElements);

		Assert.assertEquals(mElements.length, index.size());
	}
	
	/**
	 * <p>Test we can check for the existence of an element.</p>
	 * 
	 * @throws Exception
	 */
	@Test
	public void contains() throws Exception {
		TernaryIndex index = create(mElements);

		Assert.assertTrue(index.contains(one));
		Assert.assertTrue(index.contains(two));
		Assert.assertTrue(index.contains(three));
		Assert.assertFalse(index.contains(four));
	}

	/**
	 * <p>Test obtaining an iterator of the elements.</p>
	 * 
	 * @throws Exception
	 */
	@Test
	public void iterator() throws Exception {
		TernaryIndex index = create(mElements);

		IterableTestUtils.assertEqualsOrdered(index.iterator(), mElements);
	}

	/**
	 * <p>Test obtaining an iterator of the elements from the specified element.</p>
	 * 
	 * @throws Exception
	 */
	@Test
	public void iteratorFrom() throws Exception {
		TernaryIndex index = create(mElements);

		IterableTestUtils.assertEqualsOrdered(index.iterator(one), new Quad[] {one, two, three});
		IterableTestUtils.assertEqualsOrdered(index.iterator(two), new Quad[] {two, three});
		IterableTestUtils.assertEqualsOrdered(index.iterator(three), new Quad[] {three});
		// four sorts after every stored quad, so nothing is left to iterate.
		IterableTestUtils.assertEqualsOrdered(index.iterator(four), new Quad[] {});
		// five is not stored, so iteration is expected to begin at the next larger stored quad,
		// three.
		IterableTestUtils.assertEqualsOrdered(index.iterator(five), new Quad[] {three});
	}
	
	/**
	 * <p>Test obtaining an iterator of the elements within a specified range.</p>
	 * 
	 * @throws Exception
	 */
	@Test
	public void iteratorFromTo() throws Exception {
		TernaryIndex index = create(mElements);

		// The upper bound is exclusive: two itself is left out.
		IterableTestUtils.assertEqualsOrdered(index.iterator(one, two), new Quad[] {one});
		IterableTestUtils.assertEqualsOrdered(index.iterator(one, three), new Quad[] {one, two});
		IterableTestUtils.assertEqualsOrdered(index.iterator(one, four), new Quad[] {one, two, three});
		IterableTestUtils.assertEqualsOrdered(index.iterator(one, five), new Quad[] {one, two});

		// A start that sorts after the end must give an empty result.
		IterableTestUtils.assertEqualsOrdered(index.iterator(five, one), new Quad[]{});
	}

	@Test
	public void partitionedIterators() throws Exception {
		TernaryIndex index = create(IteratorBuilderTests.QUADS);

		// nextInt(6) yields 0 to 5, so between 5 and 10 partitions are requested.
		int count = new Random().nextInt(6) + 5;
		
		// Joining the partitions in order must reproduce the full iteration exactly, with no gaps,
		// overlaps or reordering.
		IterableTestUtils.assertEqualsOrdered(Iterators.concat(index.iterators(count).iterator()), index.iterator());
	}
}
