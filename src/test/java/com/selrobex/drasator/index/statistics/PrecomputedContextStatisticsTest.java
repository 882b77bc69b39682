package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.index.IndexReader;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class PrecomputedContextStatisticsTest {

	/**
	 * With all the data in one graph, that graph's size is the size of the data, not the count of graphs.
	 */
	@Test
	public void singleGraphSizeIsTheDataSize() {
		final IndexReader aReader = mock(IndexReader.class);
		when(aReader.estimatedSize()).thenReturn(100L);

		assertEquals(100L, new PrecomputedContextStatistics(5L).getContextSize(aReader, 5L));
	}
}
