/*
 * Checks that IndexOrder.getOrder returns null for a field sequence matching no order, here one
 * that repeats C, and that flipBinary maps SP_NOC to PS_NOC.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.index.IndexOrder.Field;
import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * Looking up index orders by their fields, and flipping them.
 */
public class IndexOrderTest {

	@Test
	public void fourFieldsOfNoOrderFindNothing() {
		assertNull(IndexOrder.getOrder(new Field[] { Field.C, Field.S, Field.P, Field.C }));
	}

	@Test
	public void flipBinaryOfANoContextOrderSwapsItsFields() {
		assertSame(IndexOrder.PS_NOC, IndexOrder.SP_NOC.flipBinary());
	}
}
