package com.selrobex.drasator.protocols.http.server;

import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.HTTPProtocol;
import com.drasator.http.server.undertow.HttpServiceLoader;

import io.undertow.server.HttpServerExchange;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Stands at the root path in place of {@link WebConsoleService} when no web root is configured: tells the client
 * that this server has no web console.
 */
public final class NoWebConsoleService extends KernelHttpService implements HTTPProtocol {

	static final String MESSAGE = "The web console is not enabled on this server";

	public NoWebConsoleService(final HttpServiceLoader.ServerContext theContext) {
		super(theContext);
	}

	@Nonnull
	@Override
	public String name() {
		return "No Web Console";
	}

	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public void rootConsole(HttpServerExchange theExchange) throws Exception {
		HttpServerExchanges.Responses.contentType(theExchange, MediaType.TEXT_PLAIN_TYPE);
		theExchange.setStatusCode(404);
		theExchange.getResponseSender().send(MESSAGE);
	}
}
