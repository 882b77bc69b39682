package com.selrobex.drasator.index.memory;

import com.selrobex.drasator.index.BinaryIndexTests;
import com.selrobex.drasator.index.MutableBinaryIndex;

/**
 * <p>Bimaps represented as one array sorted by {@link IndexOrder} and another array sorted by reverse {@link IndexOrder}</p>
 *
 */
public class BABindexTest extends BinaryIndexTests {

	/**
	 * The inherited binary index tests run against the memory index built here for ORDER.
	 */
	@Override
	protected MutableBinaryIndex createBinaryIndex()  throws Exception {
		return MemIndexUtils.createBinaryIndex(ORDER);
	}
}
