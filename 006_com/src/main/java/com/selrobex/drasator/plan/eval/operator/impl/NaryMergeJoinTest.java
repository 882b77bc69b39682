/*
 * Checks NaryMergeJoinOp against a left-deep chain of binary MergeJoinOps that join the same
 * inputs on attribute 0, and treats the binary result as the reference. Inputs are small fixed
 * arrays, or random arrays sorted by the join key, each wrapped in an iterator operator. Each join
 * is drained into a collection of copies. checkCorrectness then requires the n-ary output to be
 * ordered by the join key and to equal the reference as a set. The skipping test replays plain
 * n-ary output against skipTo on a fresh join.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexListenerCollection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionSequence;
import com.selrobex.drasator.plan.index.BGPIndexCache;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/**
 * Randomized stress testing for n-ary merge join.
 */
public class NaryMergeJoinTest {

	/**
	 * Somewhat deterministic test showing a case with empty cross product.
	 */
	@Test
	public void emptyCross() throws OperatorException {
		// Rows are already sorted by the join key in column 0. The expected result is not fixed
		// here: it is whatever the binary chain produces.
		final Solution[] aSolns1 = solutions(new long[][] { { 1, 2, 0, 0 }, { 2, 8, 0, 0 }, { 3, 1, 0, 0 } });
		final Solution[] aSolns2 = solutions(new long[][] { { 2, 0, 5, 4 }, { 3, 0, 1, 0 } });
		final Solution[] aSolns3 = solutions(new long[][] { { 2, 0, 0, 3 }, { 3, 0, 0, 1 } });

		// Each join gets its own op() wrappers over the shared arrays, so neither join reads
		// inputs that the other has already advanced.
		Operator aNaryJoin = createNaryJoin(4, 0, op(aSolns1), op(aSolns2), op(aSolns3));
		Operator aBinaryJoin = createBinaryJoin(4, 0, op(aSolns1), op(aSolns2), op(aSolns3));

		// The reference goes into a HashSet, which drops its order. The n-ary output goes into a
		// list so that its order can be checked.
		Collection<Solution> aBinaryResult = memoizeResult(aBinaryJoin, Sets.<Solution> newHashSet(), 0);
		Collection<Solution> aNaryResult = memoizeResult(aNaryJoin, Lists.<Solution> newArrayList(), 0);

		checkCorrectness(aBinaryResult, aNaryResult, 0, 0);
	}

	/**
	 * Compares n-ary join implementation against binary join implementation in a randomized experiment with
	 * simple iteration.
	 */
	@Test
	public void randomizedIteration() throws OperatorException {
		final int SIZE = 10;
		final int SOLUTION_SIZE = 4;
		final int MAX = 10;
		final double DISTORTION = 0.0;
		final int JOIN_KEY = 0;

		// The seed comes from the clock and appears in every assertion message, so a failing run
		// can be replayed by hard-coding that seed.
		long aSeed = System.currentTimeMillis();
		Random aRnd = new Random(aSeed);

		// Each input fills a different payload attribute (1, 2, 3) besides the join key, so joined
		// rows combine values from all three inputs.
		Solution[] aSolns1 = randomSolutions(SIZE, SOLUTION_SIZE, MAX, 1, DISTORTION, aRnd);
		Solution[] aSolns2 = randomSolutions(SIZE, SOLUTION_SIZE, MAX, 2, DISTORTION, aRnd);
		Solution[] aSolns3 = randomSolutions(SIZE, SOLUTION_SIZE, MAX, 3, DISTORTION, aRnd);

		Operator aNaryJoin = createNaryJoin(SOLUTION_SIZE, 0, op(aSolns1), op(aSolns2), op(aSolns3));
		Operator aBinaryJoin = createBinaryJoin(SOLUTION_SIZE, 0, op(aSolns1), op(aSolns2), op(aSolns3));

		Collection<Solution> aBinaryResult = memoizeResult(aBinaryJoin, Sets.<Solution> newHashSet(), aSeed);
		Collection<Solution> aNaryResult = memoizeResult(aNaryJoin, Lists.<Solution> newArrayList(), aSeed);

		checkCorrectness(aBinaryResult, aNaryResult, JOIN_KEY, aSeed);
	}

