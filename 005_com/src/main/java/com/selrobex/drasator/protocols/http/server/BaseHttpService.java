package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Option;
import com.drasator.http.server.undertow.HttpService;
import com.drasator.http.server.undertow.HttpServiceLoader;
import com.drasator.http.server.undertow.RequestHook;

import io.undertow.server.HttpServerExchange;

public abstract class BaseHttpService implements HttpService {
    /**
     * Hook for injecting user-specific behavior into the request-processing
     * pipeline.
     */
    public static final Option<RequestHook> REQUEST_HOOK =
            Option.create("server.context.request.hook", RequestHook.defaultBlocking());

    // Hook for running user-specific extensions before and after requests
    // are processed.
    protected final RequestHook mReqHook;

    /**
     * For the case where there is no context/options, use the default
     * RequestHook.
     */
    protected BaseHttpService() {
        mReqHook = REQUEST_HOOK.getDefaultValue();
    }

    protected BaseHttpService(HttpServiceLoader.ServerContext theContext) {
        mReqHook = theContext.options().get(REQUEST_HOOK);
    }

    protected void startResponse(final HttpServerExchange exchange) {
        mReqHook.onBegin(exchange);
    }

    protected void endResponse(final HttpServerExchange exchange) {
        mReqHook.onEnd(exchange);
    }

}
