/*
 * Base for annex route modules whose routes share a per-database prefix.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.drasator.protocols.http.server.route.RouteModule;
import com.google.common.collect.ObjectArrays;

public abstract class AbstractAnnexRouteModule extends RouteModule {

    protected static final String ANNEX = "annex";

    /**
     * For thisInterface() "graph", annexPath("x", "y") passes "annex" then "{kb}", "graph", "x",
     * "y" to path.
     */
    protected String annexPath(String theFirst, String... theRest) {
        return path(ANNEX, ObjectArrays.concat(new String[] {"{kb}", thisInterface(), theFirst}, theRest, String.class));
    }

    protected abstract String thisInterface();
}
