package com.selrobex.drasator.query.paths;

import com.carrotsearch.hppc.LongArrayList;
import com.selrobex.common.primitives.LongIteratorEx;
import com.selrobex.common.primitives.SkippingLongIteratorEx;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/**
* <p>Test for iterators over paths.</p>
*
*/
public class PathIteratorsTest {
	/**
	 * An iterator returning elements from the passed static collection.
	 */
	private static class StaticLongIterator implements SkippingLongIteratorEx<Throwable> {
		/**
		 * next() unboxes each element, so a null element throws NullPointerException.
		 */
		private final Iterator<Long> mElements;

		StaticLongIterator(Iterator<Long> theElements) {
			mElements = theElements;
		}

		@Override
		public boolean hasNext() throws Throwable {
			return mElements.hasNext();
		}

		@Override
		public long next() throws Throwable {
			return mElements.next();
		}

		/**
		 * Elements before the first value >= theTarget are consumed and lost. Once the elements
		 * run out, -1 is returned.
		 */
		@Override
		public long skipTo(long theTarget) throws Throwable {
			// skipping in a linked chain is not very efficient but that is only a test class
			while (mElements.hasNext()) {
				long aNext = next();
				if (aNext >= theTarget) {
					return theTarget;
				}
			}
			return -1L;
		}
	}

	/**
	 * An iterator provider returning iterators constructed from the input collections.
	 */
	private static class StaticPathStartIteratorProvider extends StaticLongIterator implements PathStartIteratorProvider<Throwable> {
		/**
		 * Start nodes come from the inherited iterator and adjacency comes from this relation, so
		 * both must use the same node ids.
		 */
		private final Multimap<Long, Long> mRelation;

		StaticPathStartIteratorProvider(Collection<Long> theElements, Multimap<Long, Long> theRelation) {
			this(theElements.iterator(), theRelation);
		}

		StaticPathStartIteratorProvider(Iterator<Long> theElements, Multimap<Long, Long> theRelation) {
			super(theElements);
			mRelation = theRelation;
		}

		@Override
		public LongIteratorEx<Throwable> getIteratorOverAdjacentNodes(long theStart) {
			final Collection<Long> aRelated = mRelation.get(theStart);
			return aRelated != null ? new StaticLongIterator(aRelated.iterator()) : new LongIteratorEx.EmptyLongIteratorEx<>();
		}

		@Override
		public void close() throws Throwable {
			// empty
		}
	}

	/**
	 * Interface for test graph generators which generate random uniquely colored reachability
	 * chains constructed from unique starting points.
	 */
	interface ReachabilityGenerator {
		/**
		 * Generates a random reachability relation.
		 *
		 * @param theReachabilityRelation the variable in which to store the generated transitive closure
		 * @param theBaseRelation the variable in which to store the generated base relation
		 */
		void generate(Multimap<Long, Long> theReachabilityRelation, Multimap<Long, Long> theBaseRelation);
	}

	/**
	 * A test graph generator which creates disjoint DAG graphs from passed starting nodes without loops
	 * which may converge among each other.
	 */
	private static class DisjointDAGGenerator implements ReachabilityGenerator {
		/**
		 * Builds mNodeCount graphs in separate id ranges. Each has mRelationSize/mNodeCount as its
		 * edge budget; for example, 1000/50 gives 20. A node count of 0 throws
		 * ArithmeticException, and a quotient of 0 makes nextInt throw IllegalArgumentException.
		 */
		private final int mNodeCount;
		private final int mRelationSize;
		private final Random mRnd;

