package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.Option;

/**
 * A class representing all of the configuration options that are available for the HTTP protocol
 * implementation.
 */
public final class HttpServerOptions {

    /**
     * This class holds only constants, and the AssertionError stops instantiation even through
     * reflection. All three switches default to true, and the parameter limit defaults to 1024.
     */
    private HttpServerOptions() {
        throw new AssertionError();
    }

    /**
     * Property for controlling if the server will expose the HTTP endpoint
     */
    public static final Option<Boolean> HTTP_PROTOCOL = Option.create("HTTP", true);

    /**
     * Property for controlling if the web console should be disabled or not.
     */
    public static final Option<Boolean> WEB_CONSOLE = Option.create("web_console", true);

    /**
     * Property for controlling if the server will allow cross origin requests.
     */
    public static final Option<Boolean> CORS_ENABLED = Option.create("cors.enabled", true);

    /**
     * Property for controlling the parsing of HTTP requests, specifically, the maximum number of HTTP parameters
     * allowed in a request.
     */
    public static final Option<Integer> MAX_REQUEST_PARAMETERS = Option.create("http.max.request.parameters", 1024);
}
