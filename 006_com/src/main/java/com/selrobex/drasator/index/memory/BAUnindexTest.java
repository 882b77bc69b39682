/*
 * Runs the shared unary index tests against in-memory unary indexes, created by MemIndexUtils for
 * whichever index order each inherited test asks for.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.MutableUnaryIndex;
import com.selrobex.drasator.index.UnaryIndexTests;

/**
 * <p>Unary index represented as a sorted array</p>
 *
 */
public class BAUnindexTest extends UnaryIndexTests {

	@Override
	protected MutableUnaryIndex createUnaryIndex(IndexOrder theOrder) throws Exception {
		return MemIndexUtils.createUnaryIndex(theOrder);
	}
}
