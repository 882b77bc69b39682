package com.selrobex.drasator.index.dictionary;

import static org.junit.Assert.assertEquals;

import com.drasator.stark.Values;
import com.drasator.stark.vocabs.XSD;

import org.junit.Test;

/**
 * Literals inlined into ids read back as the same value.
 */
public class ValueInlinerTest {

	@Test
	public void integerBeyondDoublePrecisionKeepsItsValue() {
		ValueInliner aInliner = ValueInlinerFactory.create();
		long aId = aInliner.inline(Values.literal("9007199254740993", XSD.INTEGER));
		assertEquals("9007199254740993", aInliner.extract(aId).label());
	}
}
