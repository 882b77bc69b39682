package com.drasator.http.server.undertow;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Routes each request with a {@link Router} before the rest of the chain runs: the result is attached under
 * {@link UndertowServer#ROUTE_KEY}, and for a found route its path variables become path parameters and its
 * negotiated media types are attached under {@link Router.RoutingResult#ACCEPTS}.
 */
final class FindRouteHandler implements HttpHandler {

    private final Router mRouter;

    private final HttpHandler mNext;

    FindRouteHandler(@Nonnull final Router theRouter, @Nonnull final HttpHandler theNext) {
        mRouter = theRouter;
        mNext = theNext;
    }

    @Override
    public void handleRequest(final HttpServerExchange theExchange) throws Exception {
        final Router.RoutingResult aResult = mRouter.route(theExchange);

        theExchange.putAttachment(UndertowServer.ROUTE_KEY, aResult);

        if (aResult.code() == 200) {
            for (Map.Entry<String, String> aBinding : aResult.bindings().entrySet()) {
                theExchange.addPathParam(aBinding.getKey(), aBinding.getValue());
            }
            theExchange.putAttachment(Router.RoutingResult.ACCEPTS, aResult.accepts());
        }

        mNext.handleRequest(theExchange);
    }
}
