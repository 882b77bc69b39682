package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.memory.MemoryPool;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

import org.junit.Test;

import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

/**
 * A table builder whose memory was taken from a pool, handing that memory to the table it builds.
 */
public class HeapAllocationTrackingTableBuilderTest {

	@Test
	public void builtTableAndResetBuilderReturnTheAllocationOnce() throws Exception {
		final MemoryPool aPool = mock(MemoryPool.class);
		final HeapAllocationTrackingTableBuilder aBuilder = new HeapAllocationTrackingTableBuilder(mock(SolutionTable.SolutionTableBuilder.class, RETURNS_MOCKS), aPool, 100);
		final SolutionTable aTable = aBuilder.build();
		aBuilder.reset();
		aTable.close();
		aBuilder.close();
		verify(aPool).free(100);
	}
}
