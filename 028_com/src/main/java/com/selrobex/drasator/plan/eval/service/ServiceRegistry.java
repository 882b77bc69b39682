package com.selrobex.drasator.plan.eval.service;

import com.drasator.stark.IRI;

import java.util.Optional;
import java.util.function.Predicate;

public interface ServiceRegistry {

    /**
     * Returns a service object that can evaluate the specified
     * service IRI if one is available.
     */
    Optional<Service> canEvaluate(IRI serviceIRI, Predicate<IRI> thePredicate);

    /**
     * Returns true iff the service URI is denoting an internal service, e.g.,
     * defined within Drasator.
     */
    static boolean isInternalService(IRI theServiceIri) {
        return !theServiceIri.toString().startsWith("http");
    }

}
