package com.selrobex.drasator.api.versioning.impl;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.impl.SPECBooleanQuery;
import com.selrobex.drasator.api.impl.SPECConnection;
import com.selrobex.drasator.api.impl.SPECGraphQuery;
import com.selrobex.drasator.api.impl.SPECSelectQuery;
import com.selrobex.drasator.api.versioning.VersioningMetadata;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.DelegatingSPECClient;
import com.selrobex.drasator.protocols.spec.client.versioning.SPECVersioningClient;

import java.util.Map;

import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;

/**
 * Versions implementation for SPEC connections
 */
final class SPECVersioningMetadata implements VersioningMetadata {
	/**
	 * The connection to proxy all the read operations to
	 */
	private final SPECConnection mConn;

	/**
	 * The client for talking to the server
	 */
	private final SPECVersioningClient mVersioningClient;

	/**
	 * Create new versions for the connection
	 *
	 * @param theConnection    the connection to use for the underlying DB
	 * @param theClient        the client for talking to the server
	 */
	SPECVersioningMetadata(SPECConnection theConnection, SPECVersioningClient theClient) {
		mConn = theConnection;
		mVersioningClient = theClient;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SelectQuery select(final String theQuery) throws DrasatorException {
		// A new RedirectQueryClient is made for each query, so the standard SPEC query class sends
		// its request to the versioning query operation instead of the ordinary one. Queries
		// resolve against the base "tag:drasator:api:".
		return new SPECSelectQuery(mConn, new RedirectQueryClient(mVersioningClient), mConn.getContext(), theQuery, "tag:drasator:api:");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public GraphQuery graph(final String theQuery) throws DrasatorException {
		// Graph queries are redirected the same way as select queries.
		return new SPECGraphQuery(mConn, new RedirectQueryClient(mVersioningClient), mConn.getContext(), theQuery, "tag:drasator:api:");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BooleanQuery ask(final String theQuery) throws DrasatorException {
		// Boolean queries are redirected the same way as select queries.
		return new SPECBooleanQuery(mConn, new RedirectQueryClient(mVersioningClient), mConn.getContext(), theQuery, "tag:drasator:api:");
	}

	/**
	 * Client that routes query requests to the versioning aware query operations of the versioning client
	 */
	private static final class RedirectQueryClient extends DelegatingSPECClient<SPECMessageContext> {
		/**
		 * The versioning client becomes the delegate, and its versioning operations replace the
		 * plain query calls below.
		 */
		public RedirectQueryClient(final SPECVersioningClient theClient) {
			super(theClient);
		}

		@Override
		protected SPECVersioningClient delegate() {
			// This narrowing cast holds because the constructor only accepts a
			// SPECVersioningClient.
			return (SPECVersioningClient) super.delegate();
		}

		@Override
		public boolean ask(final SPECMessageContext theSPECConnectionContext, final String theQuery, final String theBaseURI,
		                   final long theLimit, final long theOffset, final long theTimeout, final Map<String, Value> theBindings,
		                   final Dataset theDataset)
				throws ClientException {
			// theTimeout is not forwarded, because the versioning operations take no timeout
			// argument. A timeout set on the query has no effect here.
			return delegate().askVersions(theSPECConnectionContext, theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset);
		}

		@Override
		public TupleQueryResult select(final SPECMessageContext theSPECConnectionContext,
		                               final String theQuery,
		                               final String theBaseURI,
		                               final long theLimit,
		                               final long theOffset,
		                               final long theTimeout,
		                               final Map<String, Value> theBindings,
		                               final Dataset theDataset)
				throws ClientException {
			// RefQuery depends on this routing: its select queries reach selectVersions rather
			// than the ordinary data query.
			return delegate().selectVersions(theSPECConnectionContext, theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset);
		}

		@Override
		public GraphQueryResult graph(final SPECMessageContext theSPECConnectionContext, final String theQuery, final String theBaseURI,
		                              final long theLimit, final long theOffset, final long theTimeout,
		                              final Map<String, Value> theBindings,
		                              final Dataset theDataset) throws ClientException {
			// The timeout is dropped here too, as in ask and select.
			return delegate().graphVersions(theSPECConnectionContext, theQuery, theBaseURI, theLimit, theOffset, theBindings, theDataset);
		}
	}
}
