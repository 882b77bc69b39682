/*
 * Executes graph store requests against a database. handleMessage dispatches on the message's
 * numeric type value to one of five handlers. Each handler binds the current Shiro subject to the
 * thread and replies false if the kernel does not list the target database. Otherwise it opens a
 * connection and checks via contextExists whether the target graph exists, then reads, clears,
 * replaces or appends and replies. In a finally block, each handler unbinds the subject and closes
 * the connection unless the connection was handed to a streaming result. Get, delete and head
 * receive a Resource from the route decoder; modify and append receive a ResourceAndGraphList.
 */
package com.selrobex.drasator.protocols.http.server.spec;

import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.http.ResourceAndGraphList;
import com.selrobex.drasator.protocols.server.ConnectionFinishGraphQueryResult;
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.selrobex.drasator.query.Query;
import com.google.common.base.Throwables;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.util.ThreadContext;
import org.openrdf.model.Resource;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;

/**
 * Server function handling the graph store protocol messages: get, modify, append, delete and head.
 */
public final class GraphStoreAPIServerFunction extends KernelServerFunction {

	/**
	 * The kernel comes through a Provider and is fetched via mKernel.get() inside each handler,
	 * not at construction.
	 */
	@Inject
	protected GraphStoreAPIServerFunction(Provider<Kernel> theKernel) {
		super(theKernel);
	}

	@Override
	public Range<Integer> getMessageRange() {
		// Message values this function claims; canHandle checks membership the same way.
		return GraphStoreMessageType.VALUE_RANGE;
	}

	@Override
	public boolean canHandle(MessageType theType) {
		return GraphStoreMessageType.contains(theType);
	}

	@Override
	public void handleMessage(Message<SPECMessageContext, ?> thePacket, Channel theChannel) throws Exception {
		// Values 600 to 604 each map to one handler; any other value falls to default and is
		// ignored without a reply.
		switch(thePacket.getMessageType().value()) {
			case 600:
				getGraphStore(thePacket, theChannel);
				break;
			case 601:
				modifyGraphStore(thePacket, theChannel);
				break;
			case 602:
				appendGraphStore(thePacket, theChannel);					
				break;
			case 603:
				deleteGraphStore(thePacket, theChannel);
				break;
			case 604:
				checkGraphStore(thePacket, theChannel);
				break;
			default:
				break;
		}
	}

	private void getGraphStore(Message<SPECMessageContext, ?> thePacket, Channel theChannel) throws Exception {
		SPECMessageContext aCxt = thePacket.getContext();
		Resource aResource = (Resource) thePacket.getObject();

		boolean setContext = false;
		
		String aQuery = null;

		// A named graph gets a query with a GRAPH pattern whose ?g is bound below; null or the
		// default graph gets a plain pattern with no GRAPH clause.
		if (aResource != null && !aResource.equals(Contexts.DEFAULT)) {
			setContext = true;
			aQuery = "CONSTRUCT { ?s ?p ?o } WHERE { GRAPH ?g { ?s ?p ?o } }";
		}
		else {
			aQuery = "CONSTRUCT { ?s ?p ?o } WHERE { ?s ?p ?o }";			
		}

		DatabaseConnection aConn = null;
		try {
			// Makes the caller's subject visible to work done on this thread; the finally block
			// unbinds it on every exit path.
			ThreadContext.bind(SecurityUtils.getSubject());

			// Unknown database: replies false and returns, and the finally block still unbinds the
			// subject; aConn is still null, so nothing is closed.
			if (!mKernel.get().list().contains(aCxt.getDatabase())) {
				sendBoolResponse(thePacket.getId(), theChannel, aCxt, thePacket.getMessageType(), false);
				return;
			}
			
			aConn = getConnection(aCxt, true);

			// A null resource counts as existing, and contextExists also treats default and ALL as
			// existing without querying.
			boolean aContextExisted = aResource == null || contextExists(aConn, aResource);

			if (aContextExisted) {
				Query<GraphQueryResult> aIndexQuery = aConn.createQuery(aQuery, "tag:drasator:api:");

				if (setContext) {
					aIndexQuery.parameter("g", aResource);
				}

				// The connection passes to the result here; clearing aConn after the write stops
				// the finally block from closing it while results are still being streamed.
				ConnectionFinishGraphQueryResult aResult = new ConnectionFinishGraphQueryResult(aIndexQuery.execute(), aConn);
				theChannel.writeAndFlush(Message.create(thePacket.getId(), RDFTypes.GraphResult, RDFTypes.GraphResult, thePacket.getContext(), aResult));
				// the result now owns the connection and closes it when streaming finishes
				aConn = null;
			}
			else {
				// A missing named graph is answered with an empty graph rather than an error.
				theChannel.writeAndFlush(Message.create(thePacket.getId(), RDFTypes.GraphResult, RDFTypes.GraphResult, thePacket.getContext(), Graphs.newGraph()));				
			}

			
		}
		catch (Exception e) {
			// DrasatorException passes through unchanged; any other exception is wrapped in one,
			// so callers see a single exception type.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			ThreadContext.unbindSubject();
			if (aConn != null) {
				aConn.close();
			}
		}
	}

