/*
 * Checks that an OpBasedSolutionTable over an operator sorted on variable 0 can be read in full
 * more than once and can be searched for a compatible solution.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A solution table read from an operator sorted on its key.
 */
public class OpBasedSolutionTableTest {

	@Test
	public void iteratingAgainRestartsFromTheFirstSolution() throws Exception {
		// The source holds the one-variable solutions 1, 2 and 3, with variable 0 as its variable
		// and sorted by it.
		final IteratorOp aOp = new IteratorOp(null,
		                                      Arrays.asList(new ArraySolution(new long[] { 1 }),
		                                                    new ArraySolution(new long[] { 2 }),
		                                                    new ArraySolution(new long[] { 3 })),
		                                      Collections.singleton(0), SortType.by(0), true);
		// try-with-resources closes the table at the end even when an assertion fails.
		try (OpBasedSolutionTable aTable = new OpBasedSolutionTable(aOp)) {
			assertEquals(3L, CloseableIterator.size(aTable.iterator()));
			// A second full count of 3 shows that a new iterator starts again from the first
			// solution and does not carry on from the exhausted one.
			assertEquals(3L, CloseableIterator.size(aTable.iterator()));
			// Only the solution holding 2 agrees with 2 on slot 0; 1 and 3 conflict with it.
			assertEquals(1L, CloseableIterator.size(aTable.compatibleWith(new ArraySolution(new long[] { 2 }))));
		}
	}
}
