/*
 * Translates group, bind, projection and filter plan nodes into Calcite relational expressions
 * over Mongo-backed data, using the builder context of the VirtualTranslator base. Each method
 * tries the Mongo translation and returns unaryFallback when it cannot complete, so that node is
 * evaluated locally over the already translated input. Expressions are checked by running them
 * through RexToMongoExprConverter, and an UnsupportedTranslation from the converter signals the
 * fallback.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.virtual.vega.AggregateTranslator;
import com.selrobex.drasator.virtual.vega.BindTranslator;
import com.selrobex.drasator.virtual.vega.ExprToRexNode;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.TranslationResult;
import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;
import com.selrobex.drasator.virtual.vega.VirtualTranslations;
import com.selrobex.drasator.virtual.vega.VirtualTranslator;
import com.selrobex.drasator.virtual.vega.calcite.FilterJoinRule;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.google.common.collect.ImmutableList;

import java.util.function.Function;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rules.FilterProjectTransposeRule;
import org.apache.calcite.rex.RexNode;

/**
 * The main translation logic is inherited from the {@link VirtualTranslator} superclass. The subclass implements
 * operations that are specific to the Mongo-backed implementation, falling back when an expression cannot be
 * translated to Mongo.
 */
public class MongoVirtualTranslator extends VirtualTranslator {

    /**
     * Passed on to every RexToMongoExprConverter; MongoVirtualGraph sets it from
     * MongoCalciteConfig.isSupportsExpr.
     */
    private final boolean mSupportsExpr;

    public MongoVirtualTranslator(final RelBuilderContext relBldCtx,
                                  final MappedPredicateIndex mappedPredicateIndex,
                                  final Function<RelQuery, ServiceQuery> relQueryImplementor,
                                  boolean supportsExpr) {
        super(relBldCtx, mappedPredicateIndex, relQueryImplementor);

        mSupportsExpr = supportsExpr;
    }

    /**
     * The converted result is discarded; only whether translateExpr throws matters. Every input
     * reference resolves to a PathRef with an empty path and the whole expression's type, so the
     * check does not depend on real field paths.
     */
    private void validateExpression(final RexNode expr) {
        new RexToMongoExprConverter(i -> new PathRef(ImmutableList.of(), expr.getType()), mSupportsExpr)
                .translateExpr(expr);
    }

    @Override
    public TranslationResult translate(GroupPlanNode theNode, RelQuery theArg) {
        try {
            // Builds the aggregate over the input query; any unsupported grouping or aggregate
            // throws and leads to the fallback below.
            final RelQuery translated =
                    new AggregateTranslator(mRelBldCtx, theNode.getGroupVars(), theNode.getAggregates(), theArg)
                            .translate();
            return asTranslationResult(translated);
        } catch (UnsupportedTranslation ex) {
            return unaryFallback(theNode, theArg);
        }
    }

    @Override
    public TranslationResult translate(BindPlanNode theNode, RelQuery theArg) {
        try {
            // validateExpression is handed to BindTranslator as the check for binding expressions,
            // so an expression Mongo cannot evaluate ends in the fallback.
            return asTranslationResult(new BindTranslator(mRelBldCtx, theArg)
                    .translate(theNode.getBindings(), this::validateExpression));
        } catch (UnsupportedTranslation ex) {
            return unaryFallback(theNode, theArg);
        }
    }

    @Override
    public TranslationResult translate(ProjectionPlanNode theNode, final RelQuery theArg) {
        // A null result means the projection could not be expressed over the input's variables.
        final SimpleRelQuery relQuery = VirtualTranslations.translateProjectionOfVars(mRelBldCtx, theNode, theArg);
        return relQuery == null ? unaryFallback(theNode, theArg) : asTranslationResult(relQuery);
    }

    @Override
    public TranslationResult translate(FilterPlanNode theNode, RelQuery theArg) {
        // The input is pushed so the constraint and filter build on it; every exit below pops it
        // with build() to keep the builder stack balanced for later translations.
        mRelBldCtx.mRelBuilder.push(theArg.getRelNode());
        // The constraint is translated against the input's variable bindings and then simplified,
        // so a comparison of constants can fold to false.
        final RexNode aConstraint = mRelBldCtx.simplifyPredicate(ExprToRexNode.translate(mRelBldCtx, theNode.getConstraint(), theArg.getVarBindings()::get));
        if (aConstraint.isAlwaysFalse()) {
            // The pushed input is popped and discarded.
            mRelBldCtx.mRelBuilder.build();
            // An always-false filter yields no results
            return TranslationResult.of(PlanNodes.empty());
        }

        try {
            validateExpression(aConstraint);
        } catch (UnsupportedTranslation e) {
            // The input is popped before falling back; otherwise a stale node would stay on the
            // shared builder stack.
            mRelBldCtx.mRelBuilder.build();
            return unaryFallback(theNode, theArg);
        }

        // The filter applies to the pushed input, and build pops the result.
        RelNode aRelNode =
                mRelBldCtx.mRelBuilder
                        .filter(aConstraint)
                        .build();
        // Moves the filter below projections and applies FilterJoinRule.FILTER_ON_JOIN, so the
        // condition sits closer to the underlying inputs.
        aRelNode = mRelBldCtx.applyRules(aRelNode, FilterProjectTransposeRule.INSTANCE, FilterJoinRule.FILTER_ON_JOIN);

        // The result comes from the input query via replaceRelNode, with the filtered node in
        // place of the original.
        return asTranslationResult(theArg.replaceRelNode(aRelNode));
    }
}