	private void deleteGraphStore(Message<SPECMessageContext, ?> thePacket, Channel theChannel) throws Exception {
		SPECMessageContext aCxt = thePacket.getContext();
		Resource aResource = (Resource) thePacket.getObject();

		DatabaseConnection aConn = null;
		try {
			ThreadContext.bind(SecurityUtils.getSubject());

			if (!mKernel.get().list().contains(aCxt.getDatabase())) {
				sendBoolResponse(thePacket.getId(), theChannel, aCxt, thePacket.getMessageType(), false);
				return;
			}

			// The same open/check/act sequence as getGraphStore; the connection stays owned here
			// and is closed in finally.
			aConn = getConnection(aCxt, true);

			final boolean contextExisted = aResource == null || contextExists(aConn, aResource);
			// Clearing runs only when the graph exists; null maps to Contexts.DEFAULT. The reply
			// is true after clearing and false for a missing named graph, where nothing is
			// touched.
			if (contextExisted) {
				aConn.begin();
				aConn.clearContext(aResource != null ? aResource : Contexts.DEFAULT);
				aConn.commit();
			}
			sendBoolResponse(thePacket.getId(), theChannel, aCxt, thePacket.getMessageType(), contextExisted);
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			ThreadContext.unbindSubject();
			if (aConn != null) {
				aConn.close();
			}
		}
	}

	private void checkGraphStore(Message<SPECMessageContext, ?> thePacket, Channel theChannel) throws Exception {
		SPECMessageContext aCxt = thePacket.getContext();
		Resource aResource = (Resource) thePacket.getObject();

		DatabaseConnection aConn = null;

		try {
			ThreadContext.bind(SecurityUtils.getSubject());

			if (!mKernel.get().list().contains(aCxt.getDatabase())) {
				sendBoolResponse(thePacket.getId(), theChannel, aCxt, thePacket.getMessageType(), false);
				return;
			}
			
			aConn = getConnection(aCxt, true);

			// A pure existence check with no transaction, answered as a boolean.
			final boolean contextExisted = aResource == null || contextExists(aConn, aResource);

			sendBoolResponse(thePacket.getId(), theChannel, aCxt, thePacket.getMessageType(), contextExisted);
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			ThreadContext.unbindSubject();
			if (aConn != null) {
				aConn.close();
			}
		}
	}

