package com.selrobex.drasator.index.dictionary;

import static org.junit.Assert.assertEquals;

import com.drasator.stark.Datatype;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.XSD;

import java.math.BigInteger;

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

	@Test
	public void integerBeyondTheLongRangeIsNotInlined() {
		// 2^64 - 2 would read back as -2 if its low 64 bits were inlined
		long aId = ValueInlinerFactory.create().inline(Values.literal(new BigInteger("18446744073709551614"), Datatype.INTEGER));
		assertEquals(ValueInliner.NOT_INLINABLE, aId);
	}
}