		DisjointDAGGenerator(int theRelationSize, int theNodeCount, long theSeed) {
			mRelationSize = theRelationSize;
			mNodeCount = theNodeCount;
			mRnd = new Random(theSeed);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void generate(Multimap<Long, Long> theReachabilityRelation, Multimap<Long, Long> theBaseRelation) {
			// First graph: start 1, targets drawn from [2, 22) for a quotient of 20. Next graph:
			// start 23, targets from [24, 44). Targets never include a start, so start nodes have
			// no incoming edges and graphs share no nodes.
			long aNextGraphStart = 1;
			long aNextGraphMin = 2;
			long aNextGraphMax = aNextGraphMin + (mRelationSize/mNodeCount);

			for (int i = 0; i < mNodeCount; ++i) {
				int aGraphSize = 0;
				LongArrayList aFrontier = new LongArrayList();
				// process the graph using BFS
				aFrontier.add(aNextGraphStart);
				while (!aFrontier.isEmpty()) {
					// remove(0) takes the oldest entry, so the frontier works as a FIFO queue.
					long aNextStart = aFrontier.remove(0);
					int aAdjacentNum = 1 + mRnd.nextInt(2); // each node has either 1 or 2 out relation
					for (int j = 0; j < aAdjacentNum; ++j) {
						aGraphSize++;
						long aNextEnd = aNextGraphMin + mRnd.nextInt((int)(aNextGraphMax - aNextGraphMin));
						theBaseRelation.put(aNextStart, aNextEnd);
						// Reachability is recorded only for the graph's start node. Every edge is
						// generated from a node reached from that start, so all its ends are
						// reachable. The tests must therefore use this relation's key set as the
						// start nodes.
						theReachabilityRelation.put(aNextGraphStart, aNextEnd);

						// The frontier stops growing once the budget is reached, but nodes already
						// queued still get one or two edges each. The edge count can therefore
						// exceed the budget.
						if (aGraphSize < (mRelationSize/mNodeCount)) {
							// add the successor only if we have not created too many edges yet
							// note that it might be added also to visited nodes, but for testing
							// purposes this is sufficient
							aFrontier.add(aNextEnd);
						}
					}
				}

				// the next set of nodes starts right after the previous one, with one node gap
				aNextGraphStart = aNextGraphMax + 1;
				aNextGraphMin = aNextGraphStart + 1;
				aNextGraphMax = aNextGraphMin + (mRelationSize/mNodeCount);
			}
		}
	};

	/**
	 * Test the PredicatePlusChainIteratorImpl iterator against hardcoded input relation.
	 *
	 * @throws Throwable in case of error
	 */
	@Test
	public void staticPredicatePlusIteratorTest() throws Throwable {
		final SetMultimap<Long, Long> aAssertedRelation = HashMultimap.create();
		aAssertedRelation.put(1L, 2L);
		aAssertedRelation.put(1L, 3L);
		aAssertedRelation.put(1L, 5L);
		aAssertedRelation.put(2L, 3L);
		aAssertedRelation.put(5L, 4L);
		aAssertedRelation.put(5L, 6L);
		aAssertedRelation.put(6L, 1L);

		// create the expected result exploiting the short chain length as a shortcut
		final SetMultimap<Long, Long> aReachability = HashMultimap.create();
		// Closure by hand: 1 reaches 2, 3 and 5 directly, reaches 4 and 6 through 5, and reaches
		// itself through 5->6->1. Nodes 5 and 6 lie on that cycle, so they reach everything 1
		// reaches. Node 2 reaches only 3.
		aReachability.putAll(aAssertedRelation);
		aReachability.put(1L, 1L);
		aReachability.put(1L, 4L);
		aReachability.put(1L, 6L);
		aReachability.putAll(5L, aReachability.get(1L));
		aReachability.putAll(6L, aReachability.get(1L));

		// initialize and verify the iterator
		final PredicatePlusChainIteratorImpl<?,?> aReachabilityIterator = new PredicatePlusChainIteratorImpl<>(new StaticPathStartIteratorProvider(aAssertedRelation.keySet(), aAssertedRelation));
		verifyIteration(aReachability, aReachabilityIterator);
	}

	/**
	 * Test the PredicateStarChainIteratorImpl iterator against hardcoded input relation.
	 *
	 * @throws Throwable in case of error
	 */
	@Test
	public void staticPredicateStarIteratorTest() throws Throwable {
		final SetMultimap<Long, Long> aAssertedRelation = HashMultimap.create();
		aAssertedRelation.put(1L, 2L);
		aAssertedRelation.put(1L, 3L);
		aAssertedRelation.put(1L, 5L);
		aAssertedRelation.put(2L, 3L);
		aAssertedRelation.put(5L, 4L);
		aAssertedRelation.put(5L, 6L);
		aAssertedRelation.put(6L, 1L);

		// create the expected result exploiting the short chain length as a shortcut
		final SetMultimap<Long, Long> aReachability = HashMultimap.create();
		aReachability.putAll(aAssertedRelation);
		aReachability.put(1L, 1L);
		aReachability.put(1L, 4L);
		aReachability.put(1L, 6L);
		aReachability.putAll(5L, aReachability.get(1L));
		aReachability.putAll(6L, aReachability.get(1L));
		// note the difference with the plus chain producing identity relation as well
		for (long aNode : aAssertedRelation.keySet()) {
			aReachability.put(aNode, aNode);
		}

		// initialize and verify the iterator
		final PredicateStarChainIteratorImpl<?,?> aReachabilityIterator = new PredicateStarChainIteratorImpl<>(new StaticPathStartIteratorProvider(aAssertedRelation.keySet(), aAssertedRelation));
		verifyIteration(aReachability, aReachabilityIterator);
	}

