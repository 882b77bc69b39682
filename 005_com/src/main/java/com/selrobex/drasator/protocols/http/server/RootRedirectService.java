/*
 * Answers GET requests routed to this service with a temporary redirect to a fixed portal address,
 * and reports a display name for the service.
 */
package com.selrobex.drasator.protocols.http.server;

import com.drasator.http.HTTPProtocol;
import com.drasator.http.server.undertow.HttpServiceLoader;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.net.HttpURLConnection;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RootRedirectService extends KernelHttpService implements HTTPProtocol {
	private static final Logger LOGGER = LoggerFactory.getLogger(RootRedirectService.class);

	public RootRedirectService(final HttpServiceLoader.ServerContext theContext) {
		super(theContext);
	}

	@GET
	@Produces(MediaType.TEXT_HTML)
	public void rootConsole(HttpServerExchange theExchange) throws Exception {
			// Status 302 marks the move as temporary rather than permanent, so clients follow the
			// Location header set next.
			theExchange.setStatusCode(HttpURLConnection.HTTP_MOVED_TEMP);
			theExchange.getResponseHeaders().put(Headers.LOCATION, "https://portal.example");
			// Ends the exchange at once with no body, so the client receives only the status and
			// Location header.
			theExchange.endExchange();
	}

	@Nonnull
	@Override
	public String name() {
		return "Drasator Portal Redirect";
	}
}
