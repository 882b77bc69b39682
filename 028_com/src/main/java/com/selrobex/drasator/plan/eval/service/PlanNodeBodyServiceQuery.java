/*
 * Models a service query whose remote body is held as a plan node, and takes its variables,
 * explain text, equality and hash from that body plus the service term and required bindings.
 * Changes go through builders. replaceBody copies the query via toBuilder, swaps in the new body
 * and rebuilds. replaceConstants rewrites the body with ReplaceConstantsNodeVisitor, applied by
 * TransformingPlanNodeVisitor.transform. noopBuilder hands back the original instance. The
 * canonicalized query and builder wrap a concrete builder: the canonical query refuses evaluation,
 * and its constant replacement passes the rewritten body to that concrete builder.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.ReplaceConstantsNodeVisitor;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;

import java.util.function.UnaryOperator;

/**
 * Service query implementation that represents the service body as a {@link PlanNode }
 */
public abstract class PlanNodeBodyServiceQuery extends ServiceQuery {

	/**
	 * Body plan for the remote service, stored as given with no null check here.
	 */
	private final PlanNode mBody;

    public PlanNodeBodyServiceQuery(final IRI theServiceIri, final PlanNode theBody) {
        super(theServiceIri);

        mBody = theBody;
    }

    /**
     * The plan for the remote query body
     */
    public PlanNode body() {
        return mBody;
    }

    /**
     * Creates a new service query by replacing the body with the given node while leaving
     * all of the other built-in metadata the same.
     */
    public PlanNodeBodyServiceQuery replaceBody(final PlanNode theNewBody) {
        // Relies on the subclass's toBuilder to carry over the service term and other metadata, so
        // only the body differs in the new query.
        return toBuilder().body(theNewBody).build();
    }

    @Override
    public ImmutableSet<Integer> getAssuredVars() {
        // Assured and all variables both come straight from the body, so they change whenever the
        // body is replaced.
        return body().getAssuredVars();
    }

    @Override
    public ImmutableSet<Integer> getAllVars() {
        return body().getAllVars();
    }

    @Override
    public String explain(final PlanVarInfo theVarInfo) {
        // Plain and verbose explanations are identical here; both render the full body.
        return explainVerbose(theVarInfo);
    }

    @Override
    public String explainVerbose(final PlanVarInfo theVarInfo) {
        final ExplainRenderer aRenderer = new ExplainRenderer(true);
        aRenderer.setNamespaces(getNamespaces());

        // Produces "Service <term> <cardinality> {" then the rendered body and a closing brace;
        // cardinality is read by wrapping this query in a service plan node via
        // PlanNodes.serviceOf.
        return String.format("Service %s %s {\n%s}",
                             new QueryTermRenderer(theVarInfo).render(serviceTerm()),
                             ExplainRenderer.toCardinalityString(PlanNodes.serviceOf(this)),
                             aRenderer.renderNode(body(), theVarInfo));
    }

    @Override
    public int hashCode() {
        // Hashes the same four parts that equals compares, keeping equal queries in the same hash
        // bucket.
        return Objects.hashCode(getRequiredInputBindings(), getRequiredUnboundOutputs(), body(), serviceTerm());
    }

    @Override
    public boolean equals(final Object obj) {
        // An exact class match rather than instanceof means two different subclasses are never
        // equal, which keeps equality symmetric.
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }

