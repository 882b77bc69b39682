/*
 * Sends versioning operations for a SNARL connection as RPC messages tagged with a
 * VersioningPacketType. askVersions, graphVersions and selectVersions build the same Query packet
 * from newQueryRequest under a read context and differ only in the result type they read back.
 * commit, createTag, deleteTag and revert send a string or a list of strings under a write
 * context. Queries go through the inherited execute, while the writes call delegate().execute.
 * Every shown method that sends a packet passes a ClientException through unchanged and wraps any
 * other exception in a new ClientException.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.protocols.QueryRequest;
import com.selrobex.drasator.protocols.RpcContexts;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.SPECMessageTypes;
import com.selrobex.drasator.protocols.client.ReadOnlySPECClient;
import com.selrobex.drasator.protocols.client.SPECClient;
import com.selrobex.drasator.protocols.spec.client.versioning.SPECVersioningClient;
import com.selrobex.drasator.protocols.versioning.VersioningPacketType;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.Namespace;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.rio.RDFFormat;

final class SNARLVersioningClient extends ReadOnlySPECClient<SPECMessageContext> implements SPECVersioningClient {

	/**
	 * Constructor.
	 *
	 * @param theClient the delegate client
	 */
	protected SNARLVersioningClient(final SPECClient<SPECMessageContext> theClient) {
		super(theClient);
	}

	@Override
	public boolean askVersions(final SPECMessageContext theContext, final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		// The packet has the same shape as in graphVersions and selectVersions; only the reply is
		// read here as a BooleanQueryResult.
		final Message<SPECMessageContext, QueryRequest> aPacket = Message.create(VersioningPacketType.Query, SPECMessageTypes.QueryRequest, RpcContexts.toReadContext(theContext), newQueryRequest(theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset));
		try {
			final Message<SPECMessageContext, BooleanQueryResult> aResult = execute(aPacket);
			try {
				// Only the first value is read. The finally block closes the result whether next()
				// returns or throws.
				return aResult.getObject().next();
			}
			finally {
				aResult.getObject().close();
			}
		} catch (Exception e) {
			// A ClientException is rethrown as is, while anything else, including a failure from
			// next() or close(), is wrapped once.
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void commit(final SPECMessageContext theContext, final String theMessage) throws ClientException {
		// The commit message is the whole payload, sent as a single string.
		final Message<SPECMessageContext, ?> aPacket = Message.create(VersioningPacketType.CommitMsg, PrimitiveTypes.String, RpcContexts.toWriteContext(theContext), theMessage);
		try {
			final Message<SPECMessageContext, Boolean> aResult = delegate().execute(aPacket);
			// The Boolean reply is fetched and discarded, so this method reports a failed commit
			// only by an exception.
			aResult.getObject();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public void export(final SPECMessageContext theContext, final Set<URI> theContexts, final RDFFormat theFormat, final Iterable<Namespace> theNamespaces, final OutputStream theOutput, final File theObfConfig) throws ClientException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String serverExport(final SPECMessageContext theContext, final Set<URI> theContexts, final RDFFormat theFormat, final File theObfConfig) throws ClientException {
		throw new UnsupportedOperationException();
	}

	@Override
	public GraphQueryResult graphVersions(final SPECMessageContext theContext, final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		final Message<SPECMessageContext, QueryRequest> aPacket = Message.create(VersioningPacketType.Query, SPECMessageTypes.QueryRequest, RpcContexts.toReadContext(theContext), newQueryRequest(theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset));
		try {
			final Message<SPECMessageContext, GraphQueryResult> aResult = execute(aPacket);
			// The result is returned still open, so the caller owns it and must close it.
			return aResult.getObject();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	@Override
	public TupleQueryResult selectVersions(final SPECMessageContext theContext, final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		final Message<SPECMessageContext, QueryRequest> aPacket = Message.create(VersioningPacketType.Query, SPECMessageTypes.QueryRequest, RpcContexts.toReadContext(theContext), newQueryRequest(theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset));
		try {
			final Message<SPECMessageContext, TupleQueryResult> aResult = execute(aPacket);
			// As in graphVersions, the open result passes to the caller, who must close it.
			return aResult.getObject();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * A null or empty base URI falls back to "tag:drasator:api:". Limit, offset, bindings and
	 * dataset are passed through as given.
	 */
	private QueryRequest newQueryRequest(final String theQuery, final String theBaseURI, final long theLimit, final long theOffset, final Map<String, Value> theBindings, final  Dataset theDataset) {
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
	public void createTag(final SPECMessageContext theContext, final URI theVersion, final String theTag) throws ClientException {
		// The payload is a two-element list in fixed order: the version's string form first, then
		// the tag name.
		final Message<SPECMessageContext, ?> aPacket = Message.create(VersioningPacketType.CreateTag, PrimitiveTypes.ListStrings, RpcContexts.toWriteContext(theContext), Lists.newArrayList(theVersion.stringValue(), theTag));
		try {
			final Message<SPECMessageContext, Boolean> aResult = delegate().execute(aPacket);
			aResult.getObject();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}
	
	@Override
	public void deleteTag(final SPECMessageContext theContext, final String theTag) throws ClientException {
        // A one-element list that holds just the tag name.
        final Message<SPECMessageContext, ?> aPacket = Message.create(VersioningPacketType.DeleteTag, PrimitiveTypes.ListStrings, RpcContexts.toWriteContext(theContext), Lists.newArrayList(theTag));
        try {
            final Message<SPECMessageContext, Boolean> aResult = delegate().execute(aPacket);
            aResult.getObject();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
	}
	
	@Override
	public void revert(final SPECMessageContext theContext, final URI theFromVersion,
			final URI theToVersion, final String theMsg) throws ClientException {
        // Three elements in this order: the from-version string, the to-version string, then the
        // message.
        final Message<SPECMessageContext, ?> aPacket = Message.create(VersioningPacketType.Revert, PrimitiveTypes.ListStrings, RpcContexts.toWriteContext(theContext), Lists.newArrayList(theFromVersion.stringValue(), theToVersion.stringValue(), theMsg));
        try {
            final Message<SPECMessageContext, Boolean> aResult = delegate().execute(aPacket);
            aResult.getObject();
        }
        catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, ClientException.class);
                throw new ClientException(e);
        }
		
	}
}
