/*
 * Checks HeapDataOutput's copyFromLongArray over a byte array set as its memory: after a copy the
 * write position is where the next byte goes, and a copy is cut off at mWriteLimit.
 */
package com.selrobex.drasator.index.dictionary;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Writing into a heap buffer: values written one after another land one after another.
 */
public class HeapDataOutputTest {

	@Test
	public void writeAfterLongArrayCopyFollowsTheCopiedBytes() {
		final byte[] aBuffer = new byte[9];
		final HeapDataOutput aOutput = new HeapDataOutput();
		aOutput.mBufferMemoryAccessor.setMemory(aBuffer);
		aOutput.reset();

		// All eight bytes of -1L are 0xFF, so each of them reads as (byte) -1 whatever the byte
		// order.
		aOutput.copyFromLongArray(new long[] { -1L }, 0, 8);
		aOutput.writeByte(5);

		assertEquals(9, aOutput.mWrittenBytes);
		assertEquals((byte) -1, aBuffer[0]);
		assertEquals((byte) 5, aBuffer[8]);
	}

	@Test
	public void longArrayCopyStopsAtTheWriteLimit() {
		final byte[] aBuffer = new byte[8];
		final HeapDataOutput aOutput = new HeapDataOutput();
		aOutput.mBufferMemoryAccessor.setMemory(aBuffer);
		aOutput.reset();
		aOutput.mWriteLimit = 4;

		aOutput.copyFromLongArray(new long[] { -1L }, 0, 8);

		assertEquals(4, aOutput.mWrittenBytes);
		assertEquals((byte) 0, aBuffer[4]);
	}
}
