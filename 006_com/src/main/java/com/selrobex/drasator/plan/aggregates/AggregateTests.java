/*
 * Drives each aggregate directly rather than through a query. A ListValueProvider hands out one
 * scripted value per get call, and each test calls apply once per scripted value, always with the
 * same ValueSolution, whose main role is to carry a multiplicity. The expected results are then
 * checked against getValue. The cases cover plain and distinct modes, multiplicity weighting, and
 * the null result that follows an evaluation error such as summing a blank node.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.index.memory.MemoryMappingDictionary;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.AbstractValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

import static com.selrobex.common.rdf.model.Values.bnode;
import static com.selrobex.common.rdf.model.Values.literal;
import static com.selrobex.common.rdf.model.Values.uri;
import static com.selrobex.drasator.plan.filter.ValueProviders.constant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * <p>Test cases exercising support for aggregate function evaluation</p>
 */
public class AggregateTests {

	@Test
	public void testCount() {
		// Five values, five applies and multiplicity 1 give a count of 5, whatever the kinds of
		// value.
		Count aCount = new Count(false, new ListValueProvider(literal("a"), literal("b"), literal("c"), bnode(), uri("urn:foo")));
		ValueSolution aValueSolution = createValueSolution();
		for (int i = 0; i < 5; i++) {
			aCount.apply(aValueSolution);
		}

		assertEquals(5, ((Literal)aCount.getValue()).intValue());

		// The three equal literals count once, plus the blank node and the URI, giving 3 distinct
		// values.
		aCount = new Count(true, new ListValueProvider(literal("a"), literal("a"), literal("a"), bnode(), uri("urn:foo")));
		for (int i = 0; i < 5; i++) {
			aCount.apply(aValueSolution);
		}

		assertEquals(3, ((Literal)aCount.getValue()).intValue());
	}

	@Test
	public void testCountWithMultiplicityOnSolution() {
		Count aCount = new Count(false, new ListValueProvider(literal("a"), literal("b"), literal("c"), bnode(), uri("urn:foo")));
		// Multiplicity 2 doubles the plain count to 10, while the distinct count below stays 3
		// because a weighted solution adds no new value.
		ValueSolution aValueSolution = createValueSolution(2);
		for (int i = 0; i < 5; i++) {
			aCount.apply(aValueSolution);
		}

		assertEquals(10, ((Literal)aCount.getValue()).intValue());

		aCount = new Count(true, new ListValueProvider(literal("a"), literal("a"), literal("a"), bnode(), uri("urn:foo")));
		for (int i = 0; i < 5; i++) {
			aCount.apply(aValueSolution);
		}

		assertEquals(3, ((Literal)aCount.getValue()).intValue());
	}

	@Test
	public void testSum() {
		// Mixed numeric datatypes: 1 + 2 + 3 + 4.4 + 5.5 = 15.9, and the test expects the result
		// as an xsd:double.
		Sum aSum = new Sum(false, new ListValueProvider(literal((short) 1), literal(2),
		                                                       literal(3L), literal(4.4), literal(5.5f)));

		ValueSolution aValueSolution = createValueSolution();
		for (int i = 0; i < 5; i++) {
			aSum.apply(aValueSolution);
		}

		Value aResult = aSum.getValue();
		assertTrue(aResult instanceof Literal);

		Literal aLiteral = (Literal) aResult;
		assertEquals(XMLSchema.DOUBLE, aLiteral.getDatatype());
		assertEquals(15.9, aLiteral.doubleValue(), 0.01);
	}

	@Test
	public void testSumWithMult() {
		Sum aSum = new Sum(false, new ListValueProvider(literal((short) 1), literal(2), literal(3L), literal(4.4), literal(5.5f)));

		// Each value is weighted by multiplicity 2, so 15.9 doubles to 31.8.
		ValueSolution aValueSolution = createValueSolution(2);
		for (int i = 0; i < 5; i++) {
			aSum.apply(aValueSolution);
		}

		Value aResult = aSum.getValue();
		assertTrue(aResult instanceof Literal);

		Literal aLiteral = (Literal) aResult;
		assertEquals(XMLSchema.DOUBLE, aLiteral.getDatatype());
		assertEquals(31.8, aLiteral.doubleValue(), 0.01);
	}

