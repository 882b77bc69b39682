package com.selrobex.drasator.index;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The index orders a database is built with follow its aggregate-index setting.
 */
public class IndexStrategyTest {

	@Test
	public void aggregateSettingChoosesTheCountIndexes() {
		final IndexStrategy aOff = IndexStrategy.fromOptions(AggregateIndexes.Off);
		assertEquals(IndexStrategy.NO_AGGREGATE_INDEXES, aOff);
		assertFalse(aOff.contains(IndexOrder.C));
		assertFalse(aOff.contains(IndexOrder.SC));

		final IndexStrategy aContext = IndexStrategy.fromOptions(AggregateIndexes.Context);
		assertTrue(aContext.contains(IndexOrder.C));
		assertFalse(aContext.contains(IndexOrder.SC));

		final IndexStrategy aOn = IndexStrategy.fromOptions(AggregateIndexes.On);
		assertTrue(aOn.contains(IndexOrder.C));
		assertTrue(aOn.contains(IndexOrder.SC));
		assertTrue(aOn.contains(IndexOrder.POC));
	}
}
