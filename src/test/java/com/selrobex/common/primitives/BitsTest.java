/*
 * Packs several bit fields into one long with Bits.setBits, then reads them back with extractBits
 * and isSet to show that each field keeps its value and leaves its neighbours alone.
 */
package com.selrobex.common.primitives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BitsTest {

	@Test
	public void fieldsRoundTripWithoutTouchingTheirNeighbours() {
		long aValue = Bits.setBits(0L, 2026, 10, 23);
		aValue = Bits.setBits(aValue, 12, 23, 27);
		// Bit 62 is set and bit 63 is not, so the upper bound of this range is exclusive.
		aValue = Bits.setBits(aValue, 62, 63);

		assertEquals(2026, Bits.extractBits(aValue, 10, 23));
		assertEquals(12, Bits.extractBits(aValue, 23, 27));
		assertTrue(Bits.isSet(aValue, 62));
		assertFalse(Bits.isSet(aValue, 63));
		assertEquals(0, Bits.extractBits(aValue, 0, 10));
	}

	@Test
	public void setBitsDropsBitsBeyondTheField() {
		// The field from 4 to 7 is 3 bits wide, so 0b1101 keeps only its low bits 0b101, shifted
		// left by 4.
		assertEquals(0b101L << 4, Bits.setBits(0L, 0b1101L, 4, 7));
	}

	@Test
	public void signOfANarrowFieldIsRestoredWithTheMask() {
		long aField = Bits.extractBits(Bits.setBits(0L, -3L, 20, 27), 20, 27);

		if (Bits.isSet(aField, 6)) {
			// -3 stored in the 7-bit field 20..27 reads back as 0b1111101. Bit 6 is its sign, so
			// ORing the bits above the field restores -3.
			aField |= ~Bits.bitMask(0, 6);
		}

		assertEquals(-3L, aField);
	}
}