	/**
	 * Test the PredicatePlusChainIteratorImpl iterator against randomized input relation.
	 *
	 * @throws Throwable in case of error
	 */
	@Test
	public void randomizedPredicatePlusIteratorTest() throws Throwable {
		final SetMultimap<Long, Long> aAssertedRelation = HashMultimap.create();
		final SetMultimap<Long, Long> aReachability = HashMultimap.create();
		// The seed changes on every run and is not printed, so a failing data set cannot be
		// rebuilt afterwards.
		long aSeed = System.currentTimeMillis();
		new DisjointDAGGenerator(1000, 50, aSeed).generate(aReachability, aAssertedRelation);
		final PredicatePlusChainIteratorImpl<?,?> aReachabilityIterator = new PredicatePlusChainIteratorImpl<>(new StaticPathStartIteratorProvider(aReachability.keySet(), aAssertedRelation));
		verifyIteration(aReachability, aReachabilityIterator);
	}

	/**
	 * Test the PredicateStarChainIteratorImpl iterator against randomized input relation.
	 *
	 * @throws Throwable in case of error
	 */
	@Test
	public void randomizedPredicateStarIteratorTest() throws Throwable {
		final SetMultimap<Long, Long> aAssertedRelation = HashMultimap.create();
		final SetMultimap<Long, Long> aReachability = HashMultimap.create();
		long aSeed = System.currentTimeMillis();
		new DisjointDAGGenerator(1000, 50, aSeed).generate(aReachability, aAssertedRelation);
		// note the difference with the plus chain producing identity relation as well
		for (long aNode : aReachability.keySet()) {
			aReachability.put(aNode, aNode);
		}
		final PredicateStarChainIteratorImpl<?,?> aReachabilityIterator = new PredicateStarChainIteratorImpl<>(new StaticPathStartIteratorProvider(aReachability.keySet(), aAssertedRelation));
		verifyIteration(aReachability, aReachabilityIterator);
	}

	/**
	 * Test skipping in the PredicateStarChainIteratorImpl iterator against randomized input relation.
	 *
	 * @throws Throwable in case of error
	 */
	@Test
	public void randomizedSkippingForPredicateStarIteratorTest() throws Throwable {
		final SetMultimap<Long, Long> aAssertedRelation = HashMultimap.create();
		final SetMultimap<Long, Long> aReachability = HashMultimap.create();
		long aSeed = System.currentTimeMillis();
		// 150 graphs give a budget of only 6 edges each, producing many small graphs and many
		// start keys to skip across.
		new DisjointDAGGenerator(1000, 150, aSeed).generate(aReachability, aAssertedRelation);
		// note the difference with the plus chain producing identity relation as well
		List<Long> aKeys = Lists.newArrayList(aReachability.keySet());
		for (long aNode : aKeys) {
			aReachability.put(aNode, aNode);
		}
		// Sorting is required: skipTo on the start iterator only scans forward, and verifySkipping
		// moves by position in this list.
		Collections.sort(aKeys);
		final PredicateStarChainIteratorImpl<?,?> aReachabilityIterator = new PredicateStarChainIteratorImpl<>(new StaticPathStartIteratorProvider(aKeys, aAssertedRelation));
		verifySkipping(aReachability, aKeys, aReachabilityIterator, aSeed);
	}

	/**
	 * Test skipping in the PredicatePlusChainIteratorImpl iterator against randomized input relation.
	 *
	 * @throws Throwable in case of error
	 */
	@Test
	public void randomizedSkippingForPredicatePlusIteratorTest() throws Throwable {
		final SetMultimap<Long, Long> aAssertedRelation = HashMultimap.create();
		final SetMultimap<Long, Long> aReachability = HashMultimap.create();
		long aSeed = System.currentTimeMillis();
		new DisjointDAGGenerator(1000, 150, aSeed).generate(aReachability, aAssertedRelation);
		List<Long> aKeys = Lists.newArrayList(aReachability.keySet());
		Collections.sort(aKeys);
		final PredicatePlusChainIteratorImpl<?,?> aReachabilityIterator = new PredicatePlusChainIteratorImpl<>(new StaticPathStartIteratorProvider(aKeys, aAssertedRelation));
		verifySkipping(aReachability, aKeys, aReachabilityIterator, aSeed);
	}

