package com.drasator.http.server.undertow;

import com.drasator.http.server.undertow.jaxrs.ExtractRoutes;

import javax.annotation.Nonnull;

/**
 * A service of the HTTP server: a named set of {@link Route routes}.
 */
public interface HttpService {

    /**
     * The name of the service, used in logs.
     */
    @Nonnull
    String name();

    /**
     * The routes of this service, mounted under {@code thePath}. By default they are read from the JAX-RS annotations
     * ({@code @Path}, {@code @GET}, {@code @Produces}, ...) on the service's own methods.
     */
    @Nonnull
    default Iterable<Route> routes(@Nonnull final HttpPath thePath) {
        return ExtractRoutes.process(this, thePath);
    }
}
