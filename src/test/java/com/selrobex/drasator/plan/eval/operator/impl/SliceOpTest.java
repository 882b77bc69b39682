/*
 * Checks that SliceOp and MultiplicityOp count a solution of multiplicity m as m rows. Offsets are
 * used up across a solution's multiplicity, and skipping passes over solutions whose multiplicity
 * is 0.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Offset and limit of a slice, and the skip of MultiplicityOp, counted over solution multiplicities.
 */
public class SliceOpTest {

	/**
	 * Builds a one-variable solution holding theValue that counts as theMultiplicity rows.
	 */
	private static Solution solution(final long theValue, final long theMultiplicity) {
		final ArraySolution aSolution = new ArraySolution(new long[] { theValue });
		aSolution.setMultiplicity(theMultiplicity);
		return aSolution;
	}

	@Test
	public void offsetInsideSolutionKeepsTheRestOfItsMultiplicity() throws Exception {
		final IteratorOp aChild = new IteratorOp(CloseableIterator.toCloseable(Arrays.asList(solution(1, 3), solution(2, 10)).iterator()),
		                                         Collections.singleton(0));
		// Offset 5 with -1 as the limit; the solutions left after the offset are returned.
		try (SliceOp aSlice = new SliceOp(null, aChild, 5, -1)) {
			assertTrue(aSlice.hasNext());
			final Solution aNext = aSlice.next();
			assertEquals(2L, aNext.get(0));
			// The first solution's 3 rows use up 3 of the offset, the remaining 2 come out of the
			// second solution, and 10 - 2 leaves 8.
			assertEquals(8L, aNext.getMultiplicity());
			assertFalse(aSlice.hasNext());
		}
	}

	@Test
	public void multiplicitySkipToPassesOverZeroMultiplicity() throws Exception {
		// The first solution has multiplicity 0, and the source is sorted by slot 0 so skipTo can
		// be used.
		final IteratorOp aChild = new IteratorOp(null, Arrays.asList(solution(1, 0), solution(2, 1)), Collections.singleton(0), SortType.by(0), false);
		try (MultiplicityOp aOp = new MultiplicityOp(null, aChild)) {
			// Skipping to 1 would match the first solution, but its multiplicity of 0 makes it
			// pass over that one and return the solution holding 2.
			assertEquals(2L, aOp.skipTo(solution(1, 1)).get(0));
		}
	}
}
