/*
 * Records the client address for each request in Shiro's per-thread context while the next handler
 * runs, so code on the same worker thread can read it through getSourceIP. Requests on an I/O
 * thread are first redispatched to a worker thread.
 */
package com.drasator.http.server.undertow.security;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;

import org.apache.curator.shaded.com.google.common.base.Preconditions;
import org.apache.shiro.util.ThreadContext;

public final class AuthenticationIPHandler implements HttpHandler {

    /**
     * Key for the address in ThreadContext.
     */
    public static final String SOURCE_IP = AuthenticationIPHandler.class.getName() + ".ip";

    private final HttpHandler next;

    public AuthenticationIPHandler(final HttpHandler theNext) {
        next = theNext;
    }

    @Override
    public void handleRequest(final HttpServerExchange exchange) throws Exception {
        if (exchange.isInIoThread()) {
            // The return stops the I/O thread from going on; the dispatched call runs this method
            // again on a worker thread, where the value is then set.
            exchange.dispatch(this);
            return;
        }
        // Fallback is the socket address as text, which includes the port.
        String aIP = exchange.getSourceAddress().toString();
        try {
            // in case there's a proxy sitting out front, grab the X-Forwarded-For header
            // grabbing the first entry because there could be multiple proxies
            // this could be spoofed though.
            final String forwardedIp = exchange.getRequestHeaders().get("X-Forwarded-For", 0);
            
            if (forwardedIp != null) {
                aIP = forwardedIp.split(",", 2)[0].trim();
            }
        } catch (IndexOutOfBoundsException exp) {
            // ignore.  no forwarded IP.
        }
        setSourceIP(aIP);
        try {
            next.handleRequest(exchange);
        } finally {
            // Worker threads are reused, so without this a later request could read a stale
            // address.
            removeSourceIP();
        }

    }

    private static void setSourceIP(String theIP) {
        ThreadContext.put(SOURCE_IP, theIP);
    }

    private static void removeSourceIP() {
        ThreadContext.remove(SOURCE_IP);
    }

    public static String getSourceIP() {
        // Throws NullPointerException when called outside a request wrapped by this handler.
        return Preconditions.checkNotNull((String) ThreadContext.get(SOURCE_IP));
    }

}