	private void modifyGraphStore(Message<SPECMessageContext, ?> thePacket, Channel theChannel) throws Exception {
		SPECMessageContext aCxt = thePacket.getContext();

		ResourceAndGraphList aResourceAndGraph = (ResourceAndGraphList) thePacket.getObject();

		Resource aResource = aResourceAndGraph.getResource();

		// Only the first decoded source is written; further multipart parts are not added here.
		StatementSource aSource = aResourceAndGraph.getGraphList().get(0);

		DatabaseConnection aConn = null;

		try {
			ThreadContext.bind(SecurityUtils.getSubject());

			if (!mKernel.get().list().contains(aCxt.getDatabase())) {
				sendBoolResponse(thePacket.getId(), theChannel, aCxt, thePacket.getMessageType(), false);
				return;
			}
			
			aConn = getConnection(aCxt, true);

			boolean contextExisted = aResource == null || contextExists(aConn, aResource);

			// Clearing and adding happen between one begin and one commit, so the old contents and
			// the new ones are written in the same transaction.
			aConn.begin();
			if (contextExisted) {
				aConn.clearContext(aResource != null ? aResource : Contexts.DEFAULT);
			}

			aConn.add(aSource);
			aConn.commit();

			if (contextExisted) {
				sendBoolResponse(thePacket.getId(), theChannel, aCxt, thePacket.getMessageType(), contextExisted);
			}
			else {
				sendStringResponse(theChannel, thePacket.getId(), aCxt, thePacket.getMessageType(), aResource.stringValue());
			}
	
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			ThreadContext.unbindSubject();
			if (aConn != null) {
				aConn.close();
			}
		}
	}

	private void appendGraphStore(Message<SPECMessageContext, ?> thePacket, Channel theChannel) throws Exception {
		SPECMessageContext aCxt = thePacket.getContext();

		ResourceAndGraphList aResourceAndGraph = (ResourceAndGraphList) thePacket.getObject();

		Resource aResource = aResourceAndGraph.getResource();

		List<StatementSource> aSources = aResourceAndGraph.getGraphList();

		DatabaseConnection aConn = null;

		try {
			ThreadContext.bind(SecurityUtils.getSubject());

			if (!mKernel.get().list().contains(aCxt.getDatabase())) {
				sendBoolResponse(thePacket.getId(), theChannel, aCxt, thePacket.getMessageType(), false);
				return;
			}

			aConn = getConnection(aCxt, true);

			// Appending requires the graph to exist: POST to an absent named graph writes nothing
			// and replies false.
			boolean contextExists = aResource == null || contextExists(aConn, aResource);

			if (contextExists) {
				aConn.begin();

				// All sources, one per multipart part, go into a single transaction.
				for (StatementSource ss : aSources) {
					aConn.add(ss);
				}

				aConn.commit();
			}

			sendBoolResponse(thePacket.getId(), theChannel, aCxt, thePacket.getMessageType(), contextExists);
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			ThreadContext.unbindSubject();
			if (aConn != null) {
				aConn.close();
			}
		}
	}

	/**
	 * Null, Contexts.DEFAULT and Contexts.ALL are answered true without touching the database. Any
	 * other resource is checked with an ASK query whose ?g is bound to it. The answer is true only
	 * when the graph holds at least one statement.
	 */
	private boolean contextExists(DatabaseConnection theConn, Resource theContext) throws QueryEvaluationException, MalformedQueryException {
		if (theContext == null 
			|| Contexts.DEFAULT.equals(theContext)
			|| Contexts.ALL.equals(theContext)) {
			return true;
		}
		else {
			final String aQuery = "ask { GRAPH ?g { ?s ?p ?o } }";
			Query<BooleanQueryResult> aIndexQuery = theConn.createQuery(aQuery, "tag:drasator:api:");
			aIndexQuery.parameter("g", theContext);

			BooleanQueryResult aResult = aIndexQuery.execute();
			try {
				// An empty result is read as false; the result is closed in finally even when next
				// throws.
				return aResult.hasNext()
					   && aResult.next();
			}
			finally {
				aResult.close();
			}
		}
	}

}
