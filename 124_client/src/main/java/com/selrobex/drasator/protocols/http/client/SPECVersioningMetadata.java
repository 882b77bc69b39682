/*
 * Answers version-metadata queries with the standard select, graph and ask query objects for the
 * connection, each of which overrides execute to send the query to the versioning client instead.
 * Whatever the query object holds when execute runs, including its base URI, limit, offset,
 * bindings and dataset, is read at that moment and passed to the matching versioning-client call.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.impl.BooleanQueryImpl;
import com.selrobex.drasator.api.impl.GraphQueryImpl;
import com.selrobex.drasator.api.impl.SelectQueryImpl;
import com.selrobex.drasator.api.versioning.VersioningMetadata;

import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;

final class SPECVersioningMetadata implements VersioningMetadata {

	/**
	 * The connection is handed to each query object, while the requests themselves go through
	 * mVersioningClient.
	 */
	private final HttpConnection mConn;
	private final HttpVersioningClient mVersioningClient;

	SPECVersioningMetadata(HttpConnection theConnection, HttpVersioningClient theClient) {
		mConn = theConnection;
		mVersioningClient = theClient;
	}

	@Override
	public SelectQuery select(String theQuery) throws DrasatorException {
		// All three query kinds pass the same string, tag:drasator:api:, as the third constructor
		// argument.
		return new SelectQueryImpl(mConn, theQuery, "tag:drasator:api:") {
			@Override
			public TupleQueryResult execute() throws DrasatorException {
				return mVersioningClient.selectVersions(queryString(), baseURI(), limit(), offset(), parameters(), dataset());
			}
		};
	}

	@Override
	public GraphQuery graph(String theQuery) throws DrasatorException {
		return new GraphQueryImpl(mConn, theQuery, "tag:drasator:api:") {
			@Override
			public GraphQueryResult execute() throws DrasatorException {
				return mVersioningClient.graphVersions(queryString(), baseURI(), limit(), offset(), parameters(), dataset());
			}
		};
	}

	@Override
	public BooleanQuery ask(String theQuery) throws DrasatorException {
		return new BooleanQueryImpl(mConn, theQuery, "tag:drasator:api:") {
			@Override
			public Boolean execute() throws DrasatorException {
				return mVersioningClient.askVersions(queryString(), baseURI(), limit(), offset(), parameters(), dataset());
			}
		};
	}
}
