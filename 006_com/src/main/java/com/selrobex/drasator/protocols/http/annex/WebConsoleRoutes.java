/*
 * Registers the single HTTP route that asks WebConsole for its page. A GET whose only path segment
 * is the db variable becomes a WebConsole message. Its reply is written with the FILE body encoder
 * and advertised as HTML.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.protocols.http.HTTPProtocolConsts;
import com.selrobex.drasator.protocols.http.server.io.ResponseBodyEncoders;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.selrobex.drasator.protocols.http.server.route.RouteModule;
import com.google.common.collect.ImmutableList;

/**
 * <p>
 * The routes for the Web Console resource.
 * </p>
 */
public final class WebConsoleRoutes extends RouteModule implements HTTPProtocolConsts {

    @Override
    protected Iterable<HttpRoute> routes() {
        // The FILE encoder matters because WebConsole replies with a java.io.File. The None type
        // means the route parses no request body.
        return ImmutableList.of(HttpRoute.get(path(var("db"))).message(WebConsole.Type.WebConsole)
                                                              .type(PrimitiveTypes.None)
                                                              .encoder(ResponseBodyEncoders.FILE)
                                                              .producesHTML()
                                                              .build());
    }
}
