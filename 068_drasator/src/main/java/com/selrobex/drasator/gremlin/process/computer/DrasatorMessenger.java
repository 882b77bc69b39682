/*
 * Gives one vertex's program a view of a shared message board. Sending posts the message with this
 * vertex as sender. Receiving gathers, for each message scope on the board, the queued messages
 * that reach this vertex. For a local scope, the incident traversal is run from this vertex in
 * reverse, and each edge's messages pass through the scope's edge function; other scopes read the
 * queue stored under this vertex directly.
 */
package com.selrobex.drasator.gremlin.process.computer;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.tinkerpop.gremlin.process.computer.MessageScope;
import org.apache.tinkerpop.gremlin.process.computer.Messenger;
import org.apache.tinkerpop.gremlin.process.computer.util.VertexProgramHelper;
import org.apache.tinkerpop.gremlin.process.traversal.Step;
import org.apache.tinkerpop.gremlin.process.traversal.Traversal;
import org.apache.tinkerpop.gremlin.process.traversal.step.map.VertexStep;
import org.apache.tinkerpop.gremlin.process.traversal.step.sideEffect.StartStep;
import org.apache.tinkerpop.gremlin.process.traversal.util.TraversalHelper;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.util.iterator.MultiIterator;

/**
 * A Drasator specific implementation of the {@link Messenger}.
 *
 */
final class DrasatorMessenger<M> implements Messenger<M> {

	private final Vertex mVertex;

	private final DrasatorMessageBoard<M> mMsgBoard;

	/**
	 * Both arguments are required; Guava's checkNotNull throws NullPointerException with the
	 * message naming which one was null.
	 */
	public DrasatorMessenger(final Vertex theVertex, final DrasatorMessageBoard<M> theMsgBoard) {
		Preconditions.checkNotNull(theVertex, "the Vertex can't be null in DrasatorMessenger");
		Preconditions.checkNotNull(theMsgBoard, "the MessageBoard can't be null in DrasatorMessenger");

		mVertex = theVertex;
		mMsgBoard = theMsgBoard;
	}

	@Override
	public Iterator<M> receiveMessages() {
		// Iterate through the scopes and get the messages.
		final MultiIterator<M> aMultiIterator = new MultiIterator<>();

		// Messages from every scope are chained into one iterator, and each scope's part is only
		// evaluated as the caller iterates.
		for (final MessageScope theMsgScope : mMsgBoard.getMessageScopes()) {
			if (theMsgScope instanceof MessageScope.Local) {
				final MessageScope.Local<M> aLocalMessageScope = (MessageScope.Local<M>) theMsgScope;

				// The scope's traversal is cloned before a start step is prepended and it is
				// reversed, so the traversal held by the scope stays unchanged for other vertices.
				final Traversal.Admin<Vertex, Edge> aIncidentTraversal = setVertexStart(((Traversal) aLocalMessageScope.getIncidentTraversal().get()).asAdmin().clone(),
				                                                                        mVertex);
				// The direction is read before the traversal is reversed; on each reversed edge it
				// picks the endpoint whose queue is looked up.
				final Direction aDirection = getDirection(aIncidentTraversal);
			    // This one-element holder lets the later edge-function map see the current edge;
			    // in this sequential stream, each edge's messages are flattened and mapped before
			    // the next edge is read.
			    final Edge[] aEdge = new Edge[1];
				aMultiIterator.addIterator(StreamSupport.stream(Spliterators.spliteratorUnknownSize(VertexProgramHelper.reverse(aIncidentTraversal),
				                                   Spliterator.IMMUTABLE | Spliterator.SIZED),false)
				                       .map((e) -> {
									   Map receivedMessages = mMsgBoard.getReceivedMessages();
										aEdge[0] =  e;
				                        // A vertex with no queue on the board yields null here,
				                        // which the next filter drops, so that edge contributes no
				                        // messages.
				                        return (Queue<M>) receivedMessages.get(e.vertices(aDirection).next());
								   }).filter(q -> null!=q)
				                       .flatMap(Collection::stream)
				                       .map(message -> aLocalMessageScope.getEdgeFunction().apply(message, aEdge[0]))
				                       .iterator());
			} else {
				// Non-local scopes skip edges entirely: the result is the queue stored for this
				// vertex itself, or nothing when it has none.
				aMultiIterator.addIterator(Stream.of(mVertex).map(mMsgBoard.getReceivedMessages()::get).filter(aMsg -> aMsg != null).flatMap(Collection::stream).iterator());
			}
		}

		return aMultiIterator;
	}

	@Override
	public void sendMessage(final MessageScope theMessageScope, final M theMessage) {
		// Delivery is left to the board; this only records this vertex as the sender together with
		// the scope.
		mMsgBoard.postMessage(mVertex, theMessageScope, theMessage);
	}

	private static <T extends Traversal.Admin<Vertex, Edge>> T setVertexStart(final Traversal.Admin<Vertex, Edge> theIncidentTraversal, final Vertex theVertex) {
		// Index 0 puts the start step first, so the cloned traversal begins from this vertex.
		theIncidentTraversal.addStep(0, (Step) new StartStep<>(theIncidentTraversal, theVertex));

		return (T) theIncidentTraversal;
	}

	private static Direction getDirection(final Traversal.Admin<Vertex, Edge> theIncidentTraversal) {
		// Uses the last VertexStep; Optional.get throws NoSuchElementException if there is none,
		// so a local scope's traversal must contain one.
		final VertexStep step = TraversalHelper.getLastStepOfAssignableClass(VertexStep.class, theIncidentTraversal).get();

		return step.getDirection();
	}
}