	/**
	 * Tests skipping on the n-ary join against its plain iteration output.
	 */
	@Test
	public void randomizedSkipping() throws OperatorException {
		final int SIZE = 50;
		final int SOLUTION_SIZE = 4;
		final int MAX = 20;
		final double DISTORTION = 0.0;
		final int ROUNDS = 10;
		final int JOIN_KEY = 0;
		long aSeed = System.currentTimeMillis();

		Random aRnd = new Random(aSeed);

		// Each round draws new inputs from the same Random, so all rounds follow from the single
		// seed.
		for (int i = 0; i < ROUNDS; ++i) {

			Solution[] aSolns1 = randomSolutions(SIZE, SOLUTION_SIZE, MAX, 1, DISTORTION, aRnd);
			Solution[] aSolns2 = randomSolutions(SIZE, SOLUTION_SIZE, MAX, 2, DISTORTION, aRnd);
			Solution[] aSolns3 = randomSolutions(SIZE, SOLUTION_SIZE, MAX, 3, DISTORTION, aRnd);

			// The first join is drained for the expected order. A second join over fresh wrappers
			// is then built for skipping, because the first one has been consumed.
			List<Solution> aOutput = getOperatorOutput(createNaryJoin(SOLUTION_SIZE, 0, op(aSolns1), op(aSolns2), op(aSolns3)), aSeed);
			Operator aNaryJoin = createNaryJoin(SOLUTION_SIZE, 0, op(aSolns1), op(aSolns2), op(aSolns3));

			SkippingTest.testSkipTo(aNaryJoin, aOutput, new SolutionComparator(JOIN_KEY), aSeed);
		}

	}

	private List<Solution> getOperatorOutput(Operator theOp, long theSeed) throws OperatorException {
		List<Solution> aOutput = Lists.newArrayList();
		while (theOp.hasNext()) {
			Solution aNext = theOp.next();
			aOutput.add(aNext.copy());
		}

		return aOutput;
	}

	/**
	 * Traverses both solution collections and checks:
	 * 
	 * <ul>
	 * <li>are the collections sorted by the join key</li>
	 * <li>are there no spurious or missing solutions in the second collection</li>
	 * </ul>
	 */
	private void checkCorrectness(final Collection<Solution> theExpectedResult, final Collection<Solution> theActualResult, final int theJoinKey,
			final double theSeed) {

		Comparator<Solution> aComparator = new SolutionComparator(theJoinKey);
		Solution aPrevious = null;
		Set<Solution> aActualSet = Sets.newHashSetWithExpectedSize(theActualResult.size());
		for (Solution aNext : theActualResult) {
			if (aPrevious != null) {
				// Consecutive rows must not decrease by the join key; rows with equal keys may
				// come in either order.
				Assert.assertTrue("Seed " + theSeed + ", broken order for join key = " + theJoinKey + ": " + aPrevious + ", " + aNext, aComparator.compare(aPrevious, aNext) <= 0);
			}

			Assert.assertTrue("Seed " + theSeed + ", spurious solution " + aNext, theExpectedResult.contains(aNext));
			aActualSet.add(aNext);
			aPrevious = aNext;
		}

		// This reverse pass uses the set built above, so every reference row must appear at least
		// once in the n-ary output.
		for (Solution aNext : theExpectedResult) {
			Assert.assertTrue("Seed " + theSeed + ", missing solution " + aNext, aActualSet.contains(aNext));
		}
	}

	/**
	 * Constructs an iterator operator from the given array and without a comparator.
	 */
	private Operator op(final Solution[] theSolutions) {
		return Operators.iteratorOp(Arrays.asList(theSolutions), Collections.<Comparator<Solution>> emptyList());
	}

	/**
	 * Copies all results of the operator into theContainer.
	 */
	private Collection<Solution> memoizeResult(final Operator theOp, final Collection<Solution> theContainer, final long theSeed) throws OperatorException {

		while (theOp.hasNext()) {
			Solution aNext = theOp.next();
			// Copies keep the stored entries apart from the objects the operator returns. With a
			// HashSet container, equal rows collapse into one entry.
			theContainer.add(aNext.copy());
		}

		return theContainer;
	}

	/**
	 * Creates n-ary join over theOps.
	 */
	private Operator createNaryJoin(final int theSolutionSize, final int theJoinKey, final Operator... theOps) {
		return new NaryMergeJoinOp(theOps, theJoinKey, theSolutionSize, LinkedSolutionSequence.factory());
	}

	/**
	 * Creates {@link MergeJoinOp} chain over theOps.
	 */
	private Operator createBinaryJoin(final int theSolutionSize, final int theJoinKey, final Operator... theOps) {

		// Builds a left-deep chain, so three inputs give ((op0 join op1) join op2). At least two
		// operators are required, or theOps[1] throws ArrayIndexOutOfBoundsException.
		JoinOp aJoinOp = new MergeJoinOp(new ExecutionContext(new MockConnection(), theSolutionSize), theOps[0], theOps[1], theJoinKey, LinkedSolutionSequence.factory());

		for (int i = 2; i < theOps.length; ++i) {
			aJoinOp = new MergeJoinOp(new ExecutionContext(new MockConnection(), theSolutionSize), aJoinOp, theOps[i], theJoinKey, LinkedSolutionSequence.factory());
		}

		return aJoinOp;
	}

