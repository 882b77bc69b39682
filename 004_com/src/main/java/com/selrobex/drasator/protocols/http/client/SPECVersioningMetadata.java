/*
 * Provides the version metadata queries for an HTTP connection. Each method returns the ordinary
 * query object for the connection, with base URI tag:drasator:api:, but overrides execute. Instead
 * of the connection's normal query path, execute sends the query text, base URI, limit, offset,
 * bindings and dataset to the matching versions method of the versioning client.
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
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.SelectQueryResult;

final class SPECVersioningMetadata implements VersioningMetadata {

    /**
     * The connection is only handed to the query objects created here; the requests themselves go
     * through mVersioningClient.
     */
    private final HttpConnection mConn;
    private final HttpVersioningClient mVersioningClient;

    SPECVersioningMetadata(HttpConnection theConnection, HttpVersioningClient theClient) {
        mConn = theConnection;
        mVersioningClient = theClient;
    }


    @Override
    public SelectQuery select(String theQuery) throws DrasatorException {
        // The arguments are read from the query object when execute runs, so a limit, offset,
        // bindings or dataset set on it before then are included in the request.
        return new SelectQueryImpl(mConn, theQuery, "tag:drasator:api:") {

            @Override
            public SelectQueryResult execute() throws DrasatorException {
                return mVersioningClient.selectVersions(queryString(),
                                                        baseURI(),
                                                        limit(),
                                                        offset(),
                                                        parameters(),
                                                        dataset());
            }
        };
    }

    @Override
    public GraphQuery graph(String theQuery) throws DrasatorException {
        // Graph results keep the response stream open until the caller closes them.
        return new GraphQueryImpl(mConn, theQuery, "tag:drasator:api:") {
            @Override
            public GraphQueryResult execute() throws DrasatorException {
                return mVersioningClient.graphVersions(queryString(),
                                                       baseURI(),
                                                       limit(),
                                                       offset(),
                                                       parameters(),
                                                       dataset());
            }
        };
    }

    @Override
    public BooleanQuery ask(String theQuery) throws DrasatorException {
        return new BooleanQueryImpl(mConn, theQuery, "tag:drasator:api:") {
            @Override
            public Boolean execute() throws DrasatorException {
                // The primitive boolean from askVersions is boxed to match the Boolean return
                // type.
                return mVersioningClient.askVersions(queryString(),
                                                     baseURI(),
                                                     limit(),
                                                     offset(),
                                                     parameters(),
                                                     dataset());

            }
        };
    }
}
