package com.selrobex.barc.message;

import com.selrobex.barc.Protocol;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The message streams open on one connection, by message id: the decoder sends each arriving packet of a streamed
 * message to its stream, and a stream leaves the group once its last packet is in. Dictionaries that arrive before
 * their message's stream is open are kept, and go into the stream when it opens.
 */
public class MessageStreamGroupHandler {

	private final MessageStreamFactory mFactory;

	private final Map<UUID, MessageStream> mStreams = new ConcurrentHashMap<>();

	private final ListMultimap<UUID, Protocol.BigPacket> mDictionaries = ArrayListMultimap.create();

	@Inject
	public MessageStreamGroupHandler(final MessageStreamFactory theFactory) {
		mFactory = theFactory;
	}

	public boolean containsStream(final UUID theId) {
		return mStreams.containsKey(theId);
	}

	/**
	 * Opens the stream of the message, fed first with the dictionaries already received for it.
	 */
	public synchronized MessageStream openStream(final UUID theId) {
		final MessageStream aStream = mFactory.create(theId);
		for (Protocol.BigPacket aDictionary : removeDictionaries(theId)) {
			aStream.put(aDictionary);
		}
		mStreams.put(theId, aStream);
		return aStream;
	}

	/**
	 * Sends the packet to its message's stream; a packet ending the sequence closes the group's hold on it.
	 *
	 * @throws IllegalStateException if no stream is open for the message
	 */
	public void sendToStream(final UUID theId, final Protocol.BigPacket thePacket) {
		final MessageStream aStream = mStreams.get(theId);
		if (aStream == null) {
			throw new IllegalStateException("No stream open for message " + theId);
		}

		aStream.put(thePacket);

		if (aStream.isComplete()) {
			mStreams.remove(theId);
		}
	}

	public synchronized void putDictionary(final UUID theId, final Protocol.BigPacket theDictionary) {
		// A stream opened since the caller checked gets the dictionary at once.
		final MessageStream aStream = mStreams.get(theId);
		if (aStream != null) {
			aStream.put(theDictionary);
			return;
		}
		mDictionaries.put(theId, theDictionary);
	}

	/**
	 * The dictionaries received for the message and not yet used, which the group then forgets.
	 */
	public synchronized Collection<Protocol.BigPacket> removeDictionaries(final UUID theId) {
		return mDictionaries.removeAll(theId);
	}

	/**
	 * Closes every open stream, e.g. when the connection is closed.
	 */
	public synchronized void closeAll() {
		mStreams.values().forEach(MessageStream::close);
		mStreams.clear();
		mDictionaries.clear();
	}
}
