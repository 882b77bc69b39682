package com.selrobex.barc.data;

import com.selrobex.barc.Protocol;

import java.io.Closeable;
import java.io.IOException;

/**
 * The packets that one encoded message is sent as, produced as they are sent: a message too big for one packet
 * (a graph, query results, a file) becomes a stream of packets with the same id, the last one ending the sequence.
 */
public interface DataStream extends Closeable {

	/**
	 * Whether another packet follows.
	 */
	boolean hasNext() throws IOException;

	/**
	 * The next packet; {@link java.util.NoSuchElementException} when there is none.
	 */
	Protocol.BigPacket next() throws IOException;

	/**
	 * Releases what the stream reads from; further packets are not produced.
	 */
	@Override
	void close() throws IOException;
}
