/*
 * Base for service queries whose body is a local plan tree. Variable sets, explain text, hashing
 * and equality all derive from that body and the service term. Copying or rewriting goes through a
 * builder from toBuilder, whose default replaceConstants runs the body through a
 * constant-replacing visitor. A canonicalized variant drops the service IRI and keeps the concrete
 * builder, so a body rewritten through replaceConstants goes back to that concrete builder.
 * noopBuilder instead returns the original query from build whatever is set on it.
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
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;

import java.util.function.UnaryOperator;

/**
 * Сервисный запрос, тело которого является {@link PlanNode}.
 */
public abstract class PlanNodeBodyServiceQuery extends ServiceQuery {
    private final PlanNode mBody;
    public PlanNodeBodyServiceQuery(IRI theServiceIri, PlanNode body) {
        super(theServiceIri);
        mBody = body;
    }
    /**
     * Возвращает локальное тело сервисного запроса.
     * @see #isBodySparqlQuery()
     */
    public PlanNode body() {
        return mBody;
    }
    @Override
    public ImmutableSet<Integer> getAssuredVars() {
        // Variable sets come straight from the body, so rewriting the body changes what this node
        // reports.
        return body().getAssuredVars();
    }
    @Override
    public ImmutableSet<Integer> getAllVars() {
        return body().getAllVars();
    }

    @Override
    public String explain(PlanVarInfo theVarInfo) {
        // Renders the service term, its cardinality string and the body as a SELECT, e.g. "Service
        // <iri> ... {" followed by the query text and a closing brace.
        return String.format("Service %s %s {\n%s\n}",
                             new QueryTermRenderer(theVarInfo).render(serviceTerm()),
                             ExplainRenderer.toCardinalityString(PlanNodes.serviceOf(this)),
                             SPARQLRenderer.renderSelect(body(), theVarInfo, false));
    }

    @Override
    public int hashCode() {
        // Uses the same four parts as equals, so equal queries hash alike.
        return Objects.hashCode(getRequiredInputBindings(), getRequiredUnboundOutputs(), body(),
                serviceTerm());
    }
    @Override
    public boolean equals(Object obj) {
        // Exact class match is required, so two subclasses with identical bodies and terms are
        // never equal.
        if (!getClass().equals(obj.getClass())) {
            return false;
        }

        PlanNodeBodyServiceQuery q = (PlanNodeBodyServiceQuery) obj;
        return getRequiredInputBindings().equals(q.getRequiredInputBindings())
                && getRequiredUnboundOutputs().equals(q.getRequiredUnboundOutputs())
                && body().equals(q.body())
                && Objects.equal(serviceTerm(), q.serviceTerm());
    }

    @Override
    public abstract PlanNodeBodyServiceQueryBuilder toBuilder();

    /**
     * Setters on this builder still store values, but replaceConstants ignores them and build
     * always returns the query passed in.
     */
    public static PlanNodeBodyServiceQueryBuilder noopBuilder(final PlanNodeBodyServiceQuery query) {
        return new PlanNodeBodyServiceQueryBuilder() {
            @Override
            public ServiceQueryBuilder replaceConstants(MappingDictionary dictionary,
                                                        UnaryOperator<Constant> mapping,
                                                        boolean performValidation) {
                return this;
            }

            @Override
            public PlanNodeBodyServiceQuery build() {
                return query;
            }
        };
    }

    public abstract static class PlanNodeBodyServiceQueryBuilder
        extends ServiceQueryBuilder {
        protected PlanNode mBody;
        public PlanNodeBodyServiceQueryBuilder body(PlanNode body) {
            mBody = body;
            return this;
        }

        @Override
        public PlanNodeBodyServiceQueryBuilder serviceTerm(QueryTerm term) {
            super.serviceTerm(term);
            return this;
        }

        protected PlanNode replaceBodyConstants(MappingDictionary dictionary,
                                                UnaryOperator<com.selrobex.drasator.plan.filter.expr.Constant> mapping,
                                                boolean performValidation) {
            // body(...) must be called before constants are replaced; with assertions off a
            // missing body goes to the visitor as null.
            assert mBody != null : "service query's body is not set";
            // The result is a new tree; the stored body is left in place until the caller passes
            // this result to body(...).
            return TransformingPlanNodeVisitor.transform(mBody,
                    new ReplaceConstantsNodeVisitor(dictionary, mapping, performValidation));
        }

        @Override
        public ServiceQueryBuilder replaceConstants(MappingDictionary dictionary,
                                                    UnaryOperator<com.selrobex.drasator.plan.filter.expr.Constant> constant,
                                                    boolean performValidation) {
            return body(replaceBodyConstants(dictionary, constant, performValidation));
        }

        @Override
        public abstract PlanNodeBodyServiceQuery build();
    }

    protected static class CanonicalizedPlanNodeBodyServiceQuery extends PlanNodeBodyServiceQuery {
        private final PlanNodeBodyServiceQueryBuilder mConcreteBuilder;
        private CanonicalizedPlanNodeBodyServiceQuery(PlanNodeBodyServiceQueryBuilder concreteBuilder,
                                                      PlanNode canonicalizedBody) {
            // A canonical form has no service IRI, so any IRI lives only in the service term the
            // builder sets.
            super(null, canonicalizedBody);
            mConcreteBuilder = concreteBuilder;
        }

        @Override
        public SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo)
                throws OperatorException {
            // Canonical forms exist for comparing or caching plans, never for execution.
            throw new UnsupportedOperationException("Cannot execute a canonicalized query");
        }

        @Override
        public PlanNodeBodyServiceQueryBuilder toBuilder() {
            return new CanonicalizedPlanNodeBodyServiceQueryBuilder(mConcreteBuilder)
                    .serviceTerm(serviceTerm()).body(body());
        }
    }

    public static class CanonicalizedPlanNodeBodyServiceQueryBuilder
        extends PlanNodeBodyServiceQueryBuilder {
        private final PlanNodeBodyServiceQueryBuilder mConcreteBuilder;

        public CanonicalizedPlanNodeBodyServiceQueryBuilder(PlanNodeBodyServiceQueryBuilder theConcreteBuilder) {
            mConcreteBuilder = theConcreteBuilder;
        }

        @Override
        public ServiceQueryBuilder replaceConstants(MappingDictionary dictionary,
                                                    UnaryOperator<com.selrobex.drasator.plan.filter.expr.Constant> constant,
                                                    boolean performValidation) {
            // Canonical queries are only rewritten with validation on; false raises
            // IllegalArgumentException.
            Preconditions.checkArgument(performValidation, "Expecting validation");
            // The rewritten body goes into the concrete builder, which keeps its own service term,
            // so its build gives a runnable query rather than another canonical one.
            return mConcreteBuilder.body(replaceBodyConstants(dictionary, constant, true));
        }

        @Override
        public PlanNodeBodyServiceQuery build() {
            // The concrete builder travels with the new canonical query, so toBuilder on it can
            // still get back to a runnable form.
            return new CanonicalizedPlanNodeBodyServiceQuery(mConcreteBuilder, mBody);
        }
    }
}
