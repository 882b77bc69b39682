/*
 * Models a SERVICE clause that the planner can reason about but never run directly. It pairs an
 * optional Service handler with the service IRI and a body plan. Availability is captured once in
 * the constructor and re-checked on every isClosed call. toPhysicalQuery hands the IRI and body to
 * the handler's translate to get a runnable plan. The nested builder rebuilds an instance from a
 * service term holding an IRI, and rewrites body constants only when the handler allows it.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.google.common.base.Preconditions;
import com.drasator.stark.IRI;

import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

/**
 * A placeholder logical SERVICE query.
 * <p>
 * This corresponds to a logical SERVICE query which may or may not have a registered handler.
 * <p>
 * This is only available to the query planner and cannot be evaluated.
 */
public class LogicalServiceQuery extends PlanNodeBodyServiceQuery {
    private final Service mService;
    /**
     * Supplier asked on every isClosed call, so availability can change after construction; it
     * comes from the handler and is resolved once per IRI.
     */
    private final BooleanSupplier mAvailability;

    public LogicalServiceQuery(@Nullable Service theService, IRI theServiceIri, PlanNode theBody) {
        super(theServiceIri, theBody);
        mService = theService;
        // Without a handler the node counts as always available, so isClosed stays false for it.
        mAvailability = mService == null ? () -> true : mService.getAvailability(mServiceIri);
    }

    @Override
    public SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo)
            throws OperatorException {
        // Only physical queries from toPhysicalQuery can run; reaching this means the plan was
        // never translated.
        throw new UnsupportedOperationException("Logical service query cannot be evaluated");
    }

    /**
     * The handler and IRI carry over unchanged, so only the body differs from this node.
     */
    public LogicalServiceQuery replaceBody(PlanNode newBody) {
        return new LogicalServiceQuery(mService, mServiceIri, newBody);
    }

    public PlanNode toPhysicalQuery(IntFunction<String> varNames, boolean silent) {
        // A node built with a null service cannot be translated and fails here with a
        // NullPointerException carrying this message.
        Preconditions.checkNotNull(mService, "Cannot translate logical query without a service");
        return mService.translate(mServiceIri, body(), varNames, silent);
    }

    @Override
    public boolean isClosed() {
        // True whenever the handler reports the service unavailable for this IRI.
        return !mAvailability.getAsBoolean();
    }

    @Override
    public PlanNodeBodyServiceQueryBuilder toBuilder() {
        return new LogicalServiceQueryBuilder().service(mService).serviceTerm(serviceTerm()).body(body());
    }

    @Override
    public boolean isBodySparqlQuery() {
        // With no handler nothing is known about the body's form, so it is not treated as SPARQL.
        if (mService == null) {
            return false;
        }
        return mService.answersSparqlQueries();
    }

    protected static class LogicalServiceQueryBuilder extends PlanNodeBodyServiceQueryBuilder {
        private Service mService;

        public LogicalServiceQueryBuilder service(Service theService) {
            mService = theService;
            return this;
        }

        @Override
        public PlanNodeBodyServiceQueryBuilder replaceConstants(MappingDictionary dictionary,
                                                                UnaryOperator<Constant> mapping,
                                                                boolean performValidation) {
            // The body is rewritten only when a handler exists and allows constant replacement;
            // otherwise the builder returns unchanged with its original body.
            return mService != null && mService.supportsConstantReplacement() ?
                body(replaceBodyConstants(dictionary, mapping, performValidation)) : this;
        }

        @Override
        public LogicalServiceQuery build() {
            // build expects the service term to hold an IRI value, as the cast on the next line
            // needs.
            assert mServiceTerm != null && mServiceTerm.getValue().value() instanceof IRI;
            return new LogicalServiceQuery(mService, (IRI) mServiceTerm.getValue().value(), mBody);
        }
    }
}
