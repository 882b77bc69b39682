/*
 * Declares the HTTP routes for the annex search interface, one GET route per search kind. Each
 * route produces JSON and maps to one SearchServicePacketTypes message that SearchService
 * dispatches on. Each route carries no typed body.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.google.common.collect.ImmutableList;

public final class SearchServiceRoutes extends AbstractAnnexRouteModule {

    @Override
    protected Iterable<HttpRoute> routes() {
        // Each route's path is built by annexPath from the base module, and its {term} placeholder
        // becomes the "term" path match read by SearchService. So GET property/{term} becomes a
        // PropertySearch message, class/{term} a ClassSearch and individual/{term} an
        // IndividualSearch. The bare {term} path is the general Search.
        return ImmutableList.<HttpRoute>builder()
                            .add(HttpRoute.get(annexPath("{term}")).producesJSON()
                                                         .message(SearchServicePacketTypes.Search)
                                                         .type(PrimitiveTypes.None)
                                                         .build())
                            .add(HttpRoute.get(annexPath("property", "{term}")).producesJSON()
                                                                     .message(SearchServicePacketTypes.PropertySearch)
                                                                     .type(PrimitiveTypes.None)
                                                                     .build())
                            .add(HttpRoute.get(annexPath("class", "{term}")).producesJSON()
                                                                  .message(SearchServicePacketTypes.ClassSearch)
                                                                  .type(PrimitiveTypes.None)
                                                                  .build())
                            .add(HttpRoute.get(annexPath("individual", "{term}")).producesJSON()
                                                                       .message(SearchServicePacketTypes.IndividualSearch)
                                                                       .type(PrimitiveTypes.None)
                                                                       .build())
                .build();
    }

    @Override
    protected String thisInterface() {
        // Interface name this module reports to AbstractAnnexRouteModule; the base class decides
        // how it is used.
        return "search";
    }
}
