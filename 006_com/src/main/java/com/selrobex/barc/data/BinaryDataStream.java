package com.selrobex.barc.data;

import com.selrobex.barc.Protocol;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.google.common.io.ByteStreams;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

/**
 * The bytes of a stream (an RDF file, a backup) sent as {@link Protocol.BinaryMessage} packets of at most
 * {@link #CHUNK_SIZE} bytes each; the last packet, possibly empty, ends the sequence.
 */
public final class BinaryDataStream implements DataStream {

	/**
	 * 1 MiB, well under the 16 MiB frame limit with the packet's own fields.
	 */
	public static final int CHUNK_SIZE = 1 << 20;

	private final InputStream mInput;

	private final DefaultBigPacketFactory mFactory;

	private boolean mEnded = false;

	private BinaryDataStream(final InputStream theInput, final DefaultBigPacketFactory theFactory) {
		mInput = theInput;
		mFactory = theFactory;
	}

	public static BinaryDataStream of(final InputStream theInput, final DefaultBigPacketFactory theFactory) {
		return new BinaryDataStream(theInput, theFactory);
	}

	@Override
	public boolean hasNext() {
		return !mEnded;
	}

	@Override
	public Protocol.BigPacket next() throws IOException {
		if (mEnded) {
			throw new NoSuchElementException();
		}

		final byte[] aChunk = new byte[CHUNK_SIZE];
		final int aRead = ByteStreams.read(mInput, aChunk, 0, aChunk.length);

		// a short read means the stream is exhausted
		if (aRead < aChunk.length) {
			mEnded = true;
			mInput.close();
		}

		return mFactory.create(Protocol.BinaryMessage.newBuilder().setBytes(ByteString.copyFrom(aChunk, 0, aRead)).build(), mEnded);
	}

	@Override
	public void close() throws IOException {
		mEnded = true;
		mInput.close();
	}
}
