/*
 * Checks that ReuseSolutionsOp replays the solutions a MaterialisationOp has stored, moving
 * variable slots by the map it is given.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionSequence;

import java.util.Arrays;
import java.util.Collections;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Replaying materialised solutions with variable slots moved.
 */
public class ReuseSolutionsOpTest {

	@Test
	public void slotMovedToAnUnmappedSlotKeepsItsValue() throws Exception {
		// One solution with values 1, 2, 3, 4 in slots 0 to 3.
		final IteratorOp aChild = new IteratorOp(CloseableIterator.toCloseable(Collections.<Solution>singletonList(new ArraySolution(new long[] { 1, 2, 3, 4 })).iterator()),
		                                         ImmutableSet.of(0, 1, 2, 3));
		try (MaterialisationOp aSource = new MaterialisationOp(null, aChild, LinkedSolutionSequence.builder());
		     ReuseSolutionsOp aReuse = new ReuseSolutionsOp(null, aSource, ImmutableMap.of(1, 3))) {
			// The source is read to its end first, so its solutions are stored before the reuse
			// operator reads them.
			aSource.forEachRemaining(s -> { });
			final Solution aNext = aReuse.next();
			// The map {1: 3} moves the value 2 from slot 1 to slot 3, replacing the 4 there and
			// leaving slot 1 as 0, while slots 0 and 2, which are not in the map, keep 1 and 3.
			assertEquals(Arrays.asList(1L, 0L, 3L, 2L), Arrays.asList(aNext.get(0), aNext.get(1), aNext.get(2), aNext.get(3)));
		}
	}
}
