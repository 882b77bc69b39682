package com.drasator.http.server.undertow;

import javax.annotation.Nonnull;

/**
 * Finds the routes whose paths match a request path, in the order they should be tried.
 */
public interface RouteSelector {

    @Nonnull
    Iterable<RouteSelection> select(@Nonnull String thePath);
}
