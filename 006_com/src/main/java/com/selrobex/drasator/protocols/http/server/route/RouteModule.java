package com.selrobex.drasator.protocols.http.server.route;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * A module indicating how the routes are provided.  Subclasses of this module need
 * to provide a collection of HttpRoute instances supplied by the method {@link #routes()}
 *
 */
public abstract class RouteModule extends AbstractModule {
    protected abstract Iterable<HttpRoute> routes();

    @Override
    protected void configure() {
        // Every subclass adds to one shared Set<HttpRoute> binding, so several modules can
        // contribute routes.
        Multibinder<HttpRoute> aBinder = Multibinder.newSetBinder(binder(), HttpRoute.class);
        for (HttpRoute aRoute : routes()) {
            aBinder.addBinding().toInstance(aRoute);
        }
    }

    /**
     * @param theName the name of the route variable
     * @return the route variable in a format route matching uses
     */
    protected final String var(String theName) {
        // For example, var("db") gives "{db}".
        return String.format("{%s}", theName);
    }

    /**
     * @param theFirst the first value
     * @param theRest the other values
     * @return the route for these names
     */
    protected final String path(String theFirst, String... theRest) {
        // For example, path("admin", var("db")) gives "/admin/{db}". Segments are joined as given,
        // with no escaping or slash trimming.
        StringBuilder aBuilder = new StringBuilder("/");

        aBuilder.append(theFirst);
        if (theRest != null) {
            for (String aSegment : theRest) {
                aBuilder.append("/").append(aSegment);
            }
        }

        return aBuilder.toString();
    }

}
