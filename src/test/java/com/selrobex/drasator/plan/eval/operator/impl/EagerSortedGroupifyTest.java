/*
 * Checks where skipTo lands on the iterator that EagerSortedGroupify.groupify returns after
 * earlier reads. The input is sorted on variable 0, and groups are collected by a builder written
 * inline over an ArrayList.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionSequence;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Grouping input sorted on its first variable into runs of one value.
 */
public class EagerSortedGroupifyTest {

	@Test
	public void skipAfterAGroupWasReadToItsEndStartsTheNextGroupEmpty() throws Exception {
		// Values 1, 1, 2, 3 give three runs of equal first values: {1, 1}, {2} and {3}.
		final Solution[] aInput = { new ArraySolution(new long[] { 1 }), new ArraySolution(new long[] { 1 }),
		                            new ArraySolution(new long[] { 2 }), new ArraySolution(new long[] { 3 }) };
		final SkippingIterator<Solution> aGroups = (SkippingIterator<Solution>) new EagerSortedGroupify<SkippingIterator<Solution>, SolutionSequence.ResettableBuilder>(
			theHook -> new SolutionSequence.ResettableBuilder() {
				private final List<Solution> mSolutions = new ArrayList<>();

				public boolean add(final Solution theSolution) { return mSolutions.add(theSolution); }
				public long size() { return mSolutions.size(); }
				public SolutionSequence build() { return LinkedSolutionSequence.of(mSolutions); }
				public SolutionSequence buildFlyweight() { return build(); }
				// Clearing the list lets the same builder collect the next group without solutions
				// left over from the one before.
				public void reset() { mSolutions.clear(); }
				public void close() { }
			}, 0, CancelHook.NONE).groupify(SkippingIterators.forArray(aInput, new SolutionComparator(0)));
		aGroups.next();
		aGroups.next();
		// After the two reads, skipping to 3 has to return the solution holding 3, with nothing
		// carried over from earlier groups.
		assertEquals(3L, aGroups.skipTo(new ArraySolution(new long[] { 3 })).get(0));
	}
}
