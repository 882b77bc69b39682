package com.selrobex.drasator.plan.eval;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

/**
 * Merging the sorted graph ids of a dataset's default and named graphs (-1 the default graph) into one sorted list.
 */
public class QueryDatasetTranslatorsTest {

	@Test
	public void defaultGraphInBothListsIsKeptOnceWithTheNamedGraphs() {
		assertArrayEquals(new long[] { -1, 3, 5 }, QueryDatasetTranslators.mergeSortedUnique(new long[] { -1, 5 }, new long[] { -1, 3 }));
	}
}
