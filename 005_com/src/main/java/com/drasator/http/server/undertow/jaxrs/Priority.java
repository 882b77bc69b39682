package com.drasator.http.server.undertow.jaxrs;

import com.drasator.http.server.undertow.RequestPriority;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The priority of the route made from the annotated method, which picks the thread pool its requests run on.
 * Routes without it have {@link RequestPriority#DEFAULT}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Priority {
    RequestPriority value();
}
