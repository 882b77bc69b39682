/*
 * Checks that an aggregate ternary updater over a base index holding one quad reports a delete of
 * that quad as REMOVED, and a following insert of the same quad as ADDED.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Options;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Additions and removals recorded against a base ternary index.
 */
public class AggregateTernaryIndexUpdaterTest {

	@Test
	public void addingAQuadPendingRemovalIsAnAddition() throws Exception {
		final Quad aQuad = Quads.create(1, 2, 3);
		final TernaryIndex aBase = new TernaryIndexImpl(SortedArray.build(new Quad[] { aQuad }, IndexComparators.Quads.SPO), IndexOrder.SPO);
		// Both pending update runs start empty, so the results depend only on the base index and
		// the two calls below.
		final IndexUpdater<Quad> aUpdater = new AggregateTernaryIndexUpdater(aBase, IndexUpdateFunctions.<Quad>insert(),
		                                                                     SortedArray.build(new Quad[0], IndexComparators.Quads.SPO).update(Options.empty()),
		                                                                     SortedArray.build(new Quad[0], IndexComparators.Quads.SPO).update(Options.empty()));

		assertEquals(IndexUpdater.Result.REMOVED, aUpdater.value(aQuad, IndexUpdateFunctions.<Quad>delete()));
		// After the delete the quad is pending removal, and inserting it again must be reported as
		// ADDED rather than ignored.
		assertEquals(IndexUpdater.Result.ADDED, aUpdater.value(aQuad, IndexUpdateFunctions.<Quad>insert()));
	}
}
