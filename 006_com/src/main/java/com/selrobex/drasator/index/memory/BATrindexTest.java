/*
 * Runs the shared ternary index tests against an index built from a sorted array of the given
 * quads. The array is ordered by the inherited comparator mComp and read in SPO order.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.index.TernaryIndexTests;

/**
 * <p>Ternary index backed by a sorted array of quads</p>
 *
 */
public class BATrindexTest extends TernaryIndexTests {

	@Override
	protected TernaryIndex create(Quad... theElements) {
		return IndexUtils.createTernaryIndex(SortedArray.build(theElements, mComp), IndexOrder.SPO);
	}
}
