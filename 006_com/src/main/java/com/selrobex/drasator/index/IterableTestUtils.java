/*
 * JUnit assertion helpers that compare an actual iterator or iterable against expected elements,
 * either in sequence, after sorting the expected side, or as a multiset ignoring order. Overloads
 * convert arrays and iterables and funnel into three core checks: the message-taking ordered
 * comparison, the LongIterator comparison, and the message-taking unordered comparison.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.primitives.LongIterator;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Iterators;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.Assert;

public class IterableTestUtils {
	public static <T> void assertEqualsOrdered(Iterator<T> theActual, Iterator<T> theExpected) {
		assertEqualsOrdered(null, theActual, theExpected);
	}

	public static <T> void assertEqualsOrdered(String msg, Iterator<T> theActual, Iterator<T> theExpected) {
		// The loop walks the expected side and fails as soon as actual runs out. Afterwards, any
		// leftover actual elements fail the test and are listed.
		while (theExpected.hasNext()) {
			T theElement = theExpected.next();
			Assert.assertTrue(Strings.nullToEmpty(msg) + "Missing element " + theElement, theActual.hasNext());
			Assert.assertEquals(msg, theElement, theActual.next());
		}

		if (theActual.hasNext()) {
			Assert.fail(Strings.nullToEmpty(msg) + "Unexpected element(s) " + Iterators.toString(theActual));
		}
	}

	public static <T> void assertEqualsOrdered(Iterator<T> theActual, T... theExpected) {
		assertEqualsOrdered(theActual, Arrays.asList(theExpected));
	}

	public static <T> void assertEqualsOrdered(Iterator<T> theActual, Iterable<T> theExpected) {
		assertEqualsOrdered(null, theActual, theExpected.iterator());
	}

	public static <T> void assertEqualsOrdered(String msg, Iterable<T> theActual, T... theExpected) {
		assertEqualsOrdered(msg, theActual.iterator(), Iterators.forArray(theExpected));
	}

	public static void assertEqualsOrdered(LongIterator theIterator, long... theExpected) {
		// Primitives are compared directly, and a short, long or mismatched sequence fails with no
		// message.
		for (long el : theExpected) {
			Assert.assertTrue(theIterator.hasNext());
			Assert.assertEquals(el, theIterator.next());
		}

		Assert.assertFalse(theIterator.hasNext());
	}

	public static <T> void assertEqualsSorted(Iterable<T> theActual, Comparator<T> comp, List<T> theExpected) {
		// theExpected is sorted in place, so it must be a mutable list and the caller sees it
		// reordered. theActual must already come out in comparator order.
		Collections.sort(theExpected, comp);

		assertEqualsOrdered(theActual.iterator(), theExpected);
	}

	public static <T> void assertEqualsSorted(Iterable<T> iter, Comparator<T> comp, T... theExpected) {
		assertEqualsSorted(iter, comp, Arrays.asList(theExpected));
	}

	public static <T> void assertEqualsUnordered(Iterable<T> theActual, T... theExpected) {
		// The varargs overloads put the expected elements first when delegating, the reverse of
		// their own argument order.
		assertEqualsUnordered(Arrays.asList(theExpected), theActual);
	}

	public static <T> void assertEqualsUnordered(String msg, Iterable<T> theActual, T... theExpected) {
		assertEqualsUnordered(msg, Arrays.asList(theExpected), theActual);
	}

	public static void assertEqualsUnordered(Iterable<?> theExpected, Iterable<?> theActual) {
		assertEqualsUnordered("", theExpected, theActual);
	}

	public static void assertEqualsUnordered(String msg, Iterable<?> theExpected, Iterable<?> theActual) {
		// Expected goes into a multiset so duplicates are counted, but extras go into a set.
		// Expected [a, a, b] against actual [a, c, c] reports Missing (2) a and b, and Unexpected
		// (1) c.
		Multiset<Object> missing = HashMultiset.create(theExpected);
		Set<Object> unexpected = Sets.newHashSet();
		for (Object obj : theActual) {
			if (!missing.remove(obj)) {
				unexpected.add(obj);
			}
		}

		StringBuilder failureMsg = new StringBuilder(msg).append(" ");
		if (!unexpected.isEmpty()) {
			failureMsg.append("\nUnexpected (").append(unexpected.size()).append("):\n");
			Joiner.on("\n").appendTo(failureMsg, unexpected);
		}

		if (!missing.isEmpty()) {
			failureMsg.append("\nMissing (").append(missing.size()).append("):\n");
			Joiner.on("\n").appendTo(failureMsg, missing);
		}
		if (!missing.isEmpty() || !unexpected.isEmpty()) {
			System.err.println("Contents differ: " + failureMsg);
			Assert.fail(failureMsg.toString());
		}
	}

	public static <T> void assertEmpty(Iterator<T> theActual) {
		// Comparing against an empty iterator means any element in theActual fails with an
		// "Unexpected element(s)" message.
		assertEqualsOrdered(theActual, Iterators.emptyIterator());
	}

	public static <T> void assertEmpty(Iterable<T> theActual) {
		assertEmpty(theActual.iterator());
	}
}
