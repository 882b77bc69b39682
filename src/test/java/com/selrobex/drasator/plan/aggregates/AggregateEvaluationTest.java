/*
 * Feeds hand-built one-column solutions to each aggregate through the aggregate helper and checks
 * the single result. Each value is added to a shared in-memory dictionary, and each solution
 * carries that id and a multiplicity. The aggregate is initialized, evaluated once per solution
 * and then read with get(). Numeric results are parsed from the literal's label and compared with
 * BigDecimal.compareTo, so a scale difference such as 9 against 9.0 does not fail an assertion.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.index.memory.MemoryMappingDictionary;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.ArraySolutionFactory;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionLookupTable;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.math.BigDecimal;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Aggregates over small in-test solution sets of one variable (?0): a solution counts as many times as its
 * multiplicity, unbound values are skipped, and a type error in SUM/AVG makes the whole aggregate an error.
 */
public class AggregateEvaluationTest {

	/**
	 * Shared by every solution of a test, so equal values get one id.
	 */
	private final MemoryMappingDictionary mDict = new MemoryMappingDictionary();

	/**
	 * Feeds solutions binding ?0 to each value (null: unbound), each with the given multiplicity, and returns the result.
	 */
	private ValueOrError aggregate(final Aggregate theAggregate, final long theMultiplicity, final Value... theValues) {
		// Resets the aggregate before its first solution.
		theAggregate.initialize();
		for (Value aValue : theValues) {
			// Id 0 stands for an unbound ?0; every other value gets its dictionary id.
			final long aId = aValue == null ? 0 : mDict.add(aValue);
			final Solution aSolution = new ArraySolutionFactory().newSolution(new long[] { aId });
			// The same multiplicity on every solution fed.
			aSolution.setMultiplicity(theMultiplicity);
			// ValueSolution resolves ids through the dictionary so the aggregate's expression sees
			// values.
			theAggregate.evaluate(new ValueSolution(aSolution, mDict));
		}
		return theAggregate.get();
	}

	private static BigDecimal number(final ValueOrError theResult) {
		return new BigDecimal(((Literal) theResult.value()).label());
	}

	@Test
	public void sumCountsEachSolutionByItsMultiplicity() {
		final ValueOrError aSum = aggregate(Aggregates.sum(Expressions.variable(0), false), 3, Values.literal(1), Values.literal(2));
		// Each of 1 and 2 counts 3 times: (1 + 2) × 3 = 9.
		assertEquals(0, BigDecimal.valueOf(9).compareTo(number(aSum)));
	}

	@Test
	public void avgDividesBySolutionCount() {
		final ValueOrError aAvg = aggregate(Aggregates.avg(Expressions.variable(0), false), 1,
		                                    Values.literal(1), Values.literal(2), Values.literal(6));
		// (1 + 2 + 6) / 3 = 3.
		assertEquals(0, BigDecimal.valueOf(3).compareTo(number(aAvg)));
	}

	@Test
	public void countSkipsUnboundValues() {
		final ValueOrError aCount = aggregate(Aggregates.count(Expressions.variable(0), false), 1,
		                                      Values.literal("a"), null, Values.literal("b"));
		// Three solutions, one with ?0 unbound, so the count is 2.
		assertEquals(0, BigDecimal.valueOf(2).compareTo(number(aCount)));
	}

	@Test
	public void countDistinctStarCountsARepeatedSolutionOnce() {
		// Unsorted input, so repeats are found through the lookup table the distinct filter
		// factory supplies.
		final Aggregate aCount = Aggregates.withDistinct(Aggregates.count(Expressions.asterisk(), true), SortType.UNSORTED,
		                                                 null, LinkedSolutionLookupTable.distinctFilterFactory(true));
		// With multiplicity 3, "a" twice and "b", distinct leaves two solutions and the
		// multiplicity does not multiply them: 2, not 9.
		final ValueOrError aResult = aggregate(aCount, 3, Values.literal("a"), Values.literal("a"), Values.literal("b"));
		assertEquals(0, BigDecimal.valueOf(2).compareTo(number(aResult)));
	}

	@Test
	public void countDistinctStarOverSortedInputCountsARepeatedSolutionOnce() {
		// Input declared sorted on ?0; the values below arrive in that order, with the two "a"
		// solutions adjacent.
		final Aggregate aCount = Aggregates.withDistinct(Aggregates.count(Expressions.asterisk(), true), SortType.by(0),
		                                                 null, LinkedSolutionLookupTable.distinctFilterFactory(true));
		final ValueOrError aResult = aggregate(aCount, 1, Values.literal("a"), Values.literal("a"), Values.literal("b"));
		assertEquals(0, BigDecimal.valueOf(2).compareTo(number(aResult)));
	}

	@Test
	public void sumOfANonNumberIsATypeError() {
		final ValueOrError aSum = aggregate(Aggregates.sum(Expressions.variable(0), false), 1,
		                                    Values.literal(1), Values.literal("x"), Values.literal(2));
		// The string between two numbers turns the whole sum into an error, not a partial sum of
		// 3.
		assertTrue(aSum.isError());
	}

	@Test
	public void minAndMaxOrderNumbersByValue() {
		// Compared as strings "10" would sort before "2", so 2 as the minimum shows numeric order.
		assertEquals(0, BigDecimal.valueOf(2).compareTo(number(aggregate(Aggregates.min(Expressions.variable(0), false), 1,
		                                                                        Values.literal(10), Values.literal(2), Values.literal(7)))));
		// Likewise "7" would be the largest string; 10 is the numeric maximum.
		assertEquals(0, BigDecimal.valueOf(10).compareTo(number(aggregate(Aggregates.max(Expressions.variable(0), false), 1,
		                                                                         Values.literal(10), Values.literal(2), Values.literal(7)))));
	}
}
