/*
 * Tests the flowing solution sequence builders, which take a memory limit, an off-heap limit and a
 * starting storage. Two tests check which concrete sequence build returns when storage starts
 * off-heap. Two others fill tight limits so the builder must end on disk while keeping every
 * solution. The inherited SolutionSequenceTests cases run against the create override. A
 * CloseableCloser closes each builder and sequence in finally, even when an assertion fails.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.CloseableCloser;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.memory.MemoryPools;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionComparator;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;
import com.selrobex.drasator.plan.eval.operator.util.DiskSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.SortedDiskSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.SortedUnsafeSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.UnsafeSolutionSequence;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class FlowingSolutionBuilderTests extends SolutionSequenceTests {

	@Test
	public void testSortedBuilderCanStartElsewhere() throws Exception {
		CloseableCloser aCloser = CloseableCloser.create();
		try {
			// With a memory limit of 0, Storage.OffHeap and 1024 off-heap bytes, build is expected
			// to give the unsafe sorted form for a single solution.
			SolutionSequence.SortedBuilder aBuilder = aCloser.register(SolutionSequences.flowingSortedBuilder(new SolutionComparator(0), false, MemoryPools.system(), 0, 1024L, SolutionSequences.Storage.OffHeap));

			aBuilder.add(Solutions.create(1));
			SolutionSequence.SortedSolutionSequence aSequence = aCloser.register(aBuilder.build());

			Assert.assertTrue(aSequence instanceof SortedUnsafeSolutionSequence);
		}
		finally {
			aCloser.close();
		}
	}

	@Test
	public void testUnsortedBuilderCanStartElsewhere() throws Exception {
		CloseableCloser aCloser = CloseableCloser.create();
		try {
			// Same setup without sorting; the expected result is the unsafe unsorted sequence.
			SolutionSequence.Builder aBuilder = aCloser.register(SolutionSequences.flowingBuilder(MemoryPools.system(), 0, 1024L, SolutionSequences.Storage.OffHeap));

			aBuilder.add(Solutions.create(1));
			SolutionSequence aSequence = aCloser.register(aBuilder.build());

			Assert.assertTrue(aSequence instanceof UnsafeSolutionSequence);
		}
		finally {
			aCloser.close();
		}
	}

	@Test
	public void testCompletedSortedFlow() throws Exception {

		CloseableCloser aCloser = CloseableCloser.create();
		try {
			List<Solution> aSolns = Lists.newArrayList(TestUtil.buildRandomSolutions(5, 50, Integer.MAX_VALUE));

			SolutionComparator aSolutionComparator = new SolutionComparator(0);

			// The input is sorted with the same comparator first, so the list comparison below can
			// expect the sequence to iterate in that order.
			Collections.sort(aSolns, aSolutionComparator);

			// Both limits are ten times the size of one solution from Solutions.sizeOf(5) and
			// offHeapSizeOf(5). Once the input exceeds that, the builder moves past memory and
			// off-heap to disk, which the instanceof assertion checks.
			long memSize = Solutions.sizeOf(5);
			long heapSize = Solutions.offHeapSizeOf(5);

			SolutionSequence.SortedBuilder aBuilder = SolutionSequences.flowingSortedBuilder(aSolutionComparator, false, MemoryPools.system(), 10*memSize, 10*heapSize, SolutionSequences.Storage.Memory);

			aCloser.register(aBuilder);

			SolutionSequences.addAll(aBuilder, aSolns);

			SolutionSequence.SortedSolutionSequence aSequence = aBuilder.build();

			aCloser.register(aSequence);

			Assert.assertTrue(aSequence instanceof SortedDiskSolutionSequence);

			List<Solution> aContents = Iterations.list(aSequence.iteration());

			// Comparing lists checks order as well as content after the spill to disk.
			Assert.assertEquals(aSolns, aContents);
		}
		finally {
			aCloser.close();
		}
	}

	@Test
	public void testCompleteFlow() throws Exception {

		CloseableCloser aCloser = CloseableCloser.create();
		try {
			List<Solution> aSolns = Lists.newArrayList(TestUtil.buildRandomSolutions(5, 50, Integer.MAX_VALUE));

			long memSize = Solutions.sizeOf(5);
			long heapSize = Solutions.offHeapSizeOf(5);

			// Unsorted flow with the same limits; the list comparison at the end asserts that
			// insertion order survives the move to disk.
			SolutionSequence.Builder aBuilder = SolutionSequences.flowingBuilder(MemoryPools.system(), 10*memSize, 10*heapSize, SolutionSequences.Storage.Memory);

			aCloser.register(aBuilder);

			SolutionSequences.addAll(aBuilder, aSolns);

			SolutionSequence aSequence = aBuilder.build();

			aCloser.register(aSequence);

			Assert.assertTrue(aSequence instanceof DiskSolutionSequence);

			List<Solution> aContents = Iterations.list(aSequence.iteration());

			Assert.assertEquals(aSolns, aContents);
		}
		finally {
			aCloser.close();
		}
	}

	/**
	 * Factory for the inherited tests: 1024-byte limits, starting in memory.
	 */
	@Override
	protected SolutionSequence create(final Iterable<Solution> theSolns) throws Exception {
		return SolutionSequences.addAll(SolutionSequences.flowingBuilder(MemoryPools.system(), 1024L, 1024L, SolutionSequences.Storage.Memory), theSolns).build();
	}
}
