package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.drasator.stark.IRI;

import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * Pluggable handler for SERVICE IRIs. The defaults describe a service that respects named graph
 * security, supports constant replacement, is always available and reachable from every database,
 * and does not answer SPARQL queries.
 */
public interface Service {

    boolean canEvaluate(IRI serviceURI);

    /**
     * @param idForName -- can be used to create a way to get hold of ids for variables not used currently in the plan
     */
    PlanNode translate(ExecutionContext theContext, IRI serviceTerm, PlanNode body, IntFunction<String> nameForId, Function<String, Integer> idForName, boolean swap);

    default boolean respectsNamedGraphSecurity() {
        return true;
    }

    /**
     * Indicates whether any serviceterm which is optimized is converted back to a dictionary constant
     * before calling the {@link #translate} method.
     */
    default boolean supportsConstantReplacement() {
        return true;
    }

    default boolean answersSparqlQueries() {
        return false;
    }

    /**
     * The supplier is called at check time, so an implementation can report availability live.
     */
    default BooleanSupplier getAvailability(IRI serviceTerm) { return () -> true; }

    default boolean isAccessibleFrom(String theDatabaseName, IRI theServiceIRI) {
        return true;
    }

}
