/*
 * Tests CartesianSolutionIteration by building four random solution lists and chaining them
 * through the iteration. Each list mainly fills a different attribute. Two checks follow: every
 * produced solution must join some member of every input list, and random combinations that do
 * join must all appear in the output. Each check drains the iteration it is given and nothing
 * resets it, so a fresh iteration is built for each. The seed comes from the clock and is carried
 * into the assertion message, so a failing run can be repeated with the same data.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIteration;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class CartesianSolutionIterationTest {

	@Test
	public void cartesianProduct() throws OperatorException {
		final int SIZE = 5;
		final int SOLUTION_SIZE = 4;
		final int MAX = 10;
		final double DISTORTION = 0.2;
		long aSeed = System.currentTimeMillis();
		Random aRnd = new Random(aSeed);
		// The last argument picks the attribute position each list fills, 0 through 3, matching
		// the four slots of SOLUTION_SIZE.
		List<Solution> aSoln1 = randomSolutions(SIZE, SOLUTION_SIZE, MAX, 0, DISTORTION, aRnd);
		List<Solution> aSoln2 = randomSolutions(SIZE, SOLUTION_SIZE, MAX, 1, DISTORTION, aRnd);
		List<Solution> aSoln3 = randomSolutions(SIZE, SOLUTION_SIZE, MAX, 2, DISTORTION, aRnd);
		List<Solution> aSoln4 = randomSolutions(SIZE, SOLUTION_SIZE, MAX, 3, DISTORTION, aRnd);
		checkCartesianProduct(aSeed, SOLUTION_SIZE, aSoln1, aSoln2, aSoln3, aSoln4);
	}

	private void checkCartesianProduct(long theSeed, int theSolutionSize, List<Solution>... theSolnLists) throws OperatorException {
		// createCartesian is called twice because the first check consumes its iteration to the
		// end.
		checkForSpuriousResults(createCartesian(theSolnLists, theSolutionSize), theSolnLists);
		checkForCompleteness(theSeed, createCartesian(theSolnLists, theSolutionSize), theSolnLists);
	}

	private void checkForCompleteness(long theSeed, CartesianSolutionIteration theCartesian, List<Solution>[] theSolnLists) throws OperatorException {
		final int TRIES = 100;
		int aSolnSize = 0;
		// next() returns the same last working solution on every call, so each result is copied
		// before it is put in the set; otherwise the set would hold one object overwritten over
		// and over.
		Set<Solution> aCartesian = Sets.newHashSet();
		// Reseeding with the same seed makes the sampled combinations reproducible from the seed
		// reported on failure.
		Random aRnd = new Random(theSeed);
		while (theCartesian.hasNext()) {
			Solution aNext = theCartesian.next();
			aSolnSize = Math.max(aSolnSize, aNext.size());
			aCartesian.add(aNext.copy());
			System.err.println(aNext);
		}
		// A size still at zero means the loop never ran, so an empty product fails here instead of
		// passing the sampling step trivially.
		if (aSolnSize <= 0) {
			Assert.fail("cartesian product didn't produce any solutions");
		}
		for (int i = 0; i < TRIES; i++) {
			// The test solution is joined with itself as the left side, so it builds up one picked
			// solution per list; a failed join means this combination is not in the product and it
			// is not asserted.
			Solution aTestSolution = new ArraySolution(aSolnSize);
			boolean aTest = true;
			for (int j = 0; j < theSolnLists.length; j++) {
				Solution aRandom = theSolnLists[j].get(aRnd.nextInt(theSolnLists[j].size()));
				if (!aTestSolution.join(aTestSolution, aRandom)) {
					aTest = false;
					break;
				}
			}
			if (aTest) {
				Assert.assertTrue("" + theSeed, aCartesian.contains(aTestSolution));
			}
		}
	}

	private void checkForSpuriousResults(CartesianSolutionIteration theCartesian, List<Solution>[] theSolnLists) throws OperatorException {
		while (theCartesian.hasNext()) {
			Solution aNext = theCartesian.next();
			Assert.assertTrue(isSolutionValid(aNext, theSolnLists));
		}
	}

	private boolean isSolutionValid(Solution theSolution, List<Solution>[] theSolnLists) {
		for (List<Solution> aIteration : theSolnLists) {
			if (!joins(theSolution, aIteration)) {
				Assert.fail(theSolution.toString() + " is wrong, it has no match in " + aIteration);
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true if joins, false otherwise
	 */
	private boolean joins(Solution theSolution, List<Solution> theIteration) {
		for (Solution aNext : theIteration) {
			if (theSolution.canJoin(aNext)) return true;
		}
		return false;
	}

	/**
	 * The first list becomes the leftmost iteration and the rest become resettable ones, so four
	 * lists give one leftmost and an array of three.
	 */
	private CartesianSolutionIteration createCartesian(List<Solution>[] theSolnLists, int theSolutionSize) {
		ResetableSolutionIteration[] aIterations = new ResetableSolutionIteration[theSolnLists.length - 1];
		for (int i = 1; i < theSolnLists.length; i++) {
			aIterations[i - 1] = new TestSolutionIteration(theSolnLists[i]);
		}
		return new CartesianSolutionIteration(theSolutionSize, new TestSolutionIteration(theSolnLists[0]), aIterations);
	}

	private static List<Solution> randomSolutions(int theSize, int theSolutionSize,
											int theMax, int theAttribute,
											double theDistortionRatio, Random theRandom) {
		Solution[] aSolutions = new Solution[theSize];
		for (int i = 0; i < aSolutions.length; i++) {
			long[] aValues = new long[theSolutionSize];
			aValues[theAttribute] = 1 + theRandom.nextInt(theMax); // gives min 1, max theMax
			aSolutions[i] = new ArraySolution(aValues);
		}
		// With SIZE 5 and ratio 0.2 this is (int)(5 * 0.2) = 1, so one random slot in one random
		// solution is overwritten with a value from 1 to theMax.
		int aDistortionNumber = (int) (theSize * theDistortionRatio);
		for (int i = 0; i < aDistortionNumber; i++) {
			aSolutions[theRandom.nextInt(theSize)].set(theRandom.nextInt(theSolutionSize), 1 + theRandom.nextInt(theMax));
		}

		// make sure the solutions are sorted
		Arrays.sort(aSolutions, new Comparator<Solution>() {
			@Override
			public int compare(Solution o1, Solution o2) {
				return Longs.compare(o1.get(0), o2.get(0));
			}
		});

		return Arrays.asList(aSolutions);
	}
}