	@Test
	public void testSumDistinct1() {
		// The repeated literal(2) is dropped: 2 + 3 + 4.4 + 5.5 = 14.9.
		Sum aSum = new Sum(true, new ListValueProvider(literal(2), literal(2),
		                                       literal(3L), literal(4.4), literal(5.5f)));
		ValueSolution aValueSolution = createValueSolution();
		for (int i = 0; i < 5; i++) {
			aSum.apply(aValueSolution);
		}
		Literal aLiteral = (Literal) aSum.getValue();
		assertEquals(14.9, aLiteral.doubleValue(), 0.01);
	}

	@Test
	public void testSumDistinct2() {
		// The expected 17.9 = 2 + 3 + 3 + 4.4 + 5.5 shows that literal(3) and literal(3L) are
		// treated as two distinct values.
		Sum aSum = new Sum(true, new ListValueProvider(literal(2), literal(3),
		                                               literal(3L), literal(4.4), literal(5.5f)));
		ValueSolution aValueSolution = createValueSolution();
		for (int i = 0; i < 5; i++) {
			aSum.apply(aValueSolution);
		}
		Literal aLiteral = (Literal) aSum.getValue();
		assertEquals(17.9, aLiteral.doubleValue(), 0.01);
	}

	@Test
	public void testSumError() {
		// A blank node cannot be summed, so after that error the expected result is null rather
		// than the partial sum 2.
		Sum aSum = new Sum(true, new ListValueProvider(literal(2), bnode()));
		ValueSolution aValueSolution = createValueSolution();
		for (int i = 0; i < 2; i++) {
			aSum.apply(aValueSolution);
		}
		assertTrue("Result should be null due to evaluation error", aSum.getValue() == null);
	}

	@Test
	public void testSample() {
		// Any list member is an acceptable sample, so the assertion only checks membership, or
		// null.
		List<Value> aList = Lists.<Value>newArrayList(literal("a"), literal("b"), literal("c"), bnode(), uri("urn:foo"));
		Sample aSample = new Sample(false, new ListValueProvider(aList));
		Value aResult = applyAggregateValues(aSample, aList);

		assertTrue(aResult == null || aList.contains(aResult));
	}

	@Test
	public void testMin() {
		// The smallest value is 2, and the numeric tie between literal(3) and literal(3L) does not
		// affect it.
		List<Value> aValues = Lists.<Value>newArrayList(literal(2), literal(3), literal(3L), literal(4.4), literal(5.5f));
		Value aResult = applyAggregateValues(new Min(false, new ListValueProvider(aValues)), aValues);
		assertTrue(aResult instanceof Literal);
		assertEquals(literal(2), aResult);
	}

	@Test
	public void testMinError() {
		// The test expects the blank node among the numbers to make the whole minimum null rather
		// than 2.
		List<Value> aValues = Lists.<Value>newArrayList(literal(2), literal(3), bnode(), literal(4.4), literal(5.5f));
		Value aResult = applyAggregateValues(new Min(false, new ListValueProvider(aValues)), aValues);
		assertTrue("Result should be null due to evaluation error", aResult == null);
	}

	@Test
	public void testMax() {
		// The float 5.5 is the largest, and the result is expected to be that same float literal.
		List<Value> aValues = Lists.<Value>newArrayList(literal(2), literal(3), literal(3L), literal(4.4), literal(5.5f));
		Value aResult = applyAggregateValues(new Max(false, new ListValueProvider(aValues)), aValues);
		assertTrue(aResult instanceof Literal);
		assertEquals(literal(5.5f), aResult);
	}

	@Test
	public void testMaxError() {
		List<Value> aValues = Lists.<Value>newArrayList(literal(2), literal(3), bnode(), literal(4.4), literal(5.5f));
		Value aResult = applyAggregateValues(new Max(false, new ListValueProvider(aValues)), aValues);
		assertTrue("Result should be null due to evaluation error", aResult == null);
	}

	@Test
	public void testAvg() {
		// 17.9 / 5 = 3.58, which double arithmetic yields as 3.5799999999999996.
		List<Value> aValues = Lists.<Value>newArrayList(literal(2), literal(3), literal(3L), literal(4.4), literal(5.5f));
		Value aResult = applyAggregateValues(new Avg(false, new ListValueProvider(aValues)), aValues);
		assertTrue(aResult instanceof Literal);
		assertEquals(literal(3.5799999999999996), aResult);
	}

