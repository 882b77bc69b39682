/*
 * Finds the service that should handle a service IRI. The injected set is copied once into an
 * immutable set, and each lookup scans that set in its iteration order, returning the first
 * service that can evaluate the IRI and passes the named-graph check.
 */
package com.selrobex.drasator.plan.eval.service;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.drasator.stark.IRI;

import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

public final class DefaultServiceRegistry implements ServiceRegistry {

    private final ImmutableSet<Service> mServices;

    /**
     * Creates the services registry with the provided services
     *
     * @param theServices The services that can be dispatched to
     */
    @Inject
    public DefaultServiceRegistry(Set<Service> theServices) {
        this(ImmutableSet.copyOf(theServices));
    }

    DefaultServiceRegistry(ImmutableSet<Service> theServices) {
        mServices = theServices;
    }

    @Override
    public Optional<Service> canEvaluate(IRI theURI, Predicate<IRI> canReadNg) {

        for (Service aService : mServices) {
            // Services that respect named-graph security are returned only if canReadNg accepts
            // the IRI. For other services canReadNg is never called.
            if (aService.canEvaluate(theURI) && (!aService.respectsNamedGraphSecurity() || canReadNg.test(theURI))) {
                return Optional.of(aService);
            }
        }


        // Reached when no service qualifies, which includes an empty registry.
        return Optional.empty();
    }
}
