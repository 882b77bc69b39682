/*
 * Option keys and defaults for the HTTP server; the class only holds constants, and its
 * constructor throws to block instantiation.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Option;

public final class HttpServerOptions {

    private HttpServerOptions() {
        throw new AssertionError();
    }

    @Deprecated
    public static final Option<Boolean> HTTP_PROTOCOL = Option.create("HTTP", Boolean.TRUE);

    public static final Option<Boolean> WEB_CONSOLE = Option.create("web_console", Boolean.TRUE);

    public static final Option<Boolean> CORS_ENABLED = Option.create("cors.enabled", Boolean.TRUE);

    /**
     * Caps parameters per request; HttpRoutingHandler applies it both when routing and when
     * decoding form bodies.
     */
    public static final Option<Integer> MAX_REQUEST_PARAMETERS = Option.create("http.max.request.parameters", 1024);

    public static final Option<Integer> MAX_LINE_LENGTH = Option.create("http.max.line.length", 4096);
}
