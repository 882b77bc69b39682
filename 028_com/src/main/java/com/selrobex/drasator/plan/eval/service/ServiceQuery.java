/*
 * Base of a planned SERVICE call: it holds the service IRI and namespaces, leaves evaluation and
 * variable reporting to subclasses, and supplies default cost estimates and capability flags.
 * evaluateSilent wraps evaluate so that a failing service is logged and replaced by a single empty
 * solution. ServiceQueryBuilder rebuilds a query with a new service term after constant
 * replacement. The default builder returned by toBuilder ignores all changes and returns the same
 * instance.
 */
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
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;

import java.util.Collections;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logical representation of the service eval
 */
public abstract class ServiceQuery implements Cloneable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceQuery.class);

    final IRI mServiceIri;
    /**
     * Starts as Namespaces.DEFAULT until setNamespaces replaces it.
     */
    Iterable<Namespace> mNamespaces = Namespaces.DEFAULT;

    public ServiceQuery(IRI theServiceIri) {
        mServiceIri = theServiceIri;
    }

    /**
     * Defaults to true, so a subclass must override it to report duplicate-free results.
     */
    public boolean hasDuplicates() {
        return true;
    }

    public abstract SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException;

    /**
     * On any exception a warning names the service IRI. The caller then gets an iterator of
     * exactly one solution that binds no variables, rather than an empty iterator.
     */
    public SolutionIterator evaluateSilent(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {

        try {
            return evaluate(theContext, theArg, theVarInfo);
        } catch (Exception ex) {
            LOGGER.warn("Error during evaluation of service query on: " + mServiceIri, ex);
            return SolutionIterator.of(theContext.getSolutionFactory().variables(Collections.emptySet()).newSolution());
        }

    }

    public boolean generatesValues() {
        return true;
    }

    public abstract ImmutableSet<Integer> getAssuredVars();

    public abstract ImmutableSet<Integer> getAllVars();

    public abstract String explain(PlanVarInfo theVarInfo);

    public abstract String explainVerbose(PlanVarInfo theVarInfo);

    public QueryTerm serviceTerm() {
        // Returns null for a query built without an IRI, so callers must handle a missing service
        // term.
        if (mServiceIri != null) {
            return Expressions.constant(mServiceIri);
        }
        return null;
    }

    public Set<Integer> getRequiredInputBindings() {
        return Collections.emptySet();
    }

    public Set<Integer> getRequiredUnboundOutputs() {
        return Collections.emptySet();
    }

    public Cardinality estimateCardinality(Costs.CostingContext theCostingContext) {
        // Fixed guess of 10000 rows, marked RANDOM accuracy, for subclasses that do not override
        // it.
        return Cardinality.of(10000, Accuracy.RANDOM);
    }

    public Cardinality estimateJoinCardinality(Costs.CostingContext theCostingContext, PlanNode joined, int joinKey) {
        // Gives the midpoint of the two estimates, min plus half their gap: for 10000 and 200 that
        // is 200 + 9800 / 2 = 5100. An unknown joined cardinality counts as 1, giving 1 + 9999 / 2
        // = 5000.5.
        double thisCard = estimateCardinality(theCostingContext).value();
        double argCard = joined.getCardinality().isKnown() ? joined.getCardinality().value() : 1;
        double min = Math.min(thisCard, argCard);
        return Cardinality.of(min + Math.abs(thisCard - argCard) / 2, Accuracy.POSSIBLY_OFF);
    }

    public boolean isClosed() {
        return false;
    }

    /**
     * Indicate whether the body of this query is a SPARQL query string.
     *
     * @return whether the body of this query is a SPARQL query string
     */
    public boolean isBodySparqlQuery() {
        return false;
    }

    /**
     * Indicate whether the service supports a join argument
     * @return true iff the service can be called with a join argument
     */
    public boolean supportsJoinArgument() {
        return false;
    }

    /**
     * Indicate whether the service preserves the ordering of the join argument.
     * This is implied by {@link #supportsJoinArgument}; if <code>supportsJoinArgument</code>
     * returns false, this must return false.
     *
     * @return true iff the service can be called with an ordered join argument
     */
    public boolean preservesJoinArgumentOrdering() {
        return false;
    }

    public void setNamespaces(Iterable<Namespace> theNamespaces) {
        mNamespaces = theNamespaces;
    }

    public Iterable<Namespace> getNamespaces() {
        return mNamespaces;
    }

    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object theObject);

    public ServiceQueryBuilder toBuilder() {
        // The no-op builder ignores serviceTerm and replaceConstants, so build returns this very
        // query unchanged.
        return ServiceQueryBuilder.noop(this);
    }

    public static abstract class ServiceQueryBuilder {

        /**
         * Set through serviceTerm and read by a subclass's build and replaceConstants.
         */
        protected QueryTerm mServiceTerm;

        static ServiceQueryBuilder noop(ServiceQuery query) {
            return new ServiceQueryBuilder() {
                @Override
                public ServiceQueryBuilder replaceConstants(MappingDictionary dictionary, UnaryOperator<Constant> mapping, boolean performValidation) {
                    return this ;
                }

                @Override
                public ServiceQuery build() {
                    return query;
                }
            };
        }

        public ServiceQueryBuilder serviceTerm(QueryTerm theServiceTerm) {
            mServiceTerm = theServiceTerm;
            return this;
        }

        public ServiceQueryBuilder replaceConstants(MappingDictionary dictionary, UnaryOperator<Constant> mapping, boolean performValidation) {
            // Does nothing by default, leaving the service term as it was.
            return this;
        }

        public abstract ServiceQuery build();

    }
}
