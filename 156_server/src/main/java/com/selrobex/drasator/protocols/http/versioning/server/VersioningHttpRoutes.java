/*
 * Declares the HTTP routes for versioning operations on a database, each under the path prefix
 * {db}/vcs. The single routes method builds an immutable list in which every entry ties a path
 * pattern and HTTP method to a versioning packet type and the expected body datatype. Some entries
 * also set a body decoder, a response encoder or a produced media type.
 */
package com.selrobex.drasator.protocols.http.versioning.server;

import com.selrobex.common.net.RDFMediaTypes;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.protocols.SPECMessageTypes;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoders;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.selrobex.drasator.protocols.http.server.route.RouteModule;
import com.selrobex.drasator.protocols.http.server.spec.SPECBodyDecoder;
import com.selrobex.drasator.protocols.versioning.VersioningPacketType;
import com.google.common.collect.ImmutableList;

public final class VersioningHttpRoutes extends RouteModule implements HTTPProtocolConsts {

    /**
     * Literal path segments used below; for example TAG followed by CREATE gives
     * {db}/vcs/tags/create, while COMMIT follows a {tid} variable segment, as in
     * {db}/vcs/{tid}/commit_msg.
     */
    public static final String VERSIONS = "vcs";
    public static final String COMMIT = "commit_msg";
    public static final String TAG = "tags";
    public static final String CREATE = "create";
    public static final String DELETE = "delete";
    public static final String REVERT = "revert";

    /**
     * Builds a new immutable list on each call, so the returned routes cannot be added to or
     * removed by callers.
     */
    @Override
    protected Iterable<HttpRoute> routes() {
        // Query is the only route that names a decoder, a produced media type and a results
        // encoder, and it is marked for both GET and POST. The commit route carries a single
        // string and answers with the empty encoder. The two tag routes and revert carry a list of
        // strings and set no encoder of their own.
        return ImmutableList.<HttpRoute>builder()
                            .add(HttpRoute.get(path(var("db"), VERSIONS, "query"))
                                          .get()
                                          .post()
                                          .message(VersioningPacketType.Query)
                                          .type(SPECMessageTypes.QueryRequest)
                                          .decoder(SPECBodyDecoder.instance())
                                          .encoder(ResponseBodyEncoders.QUERY_RESULTS)
                                          .produces(RDFMediaTypes.QUERY_RESULTS)
                                          .build())
                            .add(HttpRoute.post(path(var("db"), VERSIONS, var("tid"), COMMIT))
                                          .message(VersioningPacketType.CommitMsg)
                                          .type(PrimitiveTypes.String)
                                          .encoder(ResponseBodyEncoders.EMPTY)
                                          .build())
                            .add(HttpRoute.post(path(var("db"), VERSIONS, TAG, CREATE))
                                          .message(VersioningPacketType.CreateTag)
                                          .type(PrimitiveTypes.ListStrings)
                                          .build())
                            .add(HttpRoute.post(path(var("db"), VERSIONS, TAG, DELETE))
                                          .message(VersioningPacketType.DeleteTag)
                                          .type(PrimitiveTypes.ListStrings)
                                          .build())
                            .add(HttpRoute.post(path(var("db"), VERSIONS, REVERT))
                                          .message(VersioningPacketType.Revert)
                                          .type(PrimitiveTypes.ListStrings)
                                          .build())
                            .build();
    }
}
