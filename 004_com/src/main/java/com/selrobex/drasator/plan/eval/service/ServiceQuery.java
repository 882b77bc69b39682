package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;

import java.util.Collections;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A query that can be evaluated by a service.
 */
public abstract class ServiceQuery implements Cloneable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceQuery.class);

    final IRI mServiceIri;

    public ServiceQuery(IRI theServiceIri) {
        mServiceIri = theServiceIri;
    }

    /**
     * Evaluate this query, possibly using the solutions from {@code theArg} as a join
     * argument.
     *
     * @param theArg nullable
     */
    public abstract SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException;

    /**
     * Evaluate this query with SILENT semantics. Errors during evaluation are logged
     * and a single empty solution is returned instead.
     */
    public SolutionIterator evaluateSilent(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
        // The try covers only the call to evaluate, so it catches runtime exceptions as well as
        // OperatorException. An error thrown later, while the returned iterator is being consumed,
        // is not caught here.
        try {
            return evaluate(theContext, theArg, theVarInfo);
        }
        catch (Exception ex) {
            LOGGER.warn("Error during evaluation of service query on: " + mServiceIri, ex);
            // The solution is built over an empty variable set, so it binds nothing.
            return SolutionIterator.of(theContext.getSolutionFactory().variables(Collections.emptySet()).newSolution());
        }
    }

    /**
     * Returns the variables that this operator assures to be bound in every
     * solution.
     */
    public abstract ImmutableSet<Integer> getAssuredVars();

    /**
     * Returns the variables that this operator knows about. Note that some of the
     * variables may not be bound in any solution (in the case of optionals). While
     * the list returned by this function does not contain duplicates, it is not
     * ordered.
     */
    public abstract ImmutableSet<Integer> getAllVars();

    /**
     * Returns a string explaining this service that will be shown in a query's
     * explain plan.
     */
    public abstract String explain(PlanVarInfo theVarInfo);

    /**
     * Returns the term in this service query representing the service IRI, or
     * {@code null} if there is no service IRI.
     */
    public QueryTerm serviceTerm() {
        // This is null when the query was constructed without a service IRI.
        if (mServiceIri != null) {
            return Expressions.constant(mServiceIri);
        }
        else {
            return null;
        }
    }

    /**
     * Get a collection of variables whose *values* are needed by this service in order
     * to execute.
     * <p>
     * For example, if the query is {@code foo['SELECT * {?x ?y ?z}', ?x] }, then the term
     * {@code ?x} should be included in the results of this function.
     */
    public Set<Integer> getRequiredInputBindings() {
        return Collections.emptySet();
    }

    /**
     * Simple method to get a collection of variables that are expected to remain *unassigned*
     * after executing this service.
     */
    public Set<Integer> getRequiredUnboundOutputs() {
        return Collections.emptySet();
    }

    /**
     * Estimates this service's cardinality.
     */
    public Cardinality estimateCardinality(Costs.CostingContext theCostingContext) {
        // This is a fixed guess of 10000 rows, whatever the service. RANDOM accuracy marks it as
        // not derived from data.
        return Cardinality.of(10000d, Accuracy.RANDOM);
    }

    /**
     * Given an argument plan node and a join key, compute an estimate of the output
     * cardinality of joining this service against the argument plan node.
     * <p>
     * The default implementation is a naive estimate that will probably be off by
     * magnitudes.
     */
    public Cardinality estimateJoinCardinality(Costs.CostingContext theCostingContext, PlanNode theArg, int joinKey) {
        // The estimate is the midpoint of the two cardinalities, because min + |a-b|/2 = (a+b)/2.
        // For example, 10000 and 100 give 100 + 9900/2 = 5050.
        double thisCard = estimateCardinality(theCostingContext).value();
        // An argument with unknown cardinality counts as 1, so the default service estimate gives
        // 1 + 9999/2 = 5000.5.
        double argCard = theArg.getCardinality().isKnown() ? theArg.getCardinality().value() : 1d;
        double min = Math.min(thisCard, argCard);
        return Cardinality.of(min + (Math.abs(thisCard - argCard) / 2d), Accuracy.POSSIBLY_OFF);
    }

    /**
     * Returns true if this is the "closed" query type. A closed query type implies
     * that every solution of this service query is independent of all other inputs in the
     * child stream. Note that a closed query is essentially independent of its argument.
     */
    public boolean isClosed() {
        // ServiceTranslator checks this flag on every service query in a plan. Any closed query
        // makes it answer ReplaceNotReused instead of Reused.
        return false;
    }

    /**
     * Returns true if the body of this service query must be a SELECT query against
     * the SPARQL service.
     */
    public boolean isBodySparqlQuery() {
        return false;
    }

    /**
     * Returns true if this service supports using the argument to support evaluation.
     * The default implementation always returns false, but services implementing this
     * method can be fed join arguments.
     */
    public boolean supportsJoinArgument() {
        return false;
    }

    /**
     * A subtype of {@link #supportsJoinArgument()}- returns true if the join argument
     * ORDER is preserved by this service AND the {@link #supportsJoinArgument()} method
     * returns true for this service. The default implementation returns false.
     */
    public boolean preservesJoinArgumentOrdering() {
        return false;
    }

    /**
     * Returns the hashcode of this {@link ServiceQuery}.
     *
     * @return theHashCode of the service query
     */
    @Override
    public abstract int hashCode();

    /**
     * Returns whether this {@link ServiceQuery} is equal to another
     * {@link ServiceQuery}.
     *
     * @param theObject the object to check equality against
     * @return true if the objects of equal, false otherwise
     */
    @Override
    public abstract boolean equals(Object theObject);

    /**
     * The default builder discards every change, and build() returns this same instance.
     * Subclasses that must support rewriting have to override this.
     */
    public ServiceQueryBuilder toBuilder() {
        return ServiceQueryBuilder.noop(this);
    }

    public static abstract class ServiceQueryBuilder {

        protected QueryTerm mServiceTerm;

        /**
         * Both replaceConstants and build ignore builder state. A term set through serviceTerm()
         * never reaches the returned query.
         */
        static ServiceQueryBuilder noop(ServiceQuery query) {
            return new ServiceQueryBuilder() {
                @Override
                public ServiceQueryBuilder replaceConstants(MappingDictionary dictionary, UnaryOperator<Constant> mapping, boolean performValidation) {
                    return this;
                }

                @Override
                public ServiceQuery build() {
                    return query;
                }
            };
        }

        /**
         * The term is only stored here; it takes effect only if a subclass's build() reads
         * mServiceTerm.
         */
        public ServiceQueryBuilder serviceTerm(QueryTerm theServiceTerm) {
            mServiceTerm = theServiceTerm;
            return this;
        }

        /**
         * By default no constants are replaced and no validation is performed.
         */
        public ServiceQueryBuilder replaceConstants(MappingDictionary theDictionary, UnaryOperator<Constant> constantMapping, boolean performValidation) {
            return this;
        }

        public abstract ServiceQuery build();
    }
}
