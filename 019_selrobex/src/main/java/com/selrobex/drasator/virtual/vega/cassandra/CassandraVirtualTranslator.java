/*
 * Translates unary plan nodes (projection, filter, group, order and slice) over a relational query
 * into Calcite relational expressions that must be expressible as CQL. A node that cannot be
 * expressed goes to unaryFallback instead. Filter, order and slice build their result on the
 * shared relation builder in mRelBldCtx by pushing the input, applying one operator and calling
 * build. Every push is therefore matched by a build, including on the early-return paths. Filter,
 * group and order results are checked by running the candidate through RelToCqlConverter with
 * filtering allowed, and an UnsupportedTranslation from that check selects the fallback.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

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
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rex.RexNode;

/**
 * A virtual mapping query translator for Cassandra's SQL dialect.
 */
public class CassandraVirtualTranslator extends LocalJoinUnionVirtualTranslator {
    public CassandraVirtualTranslator(RelBuilderContext relBldCtx,
                                      MappedPredicateIndex mappedPredicateIndex,
                                      VirtualGraphMetadata metadata,
                                      RelExecutor relExecutor,
                                      boolean silent) {
        super(relBldCtx, mappedPredicateIndex, metadata, relExecutor, new ValueGeneratorFactory.ValueGeneratorFactoryImpl(), silent);
    }

    /**
     * Wraps a query in a service plan node; the last VirtualServiceQuery argument is false only
     * when the top relational node is an Aggregate.
     */
    protected PlanNode toVirtualServiceQuery(RelQuery q) {
        return PlanNodes.service()
                        .silent(mSilent)
                        .query(new VirtualServiceQuery(mRelBldCtx, null, q,
                                                       mMetadata, mRelExecutor, mValueGeneratorFactory,
                                                       !(q.getRelNode() instanceof Aggregate)))
                        .build();
    }

    @Override
    public TranslationResult translate(ProjectionPlanNode theNode, RelQuery theArg) {
        // A null result from the projection helper is handled by falling back rather than by
        // building a query.
        SimpleRelQuery relQuery = VirtualTranslations.translateProjectionOfVars(mRelBldCtx, theNode, theArg);
        return relQuery == null ? unaryFallback(theNode, theArg) : asTranslationResult(relQuery);
    }

    @Override
    public TranslationResult translate(FilterPlanNode planNode, RelQuery theArg) {
        RelNode relNode = theArg.getRelNode();
        // The input is pushed so the filter below applies to it; each exit path afterwards pops it
        // again with build so the builder stack stays balanced.
        mRelBldCtx.mRelBuilder.push(relNode);
        RexNode aConstraint = mRelBldCtx.simplifyPredicate(ExprToRexNode.translate(mRelBldCtx, planNode.getConstraint(), theArg.getVarBindings()::get));
        // A predicate that simplifies to constant false needs no query at all, so the result is an
        // empty plan.
        if (aConstraint.isAlwaysFalse()) {
            mRelBldCtx.mRelBuilder.build(); // consume the pushed relNode
            return TranslationResult.of(PlanNodes.empty());
        } else if (aConstraint.isAlwaysTrue()) {
            mRelBldCtx.mRelBuilder.build(); // consume the pushed relNode
            // A constant-true predicate filters nothing, so the input query is returned unchanged.
            return asTranslationResult(theArg);
        }
        try {
            // The predicate is checked against the CQL expression rules before the filter node is
            // built, using the input relation for column context.
            validateExpression(aConstraint, relNode);
        } catch (UnsupportedTranslation e) {
            mRelBldCtx.mRelBuilder.build(); // consume the pushed relNode
            return unaryFallback(planNode, theArg);
        }
        mRelBldCtx.mRelBuilder.filter(aConstraint);
        RelQuery relQuery = theArg.replaceRelNode(mRelBldCtx.mRelBuilder.build());
        // The whole filtered query is validated too; for example, the converter rejects a filter
        // over a relation that already carries a filter.
        return validateAndTranslateOrUnaryFallback(planNode, theArg, relQuery);
    }

