/*
 * Declares the pack's admin HTTP endpoints and maps each one to a message type. GET
 * admin/healthcheck sends a HealthCheck message and answers in plain text, GET admin/cluster sends
 * an Info message and answers in JSON, and POST admin/shutdownAll sends ShutdownAll. No route
 * carries a request payload.
 */
package com.selrobex.drasator.pack.http;

import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.protocols.http.pack.HTTPPackAdminProtocolConsts;
import com.selrobex.drasator.protocols.http.server.route.HttpRoute;
import com.selrobex.drasator.protocols.http.server.route.RouteModule;
import com.selrobex.drasator.protocols.snarl.pack.PackPacketType;
import com.google.common.collect.ImmutableList;

final class PackAdminRoutes extends RouteModule implements HTTPPackAdminProtocolConsts {

	@Override
	protected Iterable<HttpRoute> routes() {
		return ImmutableList.<HttpRoute>builder()
				            .add(HttpRoute.get(path("admin", "healthcheck")).message(PackHttpTypes.HealthCheck).type(PrimitiveTypes.None).producesText().build())
				            .add(HttpRoute.get(path("admin", "cluster")).message(PackPacketType.Info).type(PrimitiveTypes.None).producesJSON().build())
                            .add(HttpRoute.post(path("admin", "shutdownAll")).message(PackPacketType.ShutdownAll).type(PrimitiveTypes.None).build())
				            .build();
	}
}
