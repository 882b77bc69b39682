/*
 * Builds one-variable solutions whose slot 0 holds ids that a MemoryMappingDictionary gave to
 * numeric literals, sorts them with OrderByComparator, and maps the ids back to numbers. The
 * comparator resolves ids through the same dictionary, so the order follows the literal values and
 * not the ids. A second test checks that comparing a date with a dateTime gives opposite signs
 * when the two are swapped.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.index.memory.MemoryMappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.ArraySolutionFactory;
import com.selrobex.drasator.plan.filter.Expressions;
import com.drasator.stark.Datatype;
import com.drasator.stark.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Sorting solutions of one variable (?0) by it: numbers by value, an unbound value first when ascending and last
 * when descending.
 */
public class OrderByComparatorTest {

	/**
	 * One dictionary for the whole test instance, so that ids added by the helper resolve in the
	 * comparator.
	 */
	private final MemoryMappingDictionary mDict = new MemoryMappingDictionary();

	/**
	 * Sorts solutions binding ?0 to each number (null: unbound) and returns the numbers in sorted order.
	 */
	private List<Integer> sort(final OrderBy theOrderBy, final Integer... theNumbers) {
		final List<Solution> aSolutions = new ArrayList<>();
		final Map<Long, Integer> aNumbers = new HashMap<>();
		for (Integer aNumber : theNumbers) {
			// A null number becomes id 0, the unbound value; any other number gets the id that add
			// returns for its literal.
			final long aId = aNumber == null ? 0 : mDict.add(Values.literal(aNumber));
			// Id 0 maps back to null, which lets the sorted list report unbound entries as null.
			aNumbers.put(aId, aNumber);
			aSolutions.add(new ArraySolutionFactory().newSolution(new long[] { aId }));
		}
		// The ordering has a single key, the OrderBy under test.
		aSolutions.sort(new OrderByComparator(Collections.singletonList(theOrderBy), mDict));

		final List<Integer> aSorted = new ArrayList<>();
		for (Solution aSolution : aSolutions) {
			aSorted.add(aNumbers.get(aSolution.get(0)));
		}
		return aSorted;
	}

	@Test
	public void ordersByValueWithUnboundLowest() {
		// Input 5, null, 2, 9 sorts ascending to null, 2, 5, 9, and descending to the exact
		// reverse.
		assertEquals(Arrays.asList(null, 2, 5, 9), sort(OrderBy.asc(Expressions.variable(0)), 5, null, 2, 9));
		assertEquals(Arrays.asList(9, 5, 2, null), sort(OrderBy.desc(Expressions.variable(0)), 5, null, 2, 9));
	}

	@Test
	public void incomparableValuesOrderTheSameWhicheverComesFirst() {
		// an xsd:date and an xsd:dateTime have no typed order
		final Solution aDate = new ArraySolutionFactory().newSolution(new long[] { mDict.add(Values.literal("2020-01-01", Datatype.DATE)) });
		final Solution aDateTime = new ArraySolutionFactory().newSolution(new long[] { mDict.add(Values.literal("2020-01-02T00:00:00Z", Datatype.DATETIME)) });
		final OrderByComparator aComparator = new OrderByComparator(Collections.singletonList(OrderBy.asc(Expressions.variable(0))), mDict);

		// compare(a, b) and compare(b, a) must have opposite signs, so the order stays consistent
		// whichever of the two values comes first.
		assertEquals(-Integer.signum(aComparator.compare(aDate, aDateTime)), Integer.signum(aComparator.compare(aDateTime, aDate)));
	}
}
