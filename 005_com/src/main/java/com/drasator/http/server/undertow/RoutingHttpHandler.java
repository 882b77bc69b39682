package com.drasator.http.server.undertow;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.StatusCodes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The last handler of the server's chain: runs the handler of the route found by {@link FindRouteHandler}, or
 * answers with the routing's status code (404, 405, 406, 415) when no route was found.
 */
final class RoutingHttpHandler implements HttpHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(RoutingHttpHandler.class);

    @Override
    public void handleRequest(final HttpServerExchange theExchange) throws Exception {
        final Router.RoutingResult aResult = theExchange.getAttachment(UndertowServer.ROUTE_KEY);

        if (aResult == null || aResult.code() != StatusCodes.OK) {
            final int aCode = aResult == null ? StatusCodes.NOT_FOUND : aResult.code();

            LOGGER.debug("No route for {} {}: {}", theExchange.getRequestMethod(), theExchange.getRequestPath(), aCode);

            theExchange.setStatusCode(aCode);
            theExchange.getResponseHeaders().put(Headers.CONTENT_LENGTH, 0);
            theExchange.endExchange();
            return;
        }

        try {
            aResult.route().handler().handleRequest(theExchange);
        }
        catch (Throwable theThrowable) {
            ErrorHandling.sendErrorResponse(theThrowable, theExchange);
        }
    }
}
