/*
 * Adapts a DataOutput to the channel interface. Write drains the whole buffer into the output,
 * through the buffer's array when it has one and through a bounded chunk when it doesn't. Close
 * only clears a flag, which later writes check.
 */
package com.selrobex.common.io;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.WritableByteChannel;

/**
 * A {@link WritableByteChannel} that writes to a {@link DataOutput}. Closing it leaves the output open.
 */
public final class WritableByteChannelDataOutputAdapter implements WritableByteChannel {

	private static final int CHUNK = 8192;

	private final DataOutput mOutput;

	private boolean mOpen = true;

	public WritableByteChannelDataOutputAdapter(DataOutput theOutput) {
		mOutput = theOutput;
	}

	@Override
	public int write(ByteBuffer theSource) throws IOException {
		if (!mOpen) {
			throw new ClosedChannelException();
		}
		final int aCount = theSource.remaining();
		if (theSource.hasArray()) {
			// The array write doesn't move the buffer, so the position is set to the limit by
			// hand. That marks every byte as consumed.
			mOutput.write(theSource.array(), theSource.arrayOffset() + theSource.position(), aCount);
			theSource.position(theSource.limit());
		}
		else {
			// A buffer without an array goes through a scratch array of at most 8192 bytes. For
			// example, 20000 bytes are written as 8192, 8192 and 3616.
			final byte[] aChunk = new byte[Math.min(CHUNK, aCount)];
			while (theSource.hasRemaining()) {
				final int aLength = Math.min(aChunk.length, theSource.remaining());
				theSource.get(aChunk, 0, aLength);
				mOutput.write(aChunk, 0, aLength);
			}
		}
		// Every remaining byte is written, so the count is what remained on entry.
		return aCount;
	}

	@Override
	public boolean isOpen() {
		return mOpen;
	}

	@Override
	public void close() {
		mOpen = false;
	}
}
