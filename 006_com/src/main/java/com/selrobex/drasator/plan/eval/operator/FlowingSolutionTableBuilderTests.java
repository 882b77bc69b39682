/*
 * Tests the flowing solution table builder in the same way as the sequence builders. One test
 * checks which table type build returns when storage starts off-heap. Another checks that a table
 * filled past tight limits ends on disk with all its solutions intact. The inherited
 * SolutionTableTests cases use the create override.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.CloseableCloser;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.memory.MemoryPools;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionTableTests;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;
import com.selrobex.drasator.plan.eval.operator.util.DiskSolutionTable;
import com.selrobex.drasator.plan.eval.operator.util.OffHeapSolutionTable;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class FlowingSolutionTableBuilderTests extends SolutionTableTests {

	@Test
	public void testUnsortedBuilderCanStartElsewhere() throws Exception {
		CloseableCloser aCloser = CloseableCloser.create();
		try {
			// With a memory limit of 0 and Storage.OffHeap, a single solution is expected to yield
			// an off-heap table.
			SolutionTable.SolutionTableBuilder aBuilder = aCloser.register(SolutionSequences.flowingTableBuilder(new int[] {0}, false, false, MemoryPools.system(), 0, 1024L, SolutionSequences.Storage.OffHeap));

			aBuilder.add(Solutions.create(1));
			SolutionTable aSequence = aCloser.register(aBuilder.build());

			Assert.assertTrue(aSequence instanceof OffHeapSolutionTable);
		}
		finally {
			aCloser.close();
		}
	}

	@Test
	public void testCompleteFlow() throws Exception {

		CloseableCloser aCloser = CloseableCloser.create();
		try {
			// Sets are used because the check compares contents only, not order; duplicates from
			// the generator collapse on both sides.
			Set<Solution> aSolns = Sets.newHashSet(TestUtil.buildRandomSolutions(5, 50, Integer.MAX_VALUE));

			long memSize = Solutions.sizeOf(5);
			long heapSize = Solutions.offHeapSizeOf(5);

			// Limits of ten solutions each force the move to disk.
			SolutionTable.SolutionTableBuilder aBuilder = SolutionSequences.flowingTableBuilder(new int[] {0}, false, false, MemoryPools.system(), 10*memSize, 10*heapSize, SolutionSequences.Storage.Memory);

			aCloser.register(aBuilder);

			SolutionSequences.addAll(aBuilder, aSolns);

			SolutionTable aSequence = aBuilder.build();

			aCloser.register(aSequence);

			Assert.assertTrue(aSequence instanceof DiskSolutionTable);

			Set<Solution> aContents = Iterations.set(aSequence.iteration());

			Assert.assertEquals(aSolns, aContents);
		}
		finally {
			aCloser.close();
		}
	}


	/**
	 * Factory for the inherited tests, keyed on int[]{3} rather than {0}, with 1024-byte limits
	 * starting in memory.
	 */
	@Override
	protected SolutionTable create(final Iterable<Solution> theIterable) throws OperatorException {
		return SolutionSequences.addAll(SolutionSequences.flowingTableBuilder(new int[]{3}, false, false, MemoryPools.system(), 1024, 1024, SolutionSequences.Storage.Memory), theIterable).build();
	}
}
