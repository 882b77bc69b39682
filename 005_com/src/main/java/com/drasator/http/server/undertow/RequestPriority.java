package com.drasator.http.server.undertow;

/**
 * {@link RequestPriority} is an ordered set of HTTP request priority values that the server will treat with
 * varying levels of importance.
 */
public enum RequestPriority {

    /**
     * User requests are assumed to have the lowest priority by default
     */
    USER,

    /**
     * Admin status requests are higher than normal
     */
    ADMIN_STATUS,

    /**
     * Admin requests have the highest priority
     */
    ADMIN;

    /**
     * Constant order is significant: RequestClassHandler takes the maximum by natural order, so
     * later constants override earlier ones.
     */
    public static final RequestPriority DEFAULT = USER;

}
