package com.drasator.http.server.undertow;

import io.undertow.server.HttpServerExchange;

import java.util.function.Function;

/**
 * Gives a request a priority that can raise the priority of its route. Implementations are found with the
 * {@link java.util.ServiceLoader} and need a no-argument constructor.
 */
public interface RequestPriorityClassifier extends Function<HttpServerExchange, RequestPriority> {

    @Override
    RequestPriority apply(HttpServerExchange theExchange);
}