    @Override
    public TranslationResult translate(GroupPlanNode theNode, RelQuery theArg) {
        // The converter accepts an aggregate only as the outermost node without grouping sets, so
        // other shapes end in the fallback.
        RelQuery translated = new AggregateTranslator(mRelBldCtx, theNode.getGroupVars(), theNode.getAggregates(), theArg).translate();
        return validateAndTranslateOrUnaryFallback(theNode, theArg, translated);
    }

    @Override
    public TranslationResult translate(OrderPlanNode theNode, RelQuery theArg) {
        List<RexNode> sortFields = new ArrayList<>();
        // Each order key must be a plain variable; one computed expression makes the whole order
        // node fall back. A variable bound to several field references adds one sort key per
        // reference, all with that key's direction.
        for (OrderBy orderBy : theNode.getOrder()) {
            Expression expr = orderBy.getExpression();
            if (!(expr instanceof Variable)) {
                return unaryFallback(theNode, theArg);
            }
            TermMap termMap = theArg.getVarBindings().get(((Variable) expr).getName());
            termMap.getFieldRefs().forEach(fr -> sortFields.add(orderBy.isAscending() ? fr : mRelBldCtx.mRelBuilder.desc(fr)));
        }
        mRelBldCtx.mRelBuilder.push(theArg.getRelNode());
        mRelBldCtx.mRelBuilder.sort(sortFields);
        RelQuery relQuery = theArg.replaceRelNode(mRelBldCtx.mRelBuilder.build());
        return validateAndTranslateOrUnaryFallback(theNode, theArg, relQuery);
    }

    @Override
    public TranslationResult translate(SlicePlanNode theNode, RelQuery theArg) {
        final long offset = theNode.getOffset();
        // -1 marks an absent limit, matching the converter's default for fetch.
        final long limit = theNode.hasLimit() ? theNode.getLimit() : -1;
        // Offsets or limits outside the int range cannot be passed to the builder's limit call.
        if (offset > Integer.MAX_VALUE || limit > Integer.MAX_VALUE) {
            // not supporting long, and just fall back to local paging in the slice plan node
            return unaryFallback(theNode, theArg);
        }
        mRelBldCtx.mRelBuilder.push(theArg.getRelNode());
        mRelBldCtx.mRelBuilder.limit((int) offset, (int) limit); // not supporting long
        RelQuery relQuery = theArg.replaceRelNode(mRelBldCtx.mRelBuilder.build());
        // The converter writes LIMIT as offset plus fetch and never skips rows, so the offset must
        // be dropped locally. With offset 10 and limit 5 the CQL says LIMIT 15, and the local
        // slice then drops the first 10 rows, leaving 5.
        if (offset > 0) {
            // the offset is applied by local paging on top of the translated query
            return TranslationResult.of(PlanNodes.slice(toPlanNode(relQuery), offset, -1));
        } else {
            // no local paging is required for supporting limit
            return asTranslationResult(relQuery);
        }
    }

    @Override
    protected boolean getAddNotNullFiltersVirtually() {
        return false;
    }

    /**
     * Only the exception matters; the translated CQL text is discarded.
     */
    private void validateExpression(RexNode expr, RelNode relNode) {
        // will throw UnsupportedTranslation if not translatable into CQL
        new RexToCqlExprConverter(relNode).translateExpr(expr);
    }

    /**
     * On failure the fallback is built from the original input theArg, not from the rejected
     * translation.
     */
    private TranslationResult validateAndTranslateOrUnaryFallback(UnaryPlanNode theNode, RelQuery theArg,
                                                                  RelQuery theTranslatedRelQueryToValidate) {
        try {
            new RelToCqlConverter(true).convert(theTranslatedRelQueryToValidate.getRelNode());
        } catch (UnsupportedTranslation e) {
            return unaryFallback(theNode, theArg);
        }
        return asTranslationResult(theTranslatedRelQueryToValidate);
    }
}
