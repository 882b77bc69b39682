/*
 * Translates query plan nodes into Calcite relational queries for MongoDB. Grouping, binds,
 * projections and filters are pushed down where possible, and unaryFallback is returned otherwise
 * so that the node is evaluated locally over its input. Expression pushdown is gated by
 * validateExpression. It makes a trial translation through RexToMongoExprConverter under the
 * `$expr` support flag, and an UnsupportedTranslation from that trial means the expression stays
 * local.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.virtual.vega.AggregateTranslator;
import com.selrobex.drasator.virtual.vega.BindTranslator;
import com.selrobex.drasator.virtual.vega.ExprToRexNode;
import com.selrobex.drasator.virtual.vega.LocalJoinUnionVirtualTranslator;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelExecutor;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.TranslationResult;
import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.VirtualTranslations;
import com.selrobex.drasator.virtual.vega.calcite.FilterJoinRule;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.google.common.collect.ImmutableList;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rex.RexNode;

public class MongoVirtualTranslator extends LocalJoinUnionVirtualTranslator {

    /**
     * True if the data source supports `$expr`
     */
    private final boolean mSupportsExpr;

    public MongoVirtualTranslator(RelBuilderContext relBldCtx, MappedPredicateIndex mappedPredicateIndex, VirtualGraphMetadata metadata, RelExecutor relExecutor, boolean silent, boolean supportsExpr) {
        // The Mongo value generator factory makes date and date-time columns be read as typed
        // values.
        super(relBldCtx, mappedPredicateIndex, metadata, relExecutor, new MongoValueGeneratorFactory(), silent);
        mSupportsExpr = supportsExpr;
    }

    /**
     * Checks that the expression can be translated by RexToMongoExprConverter; throws an UnsupportedTranslation
     * exception if it cannot, so that callers can fall back to local evaluation
     */
    private void validateExpression(RexNode expr) {
        // Every input index maps to a PathRef with an empty path and the whole expression's type.
        // The converted result is thrown away, since only whether the conversion throws matters.
        new RexToMongoExprConverter(i -> new PathRef(ImmutableList.of(), expr.getType()), mSupportsExpr).translateExpr(expr);
    }

    @Override
    public TranslationResult translate(GroupPlanNode theNode, RelQuery theArg) {
        try {
            // Any part of the grouping or aggregates that cannot be expressed throws, and then the
            // whole group node falls back.
            return asTranslationResult(new AggregateTranslator(mRelBldCtx, theNode.getGroupVars(), theNode.getAggregates(), theArg).translate());
        } catch (UnsupportedTranslation ex) {
            return unaryFallback(theNode, theArg);
        }
    }

    @Override
    public TranslationResult translate(BindPlanNode theNode, RelQuery theArg) {
        try {
            // validateExpression is handed in as the check applied to the bindings, so one
            // untranslatable expression makes the whole bind node fall back.
            return asTranslationResult(new BindTranslator(mRelBldCtx, theArg)
                .translate(theNode.getBindings(), this::validateExpression));
        } catch (UnsupportedTranslation ex) {
            return unaryFallback(theNode, theArg);
        }
    }

    @Override
    public TranslationResult translate(ProjectionPlanNode theNode, RelQuery theArg) {
        // A null result means the projection cannot be expressed over the input's variables.
        SimpleRelQuery relQuery = VirtualTranslations.translateProjectionOfVars(mRelBldCtx, theNode, theArg);

        return (relQuery == null)
                ? unaryFallback(theNode, theArg)
                : asTranslationResult(relQuery);
    }

    @Override
    public TranslationResult translate(FilterPlanNode theNode, RelQuery theArg) {
        // The input is pushed onto the shared builder. Every exit below pops it with build(),
        // including the early returns, so the builder stack is left as it was found.
        mRelBldCtx.mRelBuilder.push(theArg.getRelNode());

        RexNode aConstraint = mRelBldCtx.simplifyPredicate(
                ExprToRexNode.translate(mRelBldCtx, theNode.getConstraint(), theArg.getVarBindings()::get));

        // A constraint that simplifies to false, such as x = 1 AND x = 2, yields an empty plan
        // without sending any query.
        if (aConstraint.isAlwaysFalse()) {
            mRelBldCtx.mRelBuilder.build();
            return TranslationResult.of(PlanNodes.empty());
        }

        try {
            // Validation runs on the simplified constraint, so simplification can make an
            // expression pushable that would not be in its raw form.
            validateExpression(aConstraint);
        } catch (UnsupportedTranslation e) {
            mRelBldCtx.mRelBuilder.build();
            return unaryFallback(theNode, theArg);
        }

        RelNode aRelNode = mRelBldCtx.mRelBuilder
                .filter(aConstraint)
                .build();
        // The rules move the new filter below projections and into joins, so it can reach the
        // underlying collection scan.
        aRelNode = mRelBldCtx.applyRules(aRelNode, CoreRules.FILTER_PROJECT_TRANSPOSE, FilterJoinRule.FILTER_ON_JOIN);

        // Only the relational node is replaced, and the input's variable bindings are kept.
        return asTranslationResult(theArg.replaceRelNode(aRelNode));
    }
}