	@Test
	public void testAvgWithMult() {
		List<Value> aValues = Lists.<Value>newArrayList(literal(2), literal(3), literal(3L), literal(4.4), literal(5.5f));
		// With multiplicity 2 both the weighted sum and the count double, 35.8 / 10, so the
		// average is unchanged.
		Value aResult = applyAggregateValues(new Avg(false, new ListValueProvider(aValues)), aValues, 2);
		assertTrue(aResult instanceof Literal);
		assertEquals(literal(3.5799999999999996), aResult);
	}

	@Test
	public void testAvgError() {
		List<Value> aValues = Lists.<Value>newArrayList(literal(2), literal(3), bnode(), literal(4.4), literal(5.5f));
		Value aResult = applyAggregateValues(new Avg(false, new ListValueProvider(aValues)), aValues);
		assertTrue("Result should be null due to evaluation error", aResult == null);
	}

	@Test
	public void testGroupConcat() {
		// The blank node labelled 3 contributes its label to the concatenation.
		List<Value> aValues = Lists.<Value>newArrayList(literal("one"), literal(2), literal(2), bnode("3"), literal("four"));
		// A null separator is expected to put a single space between values.
		Value aResult = applyAggregateValues(new GroupConcat(constant((Value) null),
														false, new ListValueProvider(aValues)),
										 aValues);
		assertEquals(literal("one 2 2 3 four"), aResult);

		aResult = applyAggregateValues(new GroupConcat(constant(":"),
													   false, new ListValueProvider(aValues)),
																					   aValues);
		assertEquals(literal("one:2:2:3:four"), aResult);

		// Distinct drops the second literal(2), leaving four parts.
		aResult = applyAggregateValues(new GroupConcat(constant((Value) null),
													   true, new ListValueProvider(aValues)),
																					   aValues);
		assertEquals(literal("one 2 3 four"), aResult);
	}

	private Value applyAggregateValues(AggregateFunction theFunction, List<Value> theValues) {
		return applyAggregateValues(theFunction, theValues, 1);
	}

	/**
	 * The list is used only for its size; the values themselves come from the provider's own
	 * iterator over the same list, so the number of apply calls matches the number of values to
	 * consume.
	 */
	private Value applyAggregateValues(AggregateFunction theFunction, List<Value> theValues, long theValueMult) {
		ValueSolution aValueSolution = createValueSolution(theValueMult);
		for (int i = 0; i < theValues.size(); i++) {
			theFunction.apply(aValueSolution);
		}

		return theFunction.getValue();
	}

	private static ValueSolution createValueSolution() {
		return createValueSolution(1);
	}

	private static ValueSolution createValueSolution(long theMult) {
		// A one-slot solution carries the multiplicity; the dictionary can stay empty because the
		// scripted provider's get never reads the solution.
		Solution aSoln = TestUtil.createSolutionFactory().newSolution(1);
		aSoln.setMultiplicity(theMult);
		ValueSolution aValueSolution = new ValueSolution();
		aValueSolution.set(aSoln, new MemoryMappingDictionary());
		return aValueSolution;
	}

	/**
	 * Returns the given values in order, one per get call; the iterator is consumed only once, so
	 * an instance serves a single aggregate run.
	 */
	private class ListValueProvider extends AbstractValueProvider {
		private final Iterator<Value> mValues;

		private ListValueProvider(Value... theValues) {
			this(Arrays.asList(theValues));
		}

		private ListValueProvider(Iterable<Value> theIterable) {
			mValues = theIterable.iterator();
		}

		/**
		 * Visiting and child replacement do nothing because the provider has no child expressions.
		 */
		public void accept(ValueProviderVisitor theVisitor) {

		}

		public Value get() throws ValueProviderException {
			if (mValues.hasNext()) {
				return mValues.next();
			}
			else {
				// Once the list is exhausted get yields null, which
				// AbstractAggregateFunction.compute treats as nothing to aggregate.
				return null;
			}
		}

		public void replaceChildNode(ValueProvider theOldChild, ValueProvider thenewChild) {

		}

		public ValueProvider copy() {
			return null;
		}
	}
}
