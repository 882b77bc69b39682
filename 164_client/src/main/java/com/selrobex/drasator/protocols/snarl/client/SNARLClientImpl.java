/*
 * Sends SNARL remote procedure calls for login, queries, data changes, transactions and store size
 * through the inherited RPC client. Each method wraps a message type, a payload type, the
 * connection context and an optional payload in a Message and passes it to execute. It then
 * returns either the reply's object or the reply's context. The context returned by connect,
 * begin, commit and rollback is the one callers must pass to later calls. The data-change methods
 * and commit and rollback need a context that carries a transaction, and begin needs one that does
 * not. Failures reach the caller as ClientException: one already of that type is rethrown as is,
 * and any other exception is wrapped.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.barc.ProtocolConstants;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Preconditions2;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.client.rpc.DefaultRPCClient;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.RDFFileReference;
import com.selrobex.drasator.protocols.QueryRequest;
import com.selrobex.drasator.protocols.SPECConnectionContext;
import com.selrobex.drasator.protocols.SPECMessageTypes;
import com.selrobex.drasator.protocols.snarl.SNARLProtocolConstants;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.Map;

import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;

/**
 * Also implements ProtocolConstants, so its constants are in scope without qualification; each
 * public call below is a blocking request and reply over the inherited execute.
 */
final class SNARLClientImpl extends DefaultRPCClient<SPECConnectionContext> implements SNARLClient, ProtocolConstants {

	/**
	 * Whether or not this is an embedded client or not;
	 */
	private final boolean isEmbeddedClient;

	/**
	 * Connects to the fixed embedded address with the secure flag off; only the protocol is
	 * injected.
	 */
	@AssistedInject
	public SNARLClientImpl(final SNARLClientProtocol theProtocol) throws ConnectException {
		super(SNARLProtocolConstants.EMBEDDED_ADDRESS, false, theProtocol);

		isEmbeddedClient = true;
	}

	/**
	 * Address and secure flag come from the assisted factory call, and the protocol comes from
	 * injection; this client always reports itself as not embedded.
	 */
	@AssistedInject
	public SNARLClientImpl(final SNARLClientProtocol theProtocol, @Assisted final InetSocketAddress theAddress, @Assisted final boolean theSecure) throws ConnectException {
		super(theAddress, theSecure, theProtocol);

		isEmbeddedClient = false;
	}

	@Override
	public boolean isEmbeddedClient() {
		return isEmbeddedClient;
	}

	/**
	 * Guards add, remove, removeAll, removeContext, commit and rollback: a context whose
	 * transaction is null is rejected before anything is sent.
	 */
	protected static void assertInTx(SPECConnectionContext theContext) throws ClientException {
		Preconditions2.check(theContext.getTx() != null, ClientException.class, "Cannot initiate transaction operation, transaction credentials are missing.");
	}

	/**
	 * Guards begin, so a context that already holds a transaction cannot start another.
	 */
	protected static void assertNotInTx(SPECConnectionContext theContext) throws ClientException {
		Preconditions2.check(theContext.getTx() == null, ClientException.class, "Cannot initiate transaction operation, transaction credentials are already present.");
	}