	/**
	 * Verify that all nodes that are reachable from each starting node are generated by the chain iterator.
	 *
	 * @param theExpectedReachability the map from starting nodes to all reachable nodes
	 * @param theReachabilityIterator the iterator which should yield the same reachability relation
	 * @throws Throwable in case of error
	 */
	private void verifyIteration(Multimap<Long, Long> theExpectedReachability, PredicatePlusChainIteratorImpl<?,?> theReachabilityIterator) throws Throwable {
		// iterate over the input and compare the results
		final ListMultimap<Long, Long> aActual = ArrayListMultimap.create();
		while (theReachabilityIterator.hasNext()) {
			long aNextEnd = theReachabilityIterator.next();
			aActual.put(theReachabilityIterator.getCurrentStart(), aNextEnd);
		}

		// also verify that the keys are identical
		Assert.assertEquals(theExpectedReachability.keys(), aActual.keys());

		for (long aNode : aActual.keySet()) {
			Collection<Long> aActualReachable = aActual.get(aNode);
			Assert.assertEquals(theExpectedReachability.get(aNode).size(), aActualReachable.size());
			// we know there are no duplicates in the generated data
			Assert.assertEquals(Sets.newHashSet(theExpectedReachability.get(aNode)), Sets.newHashSet(aActualReachable));
		}
	}

	/**
	 * Verify that all nodes that are reachable from each starting node are generated by the chain iterator.
	 *
	 * @param theExpectedReachability the map from starting nodes to all reachable nodes
	 * @param theSortedKeys the sorted set of keys for which skipping should be verified
	 * @param theReachabilityIterator the iterator which should yield the same reachability relation
	 * @param theSeed the seed for the random number generator
	 * @throws Throwable in case of error
	 */
	private void verifySkipping(Multimap<Long, Long> theExpectedReachability, List<Long> theSortedKeys, PredicatePlusChainIteratorImpl<?,?> theReachabilityIterator, long theSeed) throws Throwable {
		// iterate over the input and compare the results
		final ListMultimap<Long, Long> aActualSubset = ArrayListMultimap.create();
		final Set<Long> aSkipped = Sets.newHashSet();
		// keys that were visited directly or skipped to
		final List<Long> aUsedKeys = Lists.newArrayList();
		// Roughly 30% of steps become a skip, chosen by a generator using the test's own seed.
		double aSkipProbability = 0.3;
		long aCurrentStart = 0;
		long aCurrentEnd = 0;

		Random aRnd = new Random(theSeed);

		while (theReachabilityIterator.hasNext()) {
			aCurrentStart = theReachabilityIterator.getCurrentStart();
			if (aRnd.nextDouble() < aSkipProbability) {
				// skip the move to next, request instead to skip to a key a few
				// positions further in the sorted key list
				aCurrentStart = theReachabilityIterator.getCurrentStart();
				// Jumps 2 to 4 positions ahead, so at least one start between the current and
				// target keys is never visited.
				int aNextPosition = theSortedKeys.indexOf(aCurrentStart) + (2 + aRnd.nextInt(3));
				// The ends of the start being left are cut short, so it is later checked only for
				// a subset.
				aSkipped.add(aCurrentStart);

				if (aNextPosition < theSortedKeys.size()) {
					long aNextKey = theSortedKeys.get(aNextPosition);
					// Skip targets go into aUsedKeys but not aSkipped. Iteration resumed by skipTo
					// must therefore still produce every end of the target key, including the one
					// skipTo returns.
					aCurrentEnd = theReachabilityIterator.skipTo(aNextKey);
					aUsedKeys.add(aNextKey);

					// A Long.MIN_VALUE result from skipTo is treated as exhaustion.
					if (aCurrentEnd == Long.MIN_VALUE) {
						break;
					}
				}
				else {
					// we are at the end of the key set, end the iteration here
					break;
				}
			}
			else {
				// just move to the next
				aUsedKeys.add(aCurrentStart);
				aCurrentEnd = theReachabilityIterator.next();
			}

			// Recorded under getCurrentStart() after the move, because skipTo changes the current
			// start.
			aActualSubset.put(theReachabilityIterator.getCurrentStart(), aCurrentEnd);
		}

		// a key without reachability targets can be either absent from aActualSubset
		// or present with an empty collection of targets
		for (long aNode : aUsedKeys) {
			final Collection<Long> aActualReachable = aActualSubset.get(aNode);
			Assert.assertNotNull(aActualReachable);

			if (aSkipped.contains(aNode)) {
				// the iterator might just not have been touched which is what we want
				// to avoid, so the complete reachability might not be equal
				Assert.assertTrue(Sets.newHashSet(theExpectedReachability.get(aNode)).containsAll(Sets.newHashSet(aActualReachable)));
			}
			else {
				// no skipping was performed on this iterator, everything should match
				Assert.assertEquals(theExpectedReachability.get(aNode).size(), aActualReachable.size());
				// we know there are no duplicates in the generated data
				Assert.assertEquals(Sets.newHashSet(theExpectedReachability.get(aNode)), Sets.newHashSet(aActualReachable));
			}
		}
	}
}
