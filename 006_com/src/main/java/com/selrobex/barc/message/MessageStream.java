package com.selrobex.barc.message;

import com.selrobex.barc.Protocol;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.util.UUID;

/**
 * The packets of one streamed message as they arrive, read as the messages their payloads hold (graphs, solutions,
 * dictionaries, chunks of bytes...). The reader blocks until the next packet has arrived.
 */
public interface MessageStream {

	UUID getId();

	/**
	 * Adds an arrived packet.
	 */
	void put(Protocol.BigPacket thePacket);

	/**
	 * The message of the next packet, waiting for it to arrive; null once the packet ending the sequence has been
	 * read, or the stream is closed.
	 *
	 * @throws IOException if the sender reported an error instead, or a payload can't be read
	 */
	MessageLite take() throws IOException;

	/**
	 * Whether the packet ending the sequence has been read.
	 */
	boolean isFinished();

	/**
	 * Whether the packet ending the sequence has arrived (it may not be read yet).
	 */
	boolean isComplete();

	/**
	 * Stops the stream: packets not read are dropped, and readers get null.
	 */
	void close();
}
