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
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

/**
 * An extension of {@link PlanNodeBodyServiceQuery} implemented by a service which requires the query optimizer and
 * planner to translate the query into a physical query before evaluation.
 * <p>
 * Generally a service will require some sort of planning that requires properties of the query which are not known
 * until the query plan is produced or optimized.  This construct serves to defer physical translation until
 * after optimization has occurred.
 * </p>
 */
public class LogicalServiceQuery extends PlanNodeBodyServiceQuery {

    /**
     * The service to use for translation.
     */
    private final Service mService;

    /**
     * See {@link Service#getAvailability(IRI)}. If {@link #mService} is null, this defaults to
     * the query being always available.
     */
    private final BooleanSupplier mAvailability;

    public LogicalServiceQuery(@Nullable Service theService, IRI theServiceIri, PlanNode theBody) {
        super(theServiceIri, theBody);
        mService = theService;
        // The supplier is fetched once, here. isClosed re-evaluates it on every call, so
        // availability can change over the query's lifetime.
        mAvailability = mService == null ? (() -> true) : mService.getAvailability(mServiceIri);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Logical service queries do not have an implementation.  If they are to be evaluated then they should
     * be translated to a physical service query (see {@link #toPhysicalQuery(com.selrobex.drasator.plan.eval.ExecutionContext, IntFunction, Function, boolean)}).
     */
    @Override
    public SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
        // This always throws. Callers must use toPhysicalQuery first.
        throw new UnsupportedOperationException("Logical service query cannot be evaluated");
    }

    @Override
    public LogicalServiceQuery replaceBody(PlanNode newBody) {
        // The cast holds as long as the builder from toBuilder produces a LogicalServiceQuery.
        return (LogicalServiceQuery) super.replaceBody(newBody);
    }

    /**
     * Translate this query to a query that can be evaluated.
     *
     * @param execCxt      the execution context
     * @param varNames     a function to convert var ids to names
     * @param varAllocator a function to allocate new variables
     * @param silent       whether the service query is silent
     * @return the physical query
     */
    public PlanNode toPhysicalQuery(ExecutionContext execCxt, IntFunction<String> varNames, Function<String, Integer> varAllocator, boolean silent) {
        // A query built without a service cannot be translated, and it fails here with
        // NullPointerException.
        Preconditions.checkNotNull(mService, "Cannot translate logical query without a service");

        return mService.translate(execCxt, mServiceIri, body(), varNames, varAllocator, silent);
    }

    @Override
    public boolean isClosed() {
        // Without a service, the query is never closed.
        return !mAvailability.getAsBoolean();
    }

    @Override
    public PlanNodeBodyServiceQueryBuilder toBuilder() {
        // The service is passed along so that copies made through the builder can still translate.
        return new LogicalServiceQueryBuilder()
                .service(mService)
                .serviceTerm(serviceTerm())
                .body(body());
    }

    @Override
    public boolean isBodySparqlQuery() {
        // Without a service, the body is not treated as a SPARQL query.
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
        public PlanNodeBodyServiceQueryBuilder replaceConstants(MappingDictionary dictionary, UnaryOperator<Constant> mapping, boolean performValidation) {
            // Constants are replaced only when the service supports it. Otherwise the builder is
            // returned unchanged. Validation is always requested, whatever performValidation says.
            return mService != null && mService.supportsConstantReplacement() ? body(replaceBodyConstants(dictionary, mapping, true)) : this;
        }

        @Override
        public LogicalServiceQuery build() {
            // This check runs only with assertions enabled. Without them, a non-IRI term fails at
            // the cast with ClassCastException.
            assert mServiceTerm != null && mServiceTerm.getValue().value() instanceof IRI;

            return new LogicalServiceQuery(mService, (IRI) mServiceTerm.getValue().value(), mBody);
        }
    }
}
