/*
 * Hands the packets of one streamed message from the thread calling put to the thread calling
 * take, through an unbounded blocking deque. The arrival of the last packet (mComplete) and its
 * reading (mFinished) are tracked apart, so a group can drop the stream while the reader still
 * drains it. close empties the deque and queues a sentinel, so a blocked take wakes with null.
 */
package com.selrobex.barc.message;

import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.PayloadDecoder;
import com.selrobex.barc.Protocol;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * A {@link MessageStream} over a blocking deque: the channel's thread puts the packets, the reader's thread takes
 * them, decoding each payload with the first {@link PayloadDecoder} that can.
 */
public final class BlockingDequeMessageStream implements MessageStream {

	/**
	 * Put by {@link #close()} to wake a waiting reader.
	 */
	private static final Protocol.BigPacket CLOSED = Protocol.BigPacket.getDefaultInstance();

	private final UUID mId;

	private final Set<PayloadDecoder> mDecoders;

	private final BlockingDeque<Protocol.BigPacket> mPackets = new LinkedBlockingDeque<>();

	/**
	 * Volatile, like the two flags below, since put and take run on different threads.
	 */
	private volatile boolean mComplete = false;

	private volatile boolean mFinished = false;

	private volatile boolean mClosed = false;

	@Inject
	public BlockingDequeMessageStream(@Assisted final UUID theId, final Set<PayloadDecoder> theDecoders) {
		mId = theId;
		// ImmutableSet keeps the given iteration order, and take uses the first decoder in that
		// order that accepts a packet.
		mDecoders = ImmutableSet.copyOf(theDecoders);
	}

	@Override
	public UUID getId() {
		return mId;
	}

	@Override
	public void put(final Protocol.BigPacket thePacket) {
		// completion is noted even on a closed stream, so that its group lets it go
		if (PacketUtils.isStreamComplete(thePacket)) {
			mComplete = true;
		}
		if (!mClosed) {
			mPackets.offer(thePacket);
		}
	}

	@Override
	public MessageLite take() throws IOException {
		if (mFinished || mClosed) {
			return null;
		}

		final Protocol.BigPacket aPacket;
		try {
			aPacket = mPackets.take();
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared;
			// InterruptedIOException lets the interruption leave through the IOException
			// signature.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while waiting for the next packet of " + mId);
		}

		if (aPacket == CLOSED) {
			return null;
		}

		// The last packet is still decoded and returned below; only the next call returns null.
		if (PacketUtils.isStreamComplete(aPacket)) {
			mFinished = true;
		}

		if (aPacket.getType() == PrimitiveTypes.ErrorType.value()) {
			// Set before throwing, so a later take returns null instead of blocking.
			mFinished = true;
			final Protocol.ErrorMessage aError = PacketUtils.decode(aPacket, Protocol.ErrorMessage.PARSER);
			throw new IOException(String.format("%s (error %d)", aError.getMessage(), aError.getError()));
		}

		try {
			for (PayloadDecoder aDecoder : mDecoders) {
				if (aDecoder.canDecode(aPacket)) {
					return aDecoder.decode(aPacket);
				}
			}
		}
		catch (DecodingException e) {
			throw new IOException(e);
		}

		throw new IOException("No decoder for packets of type " + aPacket.getType());
	}

	@Override
	public boolean isFinished() {
		return mFinished;
	}

	@Override
	public boolean isComplete() {
		return mComplete;
	}

	@Override
	public void close() {
		mClosed = true;
		// Clearing first drops unread packets, so the sentinel is the next item taken.
		mPackets.clear();
		mPackets.offer(CLOSED);
	}
}
