package com.selrobex.drasator.index;

import com.selrobex.drasator.index.IndexOrder.Field;
import org.junit.Test;

import static org.junit.Assert.assertNull;

/**
 * Looking up index orders by their fields.
 */
public class IndexOrderTest {

	@Test
	public void fourFieldsOfNoOrderFindNothing() {
		assertNull(IndexOrder.getOrder(new Field[] { Field.C, Field.S, Field.P, Field.C }));
	}
}
