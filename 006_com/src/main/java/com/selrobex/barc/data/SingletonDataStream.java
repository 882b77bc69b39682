/*
 * Wraps one already built packet so it goes through the same DataStream interface as multi-packet
 * messages.
 */
package com.selrobex.barc.data;

import com.selrobex.barc.Protocol;

import java.util.NoSuchElementException;

/**
 * A message sent as one packet.
 */
public final class SingletonDataStream implements DataStream {

	private Protocol.BigPacket mPacket;

	private SingletonDataStream(final Protocol.BigPacket thePacket) {
		mPacket = thePacket;
	}

	public static SingletonDataStream of(final Protocol.BigPacket thePacket) {
		return new SingletonDataStream(thePacket);
	}

	@Override
	public boolean hasNext() {
		return mPacket != null;
	}

	@Override
	public Protocol.BigPacket next() {
		if (mPacket == null) {
			throw new NoSuchElementException();
		}
		final Protocol.BigPacket aPacket = mPacket;
		// Clearing the field makes hasNext() false after the single packet is taken.
		mPacket = null;
		return aPacket;
	}

	@Override
	public void close() {
		// Closing before next() drops the packet unsent.
		mPacket = null;
	}
}
