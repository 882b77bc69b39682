/*
 * Checks solution compatibility, joins and hashing. ArraySolution values are read by slot, while
 * LeanSolution binds only the variables it was created for. The nested-loop test pairs each left
 * solution with each right one, keeps the pairs that pass compatibleWith, and joins them with
 * SolutionJoiners.basic. The lean test joins through SolutionJoiners.lean given both variable
 * lists, and the hash test feeds solutions through SolutionFunnels into Guava's murmur3_128.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.LeanSolution;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFunnel;
import com.selrobex.drasator.plan.eval.operator.util.SolutionFunnels;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Joins of small in-test solution sets: solutions are compatible when no variable is bound to two different values
 * (0 is unbound), a join takes the bound value of either side and multiplies the multiplicities.
 */
public class SolutionJoinTest {

	/**
	 * Slot i of the solution holds the i-th value.
	 */
	private static ArraySolution array(final long... theValues) {
		return new ArraySolution(theValues);
	}

	private static LeanSolution lean(final List<Integer> theVars, final long... theValues) {
		// The index i walks theVars and theValues together, so the two lists have to line up and
		// be of the same length for the first variables to be set.
		final LeanSolution aSolution = new LeanSolutionFactory(theVars).newSolution();
		for (int i = 0; i < theValues.length; i++) {
			aSolution.set(theVars.get(i), theValues[i]);
		}
		return aSolution;
	}

	@Test
	public void nestedLoopJoinKeepsCompatiblePairs() {
		// Left solutions bind slots 0 and 1 and right ones bind slots 0 and 2, so slot 0 is the
		// only shared slot.
		final List<Solution> aLeft = Arrays.asList(array(1, 10, 0), array(2, 20, 0));
		final List<Solution> aRight = Arrays.asList(array(1, 0, 100), array(3, 0, 300), array(0, 0, 400));

		final ArraySolutionJoiner aJoiner = SolutionJoiners.basic(3);
		final List<List<Long>> aResults = new ArrayList<>();
		for (Solution aLeftSolution : aLeft) {
			for (Solution aRightSolution : aRight) {
				// For (1, 10, 0), the right solution (1, 0, 100) agrees on 1, (3, 0, 300)
				// conflicts, and (0, 0, 400) is unbound in slot 0 and so fits. For (2, 20, 0),
				// only (0, 0, 400) fits.
				if (aLeftSolution.compatibleWith(aRightSolution)) {
					final Solution aJoined = aJoiner.join(aLeftSolution, aRightSolution);
					aResults.add(Arrays.asList(aJoined.get(0), aJoined.get(1), aJoined.get(2)));
				}
			}
		}

		// Results come in loop order, left outer and right inner, and each joined slot takes
		// whichever side bound it.
		assertEquals(Arrays.asList(Arrays.asList(1L, 10L, 100L),
		                           Arrays.asList(1L, 10L, 400L),
		                           Arrays.asList(2L, 20L, 400L)),
		             aResults);
	}

	@Test
	public void joinOfConflictingBindingsIsEmpty() {
		assertFalse(array(1, 10, 0).compatibleWith(array(3, 0, 300)));
		// The joiner returns null for the pair that compatibleWith rejects, slot 0 being 1 against
		// 3.
		assertNull(SolutionJoiners.basic(3).join(array(1, 10, 0), array(3, 0, 300)));
	}

	@Test
	public void joinMultipliesMultiplicities() {
		// The second constructor argument is the multiplicity, and the joined solution has 2 × 3 =
		// 6.
		final Solution aJoined = SolutionJoiners.basic(2).join(new ArraySolution(new long[] { 1, 0 }, 2),
		                                                       new ArraySolution(new long[] { 1, 5 }, 3));
		assertEquals(6, aJoined.getMultiplicity());
	}

	@Test
	public void leanSolutionsJoinOverTheirVariables() {
		// Left binds variable 0 to 5 and variable 2 to 7; right binds variable 0 to 5 and variable
		// 1 to 9.
		final LeanSolution aLeft = lean(Arrays.asList(0, 2), 5, 7);
		final LeanSolution aRight = lean(Arrays.asList(0, 1), 5, 9);

		assertTrue(aLeft.compatibleWith(aRight));
		assertFalse(aLeft.compatibleWith(lean(Arrays.asList(0, 1), 6, 9)));
		// an unbound variable is compatible with any value
		assertTrue(aLeft.compatibleWith(lean(Arrays.asList(0, 1), 0, 9)));

		// The joined solution is read by variable id: 5 from both sides for 0, 9 from the right
		// for 1, and 7 from the left for 2.
		final Solution aJoined = SolutionJoiners.lean(Arrays.asList(0, 2), Arrays.asList(0, 1)).join(aLeft, aRight);
		assertEquals(Arrays.asList(5L, 9L, 7L), Arrays.asList(aJoined.get(0), aJoined.get(1), aJoined.get(2)));

		// The same conflict on variable 0 (5 against 6) that compatibleWith rejects makes the join
		// return null.
		assertNull(SolutionJoiners.lean(Arrays.asList(0, 2), Arrays.asList(0, 1))
		                          .join(aLeft, lean(Arrays.asList(0, 1), 6, 9)));
	}

	@Test
	public void forEachVisitsTheVariablesOfTheSolution() {
		final List<List<Long>> aVisited = new ArrayList<>();
		// The cursor gives the variable id as name and the bound value as valueID.
		lean(Arrays.asList(0, 2), 5, 7).forEach(theCursor -> aVisited.add(Arrays.asList((long) theCursor.name, theCursor.valueID)));

		// Only the two variables the lean solution was made for are visited, in list order;
		// variable 1 is not.
		assertEquals(Arrays.asList(Arrays.asList(0L, 5L), Arrays.asList(2L, 7L)), aVisited);
	}

	private static HashCode hash(final Solution theSolution, final SolutionFunnel theFunnel) {
		// The funnel decides which values of the solution feed the hasher, and with them which
		// solutions share a hash.
		return Hashing.murmur3_128().hashObject(theSolution, theFunnel);
	}

	@Test
	public void hashJoinKeysHashTheKeyValuesOnly() {
		// a hash join on variable 0 puts solutions with the same value of 0 in one bucket
		assertEquals(hash(array(1, 10, 0), SolutionFunnels.of(0)), hash(array(1, 0, 100), SolutionFunnels.of(0)));
		assertNotEquals(hash(array(1, 10, 0), SolutionFunnels.of(0)), hash(array(2, 10, 0), SolutionFunnels.of(0)));

		// the full funnel hashes every value of the solution
		assertEquals(hash(array(1, 10, 0), SolutionFunnels.all()), hash(array(1, 10, 0), SolutionFunnels.all()));
		// Only slot 1 differs, and all() takes it in, so the hashes differ.
		assertNotEquals(hash(array(1, 10, 0), SolutionFunnels.all()), hash(array(1, 11, 0), SolutionFunnels.all()));
	}
}
