/*
 * Tests a single-variable index scan over an in-memory index. Each scan test loads four rows,
 * opens a connection, builds a UnaryIndexScan on one index order with the context filter {-1}, and
 * checks the emitted solutions against an expected list of value and count pairs. The two skipping
 * tests load the shared quad fixture instead and interleave next and skipTo on the SC order, once
 * with context -1 and once with -2. Every test closes its connection in a finally block, so a
 * failed assertion still releases the reader.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IteratorBuilderTests;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

public class UnaryScanIndexTest {

	/**
	 * All four rows share third value 1 and context -1. Subjects 1, 2, 2, 3 and predicates 1, 1,
	 * 2, 2 produce the counts in the expected lists below.
	 */
	private Index getIndex() throws Exception {
		IndexBulkLoader aLoader = TestUtil.createMemLoader();

		aLoader.add(1, 1, 1, -1L);
		aLoader.add(2, 1, 1, -1L);
		aLoader.add(2, 2, 1, -1L);
		aLoader.add(3, 2, 1, -1L);

		return aLoader.build();
	}

	/**
	 * Expected subject scan: each subject value is paired with the number of loaded rows that
	 * carry it. Subject 2 appears in two rows, so it gets 2, and subjects 1 and 3 get 1.
	 */
	private static final List<Solution> scanS =
			Arrays.asList(
							 new ArraySolution(new long[]{1}, 1),
							 new ArraySolution(new long[]{2}, 2),
							 new ArraySolution(new long[]{3}, 1));

	/**
	 * Predicates are 1, 1, 2, 2, so each of the two values occurs twice.
	 */
	private static final List<Solution> scanP =
			Arrays.asList(
							 new ArraySolution(new long[]{1}, 2),
							 new ArraySolution(new long[]{2}, 2));

	/**
	 * All four rows have third value 1, so the scan yields a single solution with count 4.
	 */
	private static final List<Solution> scanO =
			Arrays.asList(new ArraySolution(new long[]{1}, 4));

	@Test
	public void testS() throws Exception {
		testScan(IndexOrder.S, scanS);
	}

	@Test
	public void testP() throws Exception {
		testScan(IndexOrder.P, scanP);
	}

	@Test
	public void testO() throws Exception {
		testScan(IndexOrder.O, scanO);
	}

	/**
	 * The context-ordered variants reuse the same expected lists, because every loaded row has the
	 * same context -1.
	 */
	@Test
	public void testSC() throws Exception {
		testScan(IndexOrder.SC, scanS);
	}

	@Test
	public void testPC() throws Exception {
		testScan(IndexOrder.PC, scanP);
	}

	@Test
	public void testOC() throws Exception {
		testScan(IndexOrder.OC, scanO);
	}

	@Test
	public void testSkippingNoContext() throws Exception {
		IndexBulkLoader aLoader = TestUtil.createMemLoader();

		for (Quad aQuad : IteratorBuilderTests.QUADS) {
			aLoader.add(aQuad.getX(), aQuad.getY(), aQuad.getZ(), aQuad.getContext());
		}

		Index aIndex = aLoader.build();

		new SolutionComparator(0);

		IndexConnection aReader = null;

		try {
			// The scan binds variable 0 in all three positions, so only slot 0 of each solution is
			// checked. Under context -1 no match has subject 4, which is why skipTo(4) lands on 5
			// here.
			aReader = aIndex.openConnection();
			// S C -> S
			UnaryIndexScan aScan = new UnaryIndexScan(new ExecutionContext(ConnectableIndex.of(aReader), 1), IndexOrder.SC, new Variable(0), new Variable(0),
			                                          new Variable(0),
			                                          null,
			                                          new long[]{-1L});
			// first element
			Assert.assertEquals(1L, aScan.next().get(0));
			// skip forward
			Assert.assertEquals(5L, aScan.skipTo(new ArraySolution(new long[]{4}, 2)).get(0));
			// next forward
			Assert.assertEquals(7L, aScan.next().get(0));
			// skip to exists
			Assert.assertEquals(11L, aScan.skipTo(new ArraySolution(new long[]{11}, 2)).get(0));
			// skip to end
			Assert.assertEquals(null, aScan.skipTo(new ArraySolution(new long[]{50}, 2)));
			// exhausted?
			Assert.assertFalse(aScan.hasNext());
		}
		finally {
			// Closing in finally releases the reader whether the assertions pass or throw.
			IndexUtils.closeQuietly(aReader);
		}
	}

	@Test
	public void testSkippingAnyContext() throws Exception {
		IndexBulkLoader aLoader = TestUtil.createMemLoader();

		for (Quad aQuad : IteratorBuilderTests.QUADS) {
			aLoader.add(aQuad.getX(), aQuad.getY(), aQuad.getZ(), aQuad.getContext());
		}

		Index aIndex = aLoader.build();

		new SolutionComparator(0);

		IndexConnection aReader = null;

		try {
			// This is the same scan as the previous test but with context -2. Subject 4 matches
			// under this context, so skipTo(4) returns 4 and the following next returns 5 instead
			// of 7.
			aReader = aIndex.openConnection();
			// S C -> S
			UnaryIndexScan aScan = new UnaryIndexScan(new ExecutionContext(ConnectableIndex.of(aReader), 1), IndexOrder.SC, new Variable(0), new Variable(0),
			                                          new Variable(0),
			                                          null,
			                                          new long[]{-2L});
			// first element
			Assert.assertEquals(1L, aScan.next().get(0));
			// skip forward
			Assert.assertEquals(4L, aScan.skipTo(new ArraySolution(new long[]{4}, 2)).get(0));
			// next forward
			Assert.assertEquals(5L, aScan.next().get(0));
			// skip to exists
			Assert.assertEquals(11L, aScan.skipTo(new ArraySolution(new long[]{11}, 2)).get(0));
			// skip to end
			Assert.assertEquals(null, aScan.skipTo(new ArraySolution(new long[]{50}, 2)));
			// exhausted?
			Assert.assertFalse(aScan.hasNext());
		}
		finally {
			IndexUtils.closeQuietly(aReader);
		}
	}

	/**
	 * Builds a fresh index through getIndex on every call, so no test shares an index or
	 * connection with another.
	 */
	public void testScan(IndexOrder theOrder, Collection<Solution> theEntries) throws Exception {
		testScan(getIndex(), theOrder, theEntries);
	}

	public void testScan(Index aIndex, IndexOrder theOrder, Collection<Solution> theEntries) throws Exception {
		IndexConnection aReader = null;

		try {
			aReader = aIndex.openConnection();

			// make sure we can test the order, i.e. it exists
			Assume.assumeTrue(aReader.getReader().getOrders().contains(theOrder));

			UnaryIndexScan aScan = new UnaryIndexScan(new ExecutionContext(ConnectableIndex.of(aReader), 1), theOrder, new Variable(0), new Variable(0), new Variable(0),
			                                          null,
			                                          new long[]{-1L});

			// If the reader does not offer the requested order, the Assume above makes JUnit
			// report the test as skipped rather than failed, and this line is not reached.
			assertSolutionEquals(theEntries, aScan);
		}
		finally {
			IndexUtils.closeQuietly(aReader);
		}
	}

	private void assertSolutionEquals(Collection<Solution> theEntries, AbstractOperator theOperator) throws OperatorException {

		// Compares in order: for each expected entry, hasNext must be true and the next solution
		// must equal it. Solutions after the last expected entry are not read.
		for (Solution aEntry : theEntries) {
			Assert.assertTrue(theOperator.hasNext());
			Solution aNext = theOperator.next();
			Assert.assertEquals(aEntry, aNext);
		}
	}


}
