/*
 * Builds serialized literals by hand, each a datatype id as an int, a zero byte and then the
 * value, and checks that ByteWisedLiteralComparator.EXTENDED compares an int and a double by their
 * numeric values.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.index.disk.statistics.ByteArrayReader;
import com.selrobex.drasator.index.disk.statistics.ByteArrayWriter;
import com.drasator.stark.Datatype;

import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Serialized literals of different numeric datatypes compare by value.
 */
public class ByteWisedLiteralComparatorTest {

	private static ByteArrayReader intLiteral(final int theValue) throws IOException {
		// 9 bytes: 4 for the datatype id, 1 for the zero byte and 4 for the int.
		final ByteArrayWriter aWriter = new ByteArrayWriter(9);
		aWriter.writeInt(Datatype.INT.getId());
		aWriter.writeByte((byte) 0);
		aWriter.writeInt(theValue);
		return new ByteArrayReader(aWriter.asArray());
	}

	private static ByteArrayReader doubleLiteral(final double theValue) throws IOException {
		// 13 bytes: 4 for the datatype id, 1 for the zero byte and 8 for the double.
		final ByteArrayWriter aWriter = new ByteArrayWriter(13);
		aWriter.writeInt(Datatype.DOUBLE.getId());
		aWriter.writeByte((byte) 0);
		aWriter.writeDouble(theValue);
		return new ByteArrayReader(aWriter.asArray());
	}

	@Test
	public void intComparesWithDoubleByValue() throws IOException {
		// The result has to be exactly 1 or -1: 5 is above 2.5 and 2 is below it.
		assertEquals(1, ByteWisedLiteralComparator.EXTENDED.compare(intLiteral(5), doubleLiteral(2.5), (byte) 3, (byte) 3).intValue());
		assertEquals(-1, ByteWisedLiteralComparator.EXTENDED.compare(intLiteral(2), doubleLiteral(2.5), (byte) 3, (byte) 3).intValue());
	}
}
