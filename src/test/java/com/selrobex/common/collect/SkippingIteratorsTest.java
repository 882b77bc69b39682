/*
 * Exercises iterators over sorted input that can jump forward with skipTo, and the set operations
 * built on them: union, minus, range, sorted membership and closing. Each case builds its input
 * from an ascending Integer array with natural order. It advances the iterator step by step and
 * compares each value returned against what a merge over sorted input gives. The tests also cover
 * the long-valued variants, which return an END sentinel where the object iterators return null.
 * The closing tests count close calls through AtomicInteger callbacks to show how often each
 * source is closed.
 */
package com.selrobex.common.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.primitives.CloseableLongIterator;
import org.junit.Test;

public class SkippingIteratorsTest {

	private static final Comparator<Integer> ORDER = Comparator.naturalOrder();

	/**
	 * Every source shares ORDER, so the inputs must already be ascending under natural order for
	 * skipTo and the set operations to give sorted results.
	 */
	private static SkippingIterator<Integer> of(Integer... theValues) {
		return SkippingIterators.forArray(theValues, ORDER);
	}

	/**
	 * Drains whatever the iterator has not yet returned, which lets a test check the state left by
	 * earlier next or skipTo calls.
	 */
	private static List<Integer> rest(SkippingIterator<Integer> theIter) {
		List<Integer> aList = new ArrayList<>();
		theIter.forEachRemaining(aList::add);
		return aList;
	}

	/** An iterator that counts how often it is closed */
	private static SkippingIterator<Integer> counting(AtomicInteger theCloses, Integer... theValues) {
		// The array iterator is wrapped in a hand-written iterator so that its close can be
		// counted; filter with an always-true predicate puts one more layer above it, and the
		// closing test expects a close to pass down through that layer.
		SkippingIterator<Integer> aIter = of(theValues);
		return SkippingIterators.filter(new AbstractSkippingIterator<Integer>(ORDER) {
			@Override
			protected Integer computeNext() {
				// Once the source is exhausted, endOfData marks the end instead of returning a
				// value.
				return aIter.hasNext() ? aIter.next() : endOfData();
			}

			@Override
			public void close() {
				// The parent close runs first, and the count is raised only after it returns.
				super.close();
				theCloses.incrementAndGet();
			}
		}, x -> true);
	}

	@Test
	public void skipToReturnsFirstElementNotBeforeTarget() {
		SkippingIterator<Integer> aIter = of(1, 3, 5, 7);

		// 4 is not in 1,3,5,7, so skipTo returns 5, the first element at or after the target, and
		// consumes it; next then gives 7.
		assertEquals(Integer.valueOf(5), aIter.skipTo(4));
		assertEquals(Integer.valueOf(7), aIter.next());
		// No element is at or after 8, so skipTo returns null and leaves the iterator exhausted.
		assertNull(aIter.skipTo(8));
		assertFalse(aIter.hasNext());
	}

	@Test
	public void skipToNeverMovesBackwards() {
		SkippingIterator<Integer> aIter = of(1, 3, 5, 7);
		aIter.skipTo(5);

		// After skipTo(5) has consumed 5, a target behind the current position does not rewind;
		// the call returns the next element, 7.
		assertEquals(Integer.valueOf(7), aIter.skipTo(2));
	}

	@Test
	public void skipToKeepsAPeekedElementNotBeforeTarget() {
		PeekingSkippingIterator<Integer> aIter = SkippingIterators.peekingIterator(of(1, 3, 5));
		assertEquals(Integer.valueOf(1), aIter.peek());

		// The peeked 1 is already at or after the target 0, so skipTo returns that element and
		// consumes it, and the next peek shows 3.
		assertEquals(Integer.valueOf(1), aIter.skipTo(0));
		assertEquals(Integer.valueOf(3), aIter.peek());
	}

	@Test
	public void resetStartsAgain() {
		SkippingIterator<Integer> aIter = of(1, 2, 3);
		aIter.skipTo(3);
		// skipTo(3) consumed every element; reset rewinds so that all three values are returned
		// again.
		aIter.reset();

		assertEquals(List.of(1, 2, 3), rest(aIter));
	}

	@Test
	public void unionMergesAndSkipsBothSides() {
		SkippingIterator<Integer> aUnion = SkippingIterators.union(of(1, 4, 6, 9), of(2, 4, 8));

		assertEquals(Integer.valueOf(1), aUnion.next());
		// The merged sequence is 1,2,4,6,8,9 with the 4 present on both sides. After 1 is read,
		// skipTo(5) passes 2 and 4 on both inputs and returns 6, which leaves 8 and 9.
		assertEquals(Integer.valueOf(6), aUnion.skipTo(5));
		assertEquals(List.of(8, 9), rest(aUnion));
	}

