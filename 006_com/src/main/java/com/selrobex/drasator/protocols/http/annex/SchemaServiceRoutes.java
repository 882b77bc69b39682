/*
 * Maps three GET endpoints under the "schema" interface to SchemaService's message types: the
 * class tree, the property tree and the superclasses of one class.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.google.common.collect.ImmutableList;

public final class SchemaServiceRoutes extends AbstractAnnexRouteModule {

    /**
     * Each route is a GET declared to produce JSON. The superclasses route adds an id variable
     * with the pattern .*, which accepts any characters; SchemaService URL-decodes it before use.
     */
    @Override
    protected Iterable<HttpRoute> routes() {

        // Each route's message type must be one of the values SchemaService.handleMessage
        // dispatches, or the request ends in a DrasatorException.
        return ImmutableList.<HttpRoute>builder()
                .add(HttpRoute.get(annexPath("classes"))
                        .message(SchemaServicePacketTypes.ClassTree)
                        .type(PrimitiveTypes.None)
                        .producesJSON()
                        .build())

                .add(HttpRoute.get(annexPath("properties"))
                        .message(SchemaServicePacketTypes.PropertyTree)
                        .type(PrimitiveTypes.None)
                        .producesJSON()
                        .build())

                .add(HttpRoute.get(annexPath("superclasses", "{id:.*}"))
                        .message(SchemaServicePacketTypes.SuperClasses)
                        .type(PrimitiveTypes.None)
                        .producesJSON()
                        .build())

                .build();
    }

    @Override
    protected String thisInterface() {
        return "schema";
    }
}
