/*
 * When the query dataset names graphs and none of them is the default graph or a wildcard,
 * rewrites each scope whose context is a variable into a union of copies, one per named graph,
 * with that variable replaced by the graph's constant. The rewrite happens only while the count of
 * named graphs is within an inline limit. optimize decides whether the visitor runs at all. The
 * limit starts from a system property and can be overridden by a hint node for its subtree only.
 * inline first runs this visitor on each child, so nested scopes and hints are rewritten before
 * the constant is substituted.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.drasator.stark.Resource;

import java.util.Set;

public final class FromNamedInliner extends VisitingPlanNodeOptimizer {

    /**
     * System property read once when the class loads, defaulting to 2 named graphs.
     */
    static final int FROM_NAMED_LIMIT_DEFAULT = SystemUtil.getPropertyAsInt("com.selrobex.drasator.plan.optimizer.from_named_expansion_limit", 2);

    @Override
    public String name() {
        return "inline.from";
    }

    @Override
    public boolean essential() {
        return false;
    }

    @Override
    public OptimizationResult optimize(final PlanNode theNode, OptimizationContext theContext) throws DrasatorException {
        final Set<Resource> aNamedGraphs = theContext.getCachedActiveGraph().getQueryDataset().getNamedGraphs();
        // An empty named-graph set, or one holding the default graph or a wildcard, returns the
        // plan untouched without visiting it.
        if (!aNamedGraphs.isEmpty() && !aNamedGraphs.stream().anyMatch(Contexts::isDefaultGraphOrWildcard))
            return super.optimize(theNode, theContext);

        return new OptimizationResult(theNode, theContext.getPlanVarInfo(), theContext.getCachedActiveGraph(), true);
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new Visitor(theContext.getReader().getMappings(), theContext.getCachedActiveGraph().getQueryDataset().getNamedGraphs());
    }

    private static final class Visitor extends OptimizingVisitor {

        private final Set<Resource> mNamedGraphs;
        private final MappingDictionary mMappings;
        private int mInlineLimit;

        public Visitor(final MappingDictionary theMappings, final Set<Resource> theNamedGraphs) {
            mInlineLimit = FROM_NAMED_LIMIT_DEFAULT;
            mMappings = theMappings;
            mNamedGraphs = theNamedGraphs;
        }

        @Override
        protected PlanNode transform(final HintNode theNode) {
            // The enclosing limit is saved and restored in finally, so an override applies only
            // inside this hint's subtree and siblings see the outer value again; a missing or
            // non-numeric hint logs a warning and keeps the outer limit.
            final int aOuterLimit = mInlineLimit;
            final String aHint = theNode.hints().getProperty("from_named.inline.limit");
            try {
                mInlineLimit = Integer.valueOf(aHint);
                return super.transform(theNode);
            } catch(NumberFormatException e) {
                LOGGER.warn("Invalid value for the {} hint: {}", "from_named.inline.limit", aHint);
                return super.transform(theNode);
            } finally {
                mInlineLimit = aOuterLimit;
            }
        }

        @Override
        protected PlanNode transform(final ScopeNode theNode) {
            final Variable aContextVar = theNode.getContext() != null && theNode.getContext().isVariable()
                                         ? (Variable) theNode.getContext()
                                         : null;

            // For example, with the default limit 2 and three named graphs, 3 > 2, so the scope is
            // left as is and only its children are visited.
            if (aContextVar != null && mNamedGraphs.size() <= mInlineLimit) {
                PlanNode aResult = null;
                // The side alternates as graphs are added: with g1, g2, g3 in iteration order the
                // result is union(union(g2, g1), g3).
                boolean aLeft = true;
                for (final Resource aGraph : mNamedGraphs) {
                    if (aResult == null) {
                        aResult = inline(theNode, aContextVar, aGraph);
                    }
                    else {
                        aResult = aLeft
                                  ? PlanNodes.union(inline(theNode, aContextVar, aGraph), aResult)
                                  : PlanNodes.union(aResult, inline(theNode, aContextVar, aGraph));
                        aLeft = !aLeft;
                    }
                }

                return aResult;
            }

            return super.transform(theNode);
        }

        private PlanNode inline(final ScopeNode theScope, final Variable theContextVar, final Resource theGraph) {
            // The constant carries both the graph resource and its dictionary id, so the
            // substituted value can be matched by id.
            final Constant aGraph = Expressions.constant(theGraph, mMappings.getID(theGraph));

            ScopeNode.ScopeNodeBuilder aBuilder = theScope.toBuilder()
                                       .clearNodes()
                                       .context(aGraph);
            boolean aReplaced = false;
            final PlanNodeVarReplacer aReplacer = new PlanNodeVarReplacer().insertBind(false).var(theContextVar.getName(), aGraph);

            for (final PlanNode aNode : theScope.getAllNodes()) {
                final PlanNode aChild = TransformingPlanNodeVisitor.transform(aNode, this);
                final PlanNode aInlined = aReplacer.replace(aChild);
                aBuilder = aBuilder.join(aInlined);
                // Set when a child mentioned the context variable before substitution and no
                // longer does after it.
                aReplaced |= aNode.getAllVars().contains(theContextVar.getName())
                             && !aInlined.getAllVars().contains(theContextVar.getName());
            }

            // When the variable was substituted away, a bind to the same constant puts it back, so
            // parents that read the context variable still find it bound.
            return aReplaced
                   ? PlanNodes.bind().bindTo(theContextVar.getName(), aGraph).arg(aBuilder.build()).build()
                   : aBuilder.build();
        }
    }
}
