package com.selrobex.drasator.protocols.http.watchdog;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.watchdog.Watchdog;
import com.google.gson.Gson;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.undertow.HttpService;
import com.drasator.http.server.undertow.HttpServiceLoader;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.StatusCodes;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * The Undertow form of {@code WatchdogRoutes}: GET {@code watchdog} answers the Watchdog's current DBMS data as JSON,
 * as {@code WatchdogDBMSServerFunction} and the {@code WatchdogHttpServerModule} encoder did (404 when it has none).
 */
@Path("watchdog")
public final class WatchdogHttpService implements HttpService {

	private final Watchdog mWatchdog;

	public WatchdogHttpService(final HttpServiceLoader.ServerContext theContext) {
		mWatchdog = theContext.get(KernelHttpService.KEY_INJECTOR).get().getInstance(Watchdog.class);
	}

	@Nonnull
	@Override
	public String name() {
		return "Watchdog";
	}

	@GET
	@Produces("application/json")
	public void getDBMS(final HttpServerExchange theExchange) {
		try {
			HttpServerExchanges.Responses.writeJSON(theExchange, new Gson().toJsonTree(mWatchdog.getCurrentData()));
		}
		catch (DrasatorException e) {
			theExchange.setStatusCode(StatusCodes.NOT_FOUND).endExchange();
		}
	}
}
