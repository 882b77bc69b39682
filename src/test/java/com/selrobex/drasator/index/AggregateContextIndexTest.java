package com.selrobex.drasator.index;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A context index made of a base index and pending updates: its sum counts the quads of both.
 */
public class AggregateContextIndexTest {

	@Test
	public void sumAddsTheCountsOfTheUpdates() {
		final ContextIndex aBase = new ContextIndexImpl(SortedArray.build(new ContextCount[] { ContextCounts.create(5L, 1L) }, IndexComparators.Contexts.get()));
		final SortedArray<ContextCount> aUpdates = SortedArray.build(new ContextCount[] { ContextCounts.create(3L, 2L) }, IndexComparators.Contexts.get());

		assertEquals(8L, new AggregateContextIndex(aBase, aUpdates).sum());
	}
}
