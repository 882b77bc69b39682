/*
 * Declares one GET route at "watchdog" that sends a DBMSInfo message with no body datatype and
 * declares a JSON response, which WatchdogHttpServerModule's encoder writes.
 */
package com.selrobex.drasator.protocols.http.watchdog;

import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.selrobex.drasator.protocols.http.server.route.RouteModule;
import com.selrobex.drasator.protocols.watchdog.WatchdogTypes;
import com.google.common.collect.ImmutableList;

/**
 * <p>HTTP Server routes for GETting basic DBMS information (starting point used for watchdog)</p>
 * 
 */
public final class WatchdogRoutes extends RouteModule {

	@Override
	protected final Iterable<HttpRoute> routes() {
		return ImmutableList.of(
		                        HttpRoute.get(path("watchdog"))
                                    .message(WatchdogTypes.DBMSInfo)
                                    .type(PrimitiveTypes.None)
                                    .producesJSON()
                                    .build()
		                       );
	}

}
