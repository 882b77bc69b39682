package com.selrobex.drasator.gremlin.process.computer;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.tinkerpop.gremlin.process.computer.MessageScope;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * The messages of a vertex program between iterations: messages posted in one iteration are received in the next.
 * Posting and reading are safe from the worker threads.
 */
public final class DrasatorMessageBoard<M> {

	/**
	 * Messages sent in the current iteration, by sending vertex (Local scopes) or by receiving vertex (Global scopes)
	 */
	private Map<Vertex, Queue<M>> mSentMessages = new ConcurrentHashMap<>();

	/**
	 * Messages sent in the previous iteration, read in the current one
	 */
	private Map<Vertex, Queue<M>> mReceivedMessages = new ConcurrentHashMap<>();

	/**
	 * Scopes used in the current iteration
	 */
	private Set<MessageScope> mSentScopes = ConcurrentHashMap.newKeySet();

	/**
	 * Scopes the received messages were sent in
	 */
	private Set<MessageScope> mMessageScopes = ConcurrentHashMap.newKeySet();

	/**
	 * Posts a message from a vertex: with a local scope it is kept under the sender, and its receivers (the
	 * vertices at the other end of the scope's incident edges) find it there; with a global scope it is kept under
	 * each receiving vertex.
	 */
	public void postMessage(final Vertex theSender, final MessageScope theScope, final M theMessage) {
		mSentScopes.add(theScope);
		if (theScope instanceof MessageScope.Global) {
			for (Vertex aReceiver : ((MessageScope.Global) theScope).vertices()) {
				queue(aReceiver).add(theMessage);
			}
		}
		else {
			queue(theSender).add(theMessage);
		}
	}

	private Queue<M> queue(final Vertex theVertex) {
		return mSentMessages.computeIfAbsent(theVertex, v -> new ConcurrentLinkedQueue<>());
	}

	public Map<Vertex, Queue<M>> getReceivedMessages() {
		return mReceivedMessages;
	}

	public Set<MessageScope> getMessageScopes() {
		return mMessageScopes;
	}

	/**
	 * Ends an iteration: the messages sent in it become the ones received in the next
	 */
	public void completeIteration() {
		mReceivedMessages = mSentMessages;
		mMessageScopes = mSentScopes;
		mSentMessages = new ConcurrentHashMap<>();
		mSentScopes = ConcurrentHashMap.newKeySet();
	}
}
