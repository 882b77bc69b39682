package com.selrobex.common.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Channel writes that write all the remaining bytes of a buffer, which one channel write may not.
 */
public final class Channels2 {

	private Channels2() {
		throw new AssertionError();
	}

	/**
	 * Writes the remaining bytes of the buffer at the channel's position.
	 */
	public static void writeFully(WritableByteChannel theChannel, ByteBuffer theBuffer) throws IOException {
		while (theBuffer.hasRemaining()) {
			theChannel.write(theBuffer);
		}
	}

	/**
	 * Writes the remaining bytes of the buffer at the given position of the file, leaving the channel's
	 * position as it is.
	 */
	public static void writeFullyAtPosition(FileChannel theChannel, ByteBuffer theBuffer, long thePosition) throws IOException {
		long aPosition = thePosition;
		while (theBuffer.hasRemaining()) {
			aPosition += theChannel.write(theBuffer, aPosition);
		}
	}
}