	@Override
	public SPECConnectionContext connect(final String theIndex, final String theUser, final char[] thePW, final Options theProperties) throws ClientException {
		// The new context carries the credentials, the database name and the options as strings,
		// and no transaction.
		final SPECConnectionContext aNewCxt = SPECConnectionContext.newBuilder().auth(AuthToken.create(theUser, thePW)).database(theIndex).properties(toMap(theProperties)).build();

		try {
			// AuthRequest carries no payload. The context in the server's reply, not the one built
			// above, is returned, and callers pass it to every later call.
			return execute(Message.create(SPECMessageTypes.AuthRequest, PrimitiveTypes.None, aNewCxt)).getContext();
		}
		catch (Exception e) {
			// The same two-step handling follows every execute in this class: a ClientException
			// propagates unchanged, and anything else is wrapped so callers see one exception
			// type.
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Key and value are both taken from toString. Two options with the same string form collide,
	 * and the later one wins. Empty options give an empty map.
	 */
	private static Map<String, String> toMap(Options theOptions) {
		Map<String, String> result = Maps.newHashMap();
		for (Option<?> anOption : theOptions) {
			result.put(anOption.toString(), theOptions.get(anOption).toString());
		}
		return result;
	}

	@Override
	public boolean ask(final SPECConnectionContext theContext,
	                   final String theQuery,
	                   final String theBaseURI,
	                   final long theLimit,
	                   final long theOffset,
	                   final Map<String, Value> theBindings,
	                   final Dataset theDataset) throws ClientException {
		Message<SPECConnectionContext, QueryRequest> aPacket = Message.create(SPECMessageTypes.QueryRequest, SPECMessageTypes.QueryRequest, theContext,
		                                                                      newQueryRequest(theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset));
		try {
			Message<SPECConnectionContext, BooleanQueryResult> aResult = execute(aPacket);

			boolean aBool;
			try {
				// Only the first boolean of the result is read. The finally block closes the
				// result even when next throws, so nothing stays open after ask returns.
				aBool = aResult.getObject().next();
			}
			finally {
				aResult.getObject().close();
			}

			return aBool;
		}
		catch (final Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public TupleQueryResult select(final SPECConnectionContext theContext,
	                               final String theQuery,
	                               final String theBaseURI,
	                               final long theLimit,
	                               final long theOffset,
	                               final Map<String, Value> theBindings,
	                               final Dataset theDataset) throws ClientException {
		Message<SPECConnectionContext, QueryRequest> aPacket = Message.create(SPECMessageTypes.QueryRequest, SPECMessageTypes.QueryRequest, theContext,
		                                                                      newQueryRequest(theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset));

		try {
			Message<SPECConnectionContext, TupleQueryResult> aResult = execute(aPacket);

			// The tuple result is handed back still open; the caller iterates and closes it.
			return aResult.getObject();
		}
		catch (final Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}
	
	@Override
	public Boolean update(final SPECConnectionContext theContext,
	                      final String theQuery,
	                      final String theBaseURI,
	                      final Map<String, Value> theBindings,
	                      final Dataset theDataset) throws ClientException {
		// Uses the same QueryRequest message as the queries, but with -1 as limit and offset
		// because update takes neither from the caller; the reply object is a Boolean.
		Message<SPECConnectionContext, QueryRequest> aPacket = Message.create(SPECMessageTypes.QueryRequest, SPECMessageTypes.QueryRequest, theContext,
		                                                                      newQueryRequest(theQuery, theBaseURI, -1, -1, theBindings, theDataset));

		try {
			Message<SPECConnectionContext, Boolean> aResult = execute(aPacket);

			return aResult.getObject();
		}
		catch (final Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public String explain(final SPECConnectionContext theContext,
	                      final String theQuery,
	                      final String theBaseURI,
	                      final long theLimit,
	                      final long theOffset,
	                      final Map<String, Value> theBindings,
	                      final Dataset theDataset) throws ClientException {
		// Only the message type differs from select: ExplainQuery with a QueryRequest payload,
		// answered with a String.
		Message<SPECConnectionContext, QueryRequest> aPacket = Message.create(SPECMessageTypes.ExplainQuery, SPECMessageTypes.QueryRequest, theContext,
		                                                                      newQueryRequest(theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset));
		try {
			Message<SPECConnectionContext, String> aResult = execute(aPacket);

			return aResult.getObject();
		}
		catch (final Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public GraphQueryResult graph(final SPECConnectionContext theConnectionContext,
	                              final String theQuery,
	                              final String theBaseURI,
	                              final long theLimit,
	                              final long theOffset,
	                              final Map<String, Value> theBindings,
	                              final Dataset theDataset) throws ClientException {
		Message<SPECConnectionContext, QueryRequest> aPacket = Message.create(SPECMessageTypes.QueryRequest, SPECMessageTypes.QueryRequest, theConnectionContext,
		                                                                      newQueryRequest(theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset));

		try {
			Message<SPECConnectionContext, GraphQueryResult> aResult = execute(aPacket);

			return aResult.getObject();
		}
		catch (final Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	private QueryRequest newQueryRequest(final String theQuery,
	                                     final String theBaseURI,
	                                     final long theLimit,
	                                     final long theOffset,
	                                     final Map<String, Value> theBindings,
	                                     final Dataset theDataset) {
		return QueryRequest.newBuilder()
				.query(theQuery)
				.base(Strings.isNullOrEmpty(theBaseURI) ? "tag:drasator:api:" : theBaseURI)
				.bindings(theBindings)
				.limit(theLimit)
				.offset(theOffset)
				.dataset(theDataset)
				.build();
	}

	@Override
	public boolean add(final SPECConnectionContext theContext, final StatementSource theStmtsToAdd) throws ClientException {
		assertInTx(theContext);

		// File references are sent with the FileReference type, and any other source as
		// GraphStream.
		RDFTypes aTypes = theStmtsToAdd instanceof RDFFileReference ? RDFTypes.FileReference : RDFTypes.GraphStream;

		Message<SPECConnectionContext, StatementSource> aPacket = Message.create(SPECMessageTypes.Add, aTypes, theContext, theStmtsToAdd);

		try {
			// If the reply object is not a Boolean, the cast throws ClassCastException, and a null
			// reply throws NullPointerException on unboxing. Both are caught below and wrapped in
			// ClientException.
			return (Boolean) execute(aPacket).getObject();
		}
		catch (final Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public boolean remove(final SPECConnectionContext theContext, final StatementSource theStmtsToAdd) throws ClientException {
		assertInTx(theContext);

		RDFTypes aTypes = theStmtsToAdd instanceof RDFFileReference ? RDFTypes.FileReference : RDFTypes.GraphStream;

		// Identical to add except for the Remove message type.
		Message<SPECConnectionContext, StatementSource> aPacket = Message.create(SPECMessageTypes.Remove, aTypes, theContext, theStmtsToAdd);

		try {
			return (Boolean) execute(aPacket).getObject();
		}
		catch (final Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public boolean removeAll(SPECConnectionContext theContext) throws ClientException {
		assertInTx(theContext);

		// No payload: the context alone names the database and transaction to clear.
		Message<SPECConnectionContext, Void> aPacket = Message.create(SPECMessageTypes.RemoveAll, PrimitiveTypes.None, theContext);

		try {
			return (Boolean) execute(aPacket).getObject();
		}
		catch (final Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public boolean removeContext(SPECConnectionContext theContext, Resource theContextToRemove) throws ClientException {
		assertInTx(theContext);

		// The single payload is the context resource whose statements are to be removed.
		Message<SPECConnectionContext, Resource> aPacket = Message.create(SPECMessageTypes.RemoveContext, RDFTypes.Resource, theContext, theContextToRemove);

		try {
			return (Boolean) execute(aPacket).getObject();
		}
		catch (final Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public SPECConnectionContext begin(SPECConnectionContext theContext) throws ClientException {
		assertNotInTx(theContext);

		Message<SPECConnectionContext, ?> aCmd = Message.create(SPECMessageTypes.BeginTx, PrimitiveTypes.None, theContext);

		try {
			// The server's returned context is what later in-transaction calls must receive;
			// assertInTx checks it.
			return execute(aCmd).getContext();
		}
		catch (final Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public SPECConnectionContext commit(SPECConnectionContext theContext) throws ClientException {
		assertInTx(theContext);

		Message<SPECConnectionContext, ?> aCmd = Message.create(SPECMessageTypes.CommitTx, PrimitiveTypes.None, theContext);

		try {
			// Returns the server's context after commit; SNARLConnection stores it in place of its
			// own.
			return execute(aCmd).getContext();
		}
		catch (final Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public SPECConnectionContext rollback(SPECConnectionContext theContext) throws ClientException {
		assertInTx(theContext);

		Message<SPECConnectionContext, ?> aCmd = Message.create(SPECMessageTypes.RollbackTx, PrimitiveTypes.None, theContext);

		try {
			return execute(aCmd).getContext();
		}
		catch (final Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public long size(final SPECConnectionContext theContext) throws ClientException {
		Message<SPECConnectionContext, Void> aPacket = Message.create(SPECMessageTypes.Size, PrimitiveTypes.None, theContext);

		try {
			Message<SPECConnectionContext, Long> aResult = execute(aPacket);

			// The Long reply is unboxed; a null reply throws NullPointerException, which is
			// wrapped as ClientException.
			return aResult.getObject();
		}
		catch (final Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}
}
