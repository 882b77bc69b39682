/*
 * Translates projection, filter, group, order and slice plan nodes onto a Calcite relational query
 * that must stay convertible to an Elasticsearch search. The projection, filter, group and order
 * methods build the extended RelQuery and then check it with RelToEsQueryConverter. When that
 * check throws UnsupportedTranslation, or the case is known to be unsupported, they return
 * unaryFallback, so the operator runs above the pushed-down query. Filters are checked earlier
 * with PredicateAnalyzerTranslator. The shared RelBuilder is a stack, so on each return path every
 * push is matched by a build and no stale node is left for the next translation.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.AggregateTranslator;
import com.selrobex.drasator.virtual.vega.ExprToRexNode;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.LocalJoinUnionVirtualTranslator;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelExecutor;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.TranslationResult;
import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.VirtualServiceQuery;
import com.selrobex.drasator.virtual.vega.VirtualTranslations;
import com.selrobex.drasator.virtual.vega.elasticsearch.calcite.PredicateAnalyzerTranslator;
import com.selrobex.drasator.virtual.vega.elasticsearch.calcite.RelToEsQueryConverter;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rex.RexNode;
import org.apache.commons.lang3.mutable.MutableBoolean;

class ElasticsearchVirtualTranslator extends LocalJoinUnionVirtualTranslator {

    public ElasticsearchVirtualTranslator(RelBuilderContext relBldCtx, MappedPredicateIndex mappedPredicateIndex, VirtualGraphMetadata metadata, RelExecutor relExecutor, boolean silent) {
        super(relBldCtx, mappedPredicateIndex, metadata, relExecutor, new ValueGeneratorFactory.ValueGeneratorFactoryImpl(), silent);
    }

    @Override
    protected PlanNode toVirtualServiceQuery(RelQuery q) {
        // The service node carries the silent flag and whether the query can accept a join
        // argument, which supportsJoinArg works out eagerly here.
        return PlanNodes.service()
                .silent(mSilent)
                .query(new VirtualServiceQuery(mRelBldCtx, null, q, mMetadata, mRelExecutor, mValueGeneratorFactory, supportsJoinArg(q)))
                .build();
    }

    /**
     * Walks the tree top-down: projectOnly starts true and turns false at any aggregate, sort or
     * node without a dedicated visit overload, and a filter met after that makes the result false.
     * Project over Filter over Scan gives true; Aggregate over Filter over Scan gives false.
     */
    private boolean supportsJoinArg(RelQuery relQuery) {
        return new Supplier<Boolean>() {
            private MutableBoolean supportsJoinArg = new MutableBoolean(true);

            @Override
            public Boolean get() {
                relQuery.getRelNode().accept(new RelShuttleImpl() {
                    MutableBoolean projectOnly = new MutableBoolean(true);

                    @Override
                    public org.apache.calcite.rel.RelNode visit(LogicalFilter filter) {
                        if (projectOnly.isFalse()) {
                            supportsJoinArg.setFalse();
                            // Returning here skips the filter's children, since the answer is
                            // already settled.
                            return filter;
                        }
                        return super.visit(filter);
                    }

                    @Override
                    public org.apache.calcite.rel.RelNode visit(LogicalAggregate node) {
                        projectOnly.setFalse();
                        return super.visit(node);
                    }

                    @Override
                    public org.apache.calcite.rel.RelNode visit(LogicalSort node) {
                        projectOnly.setFalse();
                        return super.visit(node);
                    }

                    @Override
                    public org.apache.calcite.rel.RelNode visit(org.apache.calcite.rel.RelNode node) {
                        projectOnly.setFalse();
                        return super.visit(node);
                    }
                });
                // Read once the whole tree has been walked; the anonymous supplier is invoked
                // immediately.
                return supportsJoinArg.booleanValue();
            }
        }.get();
    }

    /**
     * Translate {@link ProjectionPlanNode} to {@link TranslationResult}.
     *
     * @param theNode  node
     * @param theArg   parsed mapping
     */
    @Override
    public TranslationResult translate(ProjectionPlanNode theNode, RelQuery theArg) {
        // A null projection result is handled by the fallback inside the validation step.
        SimpleRelQuery relQuery = VirtualTranslations.translateProjectionOfVars(mRelBldCtx, theNode, theArg);
        return validateAndTranslateOrUnaryFallback(theNode, theArg, relQuery);
    }

    /**
     * Translate Filter to {@link TranslationResult}.
     *
     * @param planNode  node
     * @param theArg   parsed mapping
     */
    @Override
    public TranslationResult translate(FilterPlanNode planNode, RelQuery theArg) {
        RelNode relNode = theArg.getRelNode();

        // push into RelBuilder
        mRelBldCtx.mRelBuilder.push(relNode);

        // Simplifying first lets constant constraints such as x = x or 1 = 2 be caught by the
        // checks below.
        RexNode aConstraint = mRelBldCtx.simplifyPredicate(ExprToRexNode.translate(mRelBldCtx, planNode.getConstraint(), theArg.getVarBindings()::get));

        if (aConstraint.isAlwaysFalse()) {
            // Pops the pushed node so the builder stack is left as it was found.
            mRelBldCtx.mRelBuilder.build();
            // An always-false filter becomes an empty plan and sends no query.
            return TranslationResult.of(PlanNodes.empty());
        }
        else if (aConstraint.isAlwaysTrue()) {
            mRelBldCtx.mRelBuilder.build();
            // An always-true filter leaves the input query unchanged.
            return asTranslationResult(theArg);
        }

        try {
            validateFilterExpression(aConstraint, relNode);
        } catch (UnsupportedTranslation e) {
            mRelBldCtx.mRelBuilder.build();
            // Falls back with the unfiltered input, so the whole filter runs above the query.
            return unaryFallback(planNode, theArg);
        }

        // apply filters
        mRelBldCtx.mRelBuilder.filter(new RexNode[]{aConstraint});

        // apply rules
        relNode = mRelBldCtx.applyRules(mRelBldCtx.mRelBuilder.build(), CoreRules.FILTER_PROJECT_TRANSPOSE, CoreRules.FILTER_MERGE);
        RelQuery relQuery = theArg.replaceRelNode(relNode);

        // Even after the analyzer accepts the predicate, the full query is converted again because
        // rule rewriting can change its shape.
        return validateAndTranslateOrUnaryFallback(planNode, theArg, relQuery);
    }

    private void validateFilterExpression(RexNode expr, RelNode relNode) {
        // The analyzer resolves input references by position against these field names.
        List<String> fieldNames = relNode.getRowType().getFieldNames();
        PredicateAnalyzerTranslator translator = new PredicateAnalyzerTranslator(fieldNames);
        // Called only for the exception it raises on unsupported predicates; its result is
        // discarded.
        translator.translateMatch(expr);
    }

    /**
     * Not all group/aggregation operations can be pushed to Elasticsearch.
     * If the translated query cannot be converted, this falls back to evaluating
     * the group operation above the virtual graph query.
     *
     * @param theNode node
     * @param theArg parsed mapping
     */
    @Override
    public TranslationResult translate(GroupPlanNode theNode, RelQuery theArg) {
        // AggregateTranslator may return null, which the next call treats as a fallback.
        RelQuery translated = new AggregateTranslator(mRelBldCtx, theNode.getGroupVars(), theNode.getAggregates(), theArg).translate();
        return validateAndTranslateOrUnaryFallback(theNode, theArg, translated);
    }

    @Override
    public TranslationResult translate(OrderPlanNode theNode, RelQuery theArg) {
        List<RexNode> sortFields = new ArrayList<>();
        // Any non-variable sort key makes the whole order node fall back before anything is
        // pushed, so no builder cleanup is needed on that path.
        for (OrderBy orderBy : theNode.getOrder()) {
            Expression expr = orderBy.getExpression();
            if (!(expr instanceof Variable)) {
                return unaryFallback(theNode, theArg);
            } else {
                TermMap termMap = theArg.getVarBindings().get(((Variable) expr).getName());
                // A variable bound to several fields adds a sort key for each, in order and all
                // with the same direction.
                termMap.getFieldRefs().forEach((FieldRef fr) -> sortFields.add(orderBy.isAscending()? fr: mRelBldCtx.mRelBuilder.desc(fr)));
            }
        }
        mRelBldCtx.mRelBuilder.push(theArg.getRelNode());
        mRelBldCtx.mRelBuilder.sort(sortFields);
        RelQuery relQuery = theArg.replaceRelNode(mRelBldCtx.mRelBuilder.build());
        return validateAndTranslateOrUnaryFallback(theNode, theArg, relQuery);
    }

    @Override
    public TranslationResult translate(SlicePlanNode theNode, RelQuery theArg) {
        long offset = theNode.getOffset();
        // -1 marks "no limit".
        long limit = theNode.hasLimit()? theNode.getLimit(): -1;
        // Both values are later cast to int, so an offset of 3_000_000_000 falls back instead of
        // overflowing.
        if (offset > Integer.MAX_VALUE || limit > Integer.MAX_VALUE) {
            return unaryFallback(theNode, theArg);
        }

        // For example, OFFSET 10 with no LIMIT falls back, while no LIMIT with offset 0 is pushed
        // as limit(0, -1).
        if (limit == -1 && offset > 0) {
            // an offset without a limit is not pushed down
            return unaryFallback(theNode, theArg);
        }

        mRelBldCtx.mRelBuilder.push(theArg.getRelNode());
        mRelBldCtx.mRelBuilder.limit((int) offset, (int) limit);
        RelQuery relQuery = theArg.replaceRelNode(mRelBldCtx.mRelBuilder.build());

        // Unlike the other operators, a slice is returned without a converter check.
        return asTranslationResult(relQuery);
    }

    private TranslationResult validateAndTranslateOrUnaryFallback(UnaryPlanNode theNode, RelQuery theArg, RelQuery theTranslatedRelQueryToValidate) {
        // Null means the translation step already gave up.
        if (theTranslatedRelQueryToValidate == null) {
            return unaryFallback(theNode, theArg);
        }

        try {
            // Only whether conversion throws matters; the generated search is discarded.
            new RelToEsQueryConverter().convert(theTranslatedRelQueryToValidate.getRelNode());
        } catch (UnsupportedTranslation e) {
            return unaryFallback(theNode, theArg);
        }

        // Returns the validated query, not the input, so the pushed-down operator is kept.
        return asTranslationResult(theTranslatedRelQueryToValidate);
    }
}