        final PlanNodeBodyServiceQuery q = (PlanNodeBodyServiceQuery) obj;
        // The service term is compared with Objects.equal, so a null term on both sides counts as
        // equal.
        return getRequiredInputBindings().equals(q.getRequiredInputBindings()) &&
                getRequiredUnboundOutputs().equals(q.getRequiredUnboundOutputs()) &&
                body().equals(q.body()) &&
                Objects.equal(serviceTerm(), q.serviceTerm());
    }

    /**
     * Each concrete subclass supplies a builder that recreates its own type; replaceBody depends
     * on this.
     */
    @Override
    public abstract PlanNodeBodyServiceQueryBuilder toBuilder();

    /**
     * Constant replacement on this builder is a no-op, and build ignores any body set on it,
     * returning theQuery itself.
     */
    public static PlanNodeBodyServiceQueryBuilder noopBuilder(final PlanNodeBodyServiceQuery theQuery) {
        return new PlanNodeBodyServiceQueryBuilder() {

            @Override
            public ServiceQueryBuilder replaceConstants(final MappingDictionary theConstantDict,
                                                        final UnaryOperator<Constant> theMapping,
                                                        final boolean theValidate) {
                return this;
            }

            @Override
            public PlanNodeBodyServiceQuery build() {
                return theQuery;
            }
        };
    }

    /**
     * Base builder that holds the body in mBody; subclasses implement build from it.
     */
    public static abstract class PlanNodeBodyServiceQueryBuilder extends ServiceQueryBuilder {
        protected PlanNode mBody;

        public PlanNodeBodyServiceQueryBuilder body(final PlanNode theBody) {
            mBody = theBody;
            return this;
        }

        /**
         * Overridden only to narrow the return type, so chained calls keep access to body().
         */
        @Override
        public PlanNodeBodyServiceQueryBuilder serviceTerm(final QueryTerm theServiceTerm) {
            super.serviceTerm(theServiceTerm);
            return this;
        }

        protected PlanNode replaceBodyConstants(final MappingDictionary theConstantDict,
                                                final UnaryOperator<Constant> theMapping,
                                                final boolean theValidateFlag) {
            // The check runs only when assertions are enabled.
            assert (mBody != null) : "service query's body is not set";

            // Does not assign mBody; the caller decides which builder receives the rewritten plan.
            return TransformingPlanNodeVisitor.transform(mBody, new ReplaceConstantsNodeVisitor(theConstantDict, theMapping, theValidateFlag));
        }

        @Override
        public ServiceQueryBuilder replaceConstants(final MappingDictionary theConstantDict,
                                                    final UnaryOperator<Constant> theMapping,
                                                    final boolean theValidateFlag) {
            // Stores the rewritten body on this builder and returns it for further chaining or
            // build.
            return body(replaceBodyConstants(theConstantDict, theMapping, theValidateFlag));
        }

        @Override
        public abstract PlanNodeBodyServiceQuery build();
    }

    /**
     * Query form that pairs a canonicalized body with the concrete builder able to produce an
     * executable query from it.
     */
    protected static class CanonicalizedPlanNodeBodyServiceQuery extends PlanNodeBodyServiceQuery {
        private final PlanNodeBodyServiceQueryBuilder mConcreteBuilder;

        private CanonicalizedPlanNodeBodyServiceQuery(final PlanNodeBodyServiceQueryBuilder theConcreteBuilder,
                                                      final PlanNode theCanonicalizedBody) {
            super(null, theCanonicalizedBody);
            mConcreteBuilder = theConcreteBuilder;
        }

        @Override
        public SolutionIterator evaluate(final ExecutionContext theContext,
                                         final Operator theArg,
                                         final PlanVarInfo theVarInfo) throws OperatorException {
            // Evaluation is always refused; an executable query is obtained through the concrete
            // builder after replaceConstants.
            throw new UnsupportedOperationException("Cannot execute a canonicalized query");
        }

        @Override
        public PlanNodeBodyServiceQueryBuilder toBuilder() {
            // Passes the same concrete builder along, so a copy stays linked to it.
            return new CanonicalizedPlanNodeBodyServiceQueryBuilder(mConcreteBuilder)
                    .serviceTerm(serviceTerm())
                    .body(body());
        }
    }

    public static class CanonicalizedPlanNodeBodyServiceQueryBuilder extends PlanNodeBodyServiceQueryBuilder {
        private final PlanNodeBodyServiceQueryBuilder mConcreteBuilder;

        public CanonicalizedPlanNodeBodyServiceQueryBuilder(final PlanNodeBodyServiceQueryBuilder theConcreteBuilder) {
            mConcreteBuilder = theConcreteBuilder;
        }

        @Override
        public ServiceQueryBuilder replaceConstants(final MappingDictionary theConstantDict,
                                                    final UnaryOperator<Constant> theMapping,
                                                    final boolean theValidateFlag) {
            // Validation is required; a false flag throws IllegalArgumentException before any
            // rewriting happens.
            Preconditions.checkArgument(theValidateFlag, "Expecting validation");
            // The rewritten body goes to the concrete builder, not this one, so the returned
            // builder builds the executable query type. That builder is shared, so each call
            // overwrites its body.
            return mConcreteBuilder.body(replaceBodyConstants(theConstantDict, theMapping, true));
        }

        @Override
        public PlanNodeBodyServiceQuery build() {
            // Wraps the current body together with the same concrete builder.
            return new CanonicalizedPlanNodeBodyServiceQuery(mConcreteBuilder, mBody);
        }
    }
}
