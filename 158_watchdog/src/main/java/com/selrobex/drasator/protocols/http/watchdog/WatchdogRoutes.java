/*
 * Declares one HTTP route: GET on the watchdog path, with no request payload type, is turned into
 * a DBMSInfo message. Its response is produced as JSON by the encoder registered alongside it.
 */
package com.selrobex.drasator.protocols.http.watchdog;

import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.selrobex.drasator.protocols.http.server.route.RouteModule;
import com.selrobex.drasator.protocols.watchdog.WatchdogTypes;
import com.google.common.collect.ImmutableList;

public final class WatchdogRoutes extends RouteModule {

	@Override
	protected Iterable<HttpRoute> routes() {
		return ImmutableList.of(
				HttpRoute.get(path("watchdog"))
						.message(WatchdogTypes.DBMSInfo)
						.type(PrimitiveTypes.None)
						.producesJSON()
						.build()
		);
	}
}