	@Test
	public void unionOfManyReturnsEachElementOnce() {
		// 1 and 5 each appear in two inputs but are returned once, so the n-way union removes
		// duplicates across all its sources.
		SkippingIterator<Integer> aUnion = SkippingIterators.union(ORDER, of(1, 5), of(1, 2, 5), of(3));

		assertEquals(List.of(1, 2, 3, 5), rest(aUnion));
	}

	@Test
	public void minusDropsRemovedElements() {
		// 3 and 7 are dropped from the source; 9 occurs only on the removed side and adds nothing
		// to the result.
		assertEquals(List.of(1, 5), rest(SkippingIterators.minus(of(1, 3, 5, 7), of(3, 7, 9))));
	}

	@Test
	public void rangeKeepsBeginAndDropsEnd() {
		// With begin 2 and end 7, the 1 falls before the range, 3 and 5 fall inside, and the 7
		// equal to the end is excluded.
		assertEquals(List.of(3, 5), rest(SkippingIterators.iterateRange(of(1, 3, 5, 7), 2, 7)));
	}

	@Test
	public void sortedContainsMovesForward() {
		// The queries are made in ascending order, because the predicate advances over the sorted
		// source rather than searching it from the start.
		ResettablePredicate<Integer> aContains = SkippingIterators.sortedContains(of(2, 4, 6));

		assertFalse(aContains.test(1));
		assertTrue(aContains.test(4));
		// 5 lies between the matches 4 and 6, so the test returns false and leaves 6 still
		// available for the next query.
		assertFalse(aContains.test(5));
		assertTrue(aContains.test(6));
	}

	@Test
	public void closingTheResultClosesItsSources() {
		AtomicInteger aCloses = new AtomicInteger();

		// Closing only the union has to close both counting sources, once each.
		SkippingIterators.union(counting(aCloses, 1), counting(aCloses, 2)).close();

		assertEquals(2, aCloses.get());
	}

	@Test
	public void concatClosesEachIteratorWhenReadToItsEnd() {
		AtomicInteger aCloses = new AtomicInteger();
		// toCloseable attaches a close action; here each action raises the shared counter.
		CloseableIterator<Integer> aFirst = CloseableIterator.toCloseable(List.of(1).iterator(), aCloses::incrementAndGet);
		CloseableIterator<Integer> aSecond = CloseableIterator.toCloseable(List.of(2).iterator(), aCloses::incrementAndGet);

		CloseableIterator<Integer> aConcat = CloseableIterator.concat(aFirst, aSecond);
		assertEquals(Integer.valueOf(1), aConcat.next());
		assertEquals(Integer.valueOf(2), aConcat.next());
		assertFalse(aConcat.hasNext());
		// Both sources are already closed when hasNext turns false, before close is ever called on
		// the concatenation.
		assertEquals(2, aCloses.get());

		aConcat.close();
		// The explicit close after exhaustion does not run the sources' close actions again.
		assertEquals("closing twice does nothing", 2, aCloses.get());
	}

	@Test
	public void consumingHelpersCloseTheIterator() {
		AtomicInteger aCloses = new AtomicInteger();

		// toList and size each read their iterator to the end and close it, which gives one close
		// per call and two in all.
		assertEquals(List.of(1, 2), CloseableIterator.toList(CloseableIterator.toCloseable(List.of(1, 2).iterator(), aCloses::incrementAndGet)));
		assertEquals(1, CloseableIterator.size(CloseableIterator.toCloseable(List.of(7).iterator(), aCloses::incrementAndGet)));

		assertEquals(2, aCloses.get());
	}

	@Test
	public void longIteratorSkipsInSortedArrayAndSignalsEnd() {
		// The duplicate 4 is kept: skipTo(3) returns the first 4 and next returns the second.
		SkippingLongIterator aIter = LongIterators.forArray(2, 4, 4, 8);

		assertEquals(4, aIter.skipTo(3));
		assertEquals(4, aIter.next());
		assertEquals(8, aIter.skipTo(5));
		// A primitive long cannot be null, so running past the last value returns the
		// SkippingLongIterator.END sentinel.
		assertEquals(SkippingLongIterator.END, aIter.skipTo(9));
	}

	@Test
	public void longRangeIncludesBothEnds() {
		// The range 3 to 5 includes both bounds, giving three values.
		CloseableLongIterator aIter = LongIterators.forRange(3, 5);
		List<Long> aValues = new ArrayList<>();
		while (aIter.hasNext()) {
			aValues.add(aIter.next());
		}

		assertEquals(List.of(3L, 4L, 5L), aValues);
	}
}
