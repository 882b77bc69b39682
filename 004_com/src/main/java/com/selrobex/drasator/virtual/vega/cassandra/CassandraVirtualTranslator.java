/*
 * Translates plan nodes for a Cassandra source into Calcite relational expressions on top of the
 * incoming RelQuery, using the shared RelBuilder in mRelBldCtx. Each translate method either
 * returns the extended query or hands the node to unaryFallback when the result cannot be
 * expressed in CQL. Filters are checked with RexToCqlExprConverter. Groups and orders are checked
 * with a throwaway RelToCqlConverter, whose CQL text is discarded so that only its
 * UnsupportedTranslation matters.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.virtual.vega.AggregateTranslator;
import com.selrobex.drasator.virtual.vega.ExprToRexNode;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.TranslationResult;
import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;
import com.selrobex.drasator.virtual.vega.VirtualTranslations;
import com.selrobex.drasator.virtual.vega.VirtualTranslator;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;

public class CassandraVirtualTranslator extends VirtualTranslator {

    CassandraVirtualTranslator(RelBuilderContext relBldCtx,
                               MappedPredicateIndex mappedPredicateIndex,
                               Function<RelQuery, ServiceQuery> implementor) {
        super(relBldCtx, mappedPredicateIndex, implementor);
    }

    @Override
    public TranslationResult translate(ProjectionPlanNode theNode, RelQuery theArg) {
        // A null result means the projection is not made only of variables, and only that case
        // falls back.
        SimpleRelQuery relQuery = VirtualTranslations.translateProjectionOfVars(mRelBldCtx, theNode, theArg);

        return  relQuery == null ? unaryFallback(theNode, theArg) : asTranslationResult(relQuery);
    }

    @Override
    public TranslationResult translate(FilterPlanNode planNode, RelQuery theArg) {
        RelNode relNode = theArg.getRelNode();
        // The input must be on the builder stack before filter can be applied. Each exit path
        // below pops it with build, so the shared builder is left balanced.
        mRelBldCtx.mRelBuilder.push(relNode);
        RexNode aConstraint = mRelBldCtx.simplifyPredicate(ExprToRexNode.translate(mRelBldCtx,
                                                                                   planNode.getConstraint(),
                                                                                   theArg.getVarBindings()::get));

        // A constraint that simplifies to false yields an empty plan instead of a query, after the
        // pushed node is popped.
        if (aConstraint.isAlwaysFalse()) {
            mRelBldCtx.mRelBuilder.build();
            return TranslationResult.of(PlanNodes.empty());
        }
        else if (!aConstraint.isAlwaysTrue()) {
            try {
                // Throws when the condition is not a conjunction of column-versus-literal
                // comparisons. The converter runs over relNode, so the column indexes match the
                // filter input.
                validateExpression(aConstraint, relNode);
            } catch (UnsupportedTranslation e) {
                mRelBldCtx.mRelBuilder.build();
                return unaryFallback(planNode, theArg);
            }

            mRelBldCtx.mRelBuilder.filter(aConstraint);
        }
        return asTranslationResult(theArg.replaceRelNode(mRelBldCtx.mRelBuilder.build()));
    }

    @Override
    public TranslationResult translate(GroupPlanNode theNode, RelQuery theArg) {
        // The aggregate is built first and then checked as CQL. If it cannot be expressed, the
        // node is handed to the fallback with the untouched input.
        RelQuery translated = new AggregateTranslator(mRelBldCtx, theNode.getGroupVars(), theNode.getAggregates(), theArg).translate();
        return validateAndTranslateOrUnaryFallback(theNode, theArg, translated);
    }

    @Override
    public TranslationResult translate(OrderPlanNode theNode, RelQuery theArg) {
        List<RexNode> sortFields = new ArrayList<>();

        // Every order key must be a plain variable. A single computed expression sends the whole
        // node to the fallback before anything is pushed on the builder.
        for (OrderBy orderBy : theNode.getOrder()) {
            Expression expr = orderBy.getExpression();
            if (!(expr instanceof Variable)) {
                return unaryFallback(theNode, theArg);
            }
            TermMap termMap = theArg.getVarBindings().get(((Variable) expr).getName());
            // A variable bound to several fields adds each of them, in order, with the same
            // direction.
            termMap.getFieldRefs()
                    .forEach(fr -> sortFields.add(orderBy.isAscending() ? fr : mRelBldCtx.mRelBuilder.desc(fr)));
        }

        mRelBldCtx.mRelBuilder.push(theArg.getRelNode());
        mRelBldCtx.mRelBuilder.sort(sortFields);
        RelQuery relQuery = theArg.replaceRelNode(mRelBldCtx.mRelBuilder.build());
        return validateAndTranslateOrUnaryFallback(theNode, theArg, relQuery);
    }

    @Override
    public TranslationResult translate(SlicePlanNode theNode, RelQuery theArg) {
        long offset = theNode.getOffset();
        // -1 marks a slice without a limit.
        long limit = theNode.hasLimit() ? theNode.getLimit() : -1;

        // Both values are narrowed to int for the builder, and larger values fall back.
        if (offset <= Integer.MAX_VALUE && limit <= Integer.MAX_VALUE) {
            mRelBldCtx.mRelBuilder.push(theArg.getRelNode());
            mRelBldCtx.mRelBuilder.limit((int) offset, (int) limit);
            RelQuery relQuery = theArg.replaceRelNode(mRelBldCtx.mRelBuilder.build());
            // CQL has no offset, so the converter emits LIMIT offset + fetch, and a slice with no
            // limit is put on top to skip the first offset rows. Example: offset 10, limit 5 gives
            // LIMIT 15 in CQL, then the slice drops 10 rows, leaving 5.
            if (offset > 0) {
                return TranslationResult.of(PlanNodes.slice(toPlanNode(relQuery), offset, -1));
            } else {
                return asTranslationResult(relQuery);
            }
        }

        return unaryFallback(theNode, theArg);
    }

    @Override
    protected boolean getAddNotNullFiltersVirtually() {
        return false;
    }

    private void validateExpression(RexNode expr, RelNode relNode) {
        // The converter is discarded. Building it inspects the scan under relNode, and
        // translateExpr throws UnsupportedTranslation for anything it cannot render.
        RexToCqlExprConverter converter = new RexToCqlExprConverter(relNode);
        converter.translateExpr(expr);
    }

    private TranslationResult validateAndTranslateOrUnaryFallback(UnaryPlanNode theNode,
                                                                  RelQuery theArg,
                                                                  RelQuery theTranslatedRelQueryToValidate) {
        try {
            // Converted with ALLOW FILTERING enabled. The CQL string is ignored, and only whether
            // conversion throws matters.
            new RelToCqlConverter(true).convert(theTranslatedRelQueryToValidate.getRelNode());
        } catch (UnsupportedTranslation e) {
            return unaryFallback(theNode, theArg);
        }
        return asTranslationResult(theTranslatedRelQueryToValidate);
    }

}
