package com.drasator.http.server.undertow;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A route whose path matches a request path, with the values of the path's variables.
 */
public final class RouteSelection {

    private final Route mRoute;

    private final Map<String, String> mBindings;

    public RouteSelection(@Nonnull final Route theRoute, @Nonnull final Map<String, String> theBindings) {
        mRoute = theRoute;
        mBindings = ImmutableMap.copyOf(theBindings);
    }

    @Nonnull
    public Route route() {
        return mRoute;
    }

    /**
     * The values of the path variables, keyed by variable name.
     */
    @Nonnull
    public Map<String, String> bindings() {
        return mBindings;
    }

    @Override
    public String toString() {
        return mRoute + " " + mBindings;
    }
}