	/**
	 * Generates theSize of solutions with theSolutionSize each, joining on the attribute with index = theAttribute.
	 */
	private static Solution[] randomSolutions(final int theSize, final int theSolutionSize, final int theRange, final int theAttribute,
			final double theDistortionRatio, final Random theRandom) {

		final int JOIN_KEY = 0;

		Solution[] aSolutions = new Solution[theSize];

		// give it a skew
		int aMinJoinKeyValue = theRandom.nextDouble() > 0.33 ? (theRandom.nextDouble() > 0.5 ? 2 : 3) : 1;

		// generate a set of uniformly distributed values
		for (int i = 0; i < aSolutions.length; ++i) {
			long[] aValues = new long[theSolutionSize];

			// Keys run from aMinJoinKeyValue to aMinJoinKeyValue + theRange/2 - 1, so with a range
			// of 10 and a minimum of 2 they fall in 2..6. Attributes that are not set stay 0.
			aValues[JOIN_KEY] = aMinJoinKeyValue + theRandom.nextInt(theRange / 2);
			aValues[theAttribute] = 1 + theRandom.nextInt(theRange);

			aSolutions[i] = new ArraySolution(aValues);
		}

		// get a list of "bad" attributes
		int[] aDistortedAttrs = new int[theSolutionSize - 2];
		// Collects the spare attributes; for example, size 4 with theAttribute 2 gives {1, 3}. The
		// array length only matches when theAttribute differs from the join key.
		for (int i = 0, j = 0; i < theSolutionSize; ++i) {
			if (i == JOIN_KEY || i == theAttribute) {
				continue;
			} else {
				aDistortedAttrs[j++] = i;
			}
		}

		// distort
		int aDistortionNumber = (int) (theSize * theDistortionRatio);
		// Overwrites a random spare attribute, so 50 rows at ratio 0.1 give 5 overwrites, possibly
		// on the same row. Every test here passes 0.0, so no overwrites happen.
		for (int i = 0; i < aDistortionNumber; ++i) {
			int aDistortedSolutionIndex = theRandom.nextInt(theSize);
			int aDistortedAttrIndex = aDistortedAttrs[theRandom.nextInt(aDistortedAttrs.length)];

			aSolutions[aDistortedSolutionIndex].set(aDistortedAttrIndex, 1 + theRandom.nextInt(theRange));
		}

		// sort by the join key
		Arrays.sort(aSolutions, new Comparator<Solution>() {

			@Override
			public int compare(Solution o1, Solution o2) {
				// Sorting on the join key alone gives the order in which the merge joins read
				// their inputs. Arrays.sort on objects is stable, so equal keys keep the order
				// they were generated in.
				return Longs.compare(o1.get(JOIN_KEY), o2.get(JOIN_KEY));
			}
		});

		return aSolutions;
	}

	/**
	 * Constructs array of solutions from array of arrays.
	 */
	private Solution[] solutions(final long[][] theSolutions) {
		Solution[] aOutput = new Solution[theSolutions.length];
		int i = 0;
		for (long[] aSoln : theSolutions) {
			aOutput[i++] = new ArraySolution(aSoln);
		}
		return aOutput;
	}

	/**
	 * Lets one object serve as both connection types for an ExecutionContext. Its lookups return
	 * null, and join, close and optimize do nothing.
	 */
	static private class MockConnection implements ConnectableConnection, IndexConnection {

		@Override
		public void join(Transaction aTx) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
		}

		@Override
		public <T> Optional<T> as(Class<T> theType) {
			// Casts this to any requested type without a check, so a mismatch only surfaces when
			// the result is used.
			return Optional.<T>of((T) this);
		}

		@Override
		public boolean isOpen() {
			return true;
		}

		@Override
		public void close() {
		}

		@Override
		public boolean supportsCaching() {
			return false;
		}

		@Override
		public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		}

		@Override
		public Options getConnectionProperties() {
			return null;
		}

		@Override
		public RecoveryContext createRecoveryContext() {
			return null;
		}

		@Override
		public IndexReader getReader() {
			return null;
		}

		@Override
		public IndexWriter getWriter() {
			return null;
		}

		@Override
		public PlanCache getPlanCache() {
			return null;
		}

		@Override
		public BGPIndexCache getBGPIndexCache() {
			return null;
		}

		@Override
		public IndexListenerCollection<Quad> listeners() {
			return null;
		}
	}
}
