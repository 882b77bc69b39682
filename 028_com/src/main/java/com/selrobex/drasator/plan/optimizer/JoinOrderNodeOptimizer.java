/*
 * Reorders the joins inside every scope of a plan, bottom-up. Each scope's children are optimized
 * recursively, costed, and handed to the configured join order optimizer together with a join
 * choice strategy. Outer joins are re-optimized after their sides, scans get a sort type once join
 * order is fixed, and path nodes get their terminals optimized. Hint nodes change two pieces of
 * shared state, the banned join algorithms and the context's decomposition hint, only while their
 * argument is visited, and restore both afterwards.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hint;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orders the joins within each scope using the configured {@link JoinOrderOptimizer}.
 */
public final class JoinOrderNodeOptimizer extends VisitingPlanNodeOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(JoinOrderNodeOptimizer.class);

    @Override
    public String name() {
        return "joins.order";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new Visitor(theContext);
    }

    @Override
    public boolean needsUpToDateCosts() {
        return false;
    }

    private static class Visitor extends OptimizingVisitor {

        private final JoinOrderOptimizer mJoinOrderOptimizer;

        private final OptimizationContext mContext;

        /**
         * Null means no join type is prohibited, which selects the unrestricted strategy; a
         * non-null set restricts the strategy to join types outside it.
         */
        private Set<JoinType> mBannedJoinAlgos;

        Visitor(final OptimizationContext theContext) {
            final Map<String, Hint<?>> aHints = theContext.getHints();
            // With no hints at all the banned set stays null rather than becoming empty.
            if (!aHints.isEmpty()) {
                mBannedJoinAlgos = CoreHints.getProhibitedJoins(theContext.getHints());
            }

            mJoinOrderOptimizer = OptimizerModule.getJoinOrderOptimizer();
            mContext = theContext;
        }

        /**
         * Visiting stores its result in the visitor, so getNode must be read right after accept
         * and before the visitor is used on anything else.
         */
        private PlanNode optimize(PlanNode theNode) {
            theNode.accept(this);
            return getNode();
        }

        @Override
        protected PlanNode transform(ServicePlanNode theNode) {
            // Service nodes are returned as they are, so nothing beneath them is reordered.
            return theNode;
        }

        @Override
        protected PlanNode transform(FilterPlanNode theNode) {
            return super.unaryTransform(theNode);
        }

        @Override
        protected PlanNode transform(BindPlanNode theNode) {
            return super.unaryTransform(theNode);
        }

        @Override
        protected PlanNode transform(HintNode theNode) {
            // A LOW cardinality hint becomes an estimate of 100 rows; every other level falls back
            // to the reader's estimated size.
            final Cardinality aCardinality = CoreHints.getCardinality(theNode.hints(), (c) -> {
                switch (c) {
                    case LOW:
                        return 100L;
                    default:
                        return mContext.getReader().estimatedSize();
                }
            });

            // The outer set is saved so it can be put back once this subtree is done.
            final Set<JoinType> aPrevious = mBannedJoinAlgos;
            Set<JoinType> aNextBanned = CoreHints.getProhibitedJoins(theNode.hints());
            // Bans accumulate down the tree: if an enclosing hint bans A and this node bans B, the
            // argument is optimized with both A and B banned. If this node bans nothing, it
            // inherits the enclosing set unchanged.
            if (mBannedJoinAlgos != null) {
                if (aNextBanned == null) {
                    aNextBanned = mBannedJoinAlgos;
                }
                else {
                    aNextBanned.addAll(mBannedJoinAlgos);
                }
            }
            mBannedJoinAlgos = aNextBanned;

            // the decomposition hint of this node is made available through the context while visiting its argument
            final Hint<?> aOldDecompositionHint = mContext.getHints().get("query.decomposition");
            mContext.getHints().put("query.decomposition", theNode.hints().get("query.decomposition"));

            try {
                final UnaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();
                // A known cardinality is attached to the argument, wrapped as a scope if needed,
                // before the argument is visited.
                if (aCardinality.isKnown()) {
                    aBuilder.arg(PlanNodes.scopeOrNodeWrapped(theNode.getArg()).setCardinality(aCardinality));
                }
                this.unaryVisit(theNode, aBuilder);
                return aBuilder.build();
            }
            finally {
                // Restoring in finally keeps this node's bans and decomposition hint from leaking
                // into sibling subtrees, even when visiting throws.
                mBannedJoinAlgos = aPrevious;
                // remove the hint so it is not passed through, put the old one back where appropriate
                if (aOldDecompositionHint == null) {
                    mContext.getHints().remove("query.decomposition");
                }
                else {
                    mContext.getHints().put("query.decomposition", aOldDecompositionHint);
                }
            }
        }

        @Override
        protected PlanNode transform(ScopeNode theNode) {
            ScopeNode.ScopeNodeBuilder aBuilder = theNode.toBuilder();
            final List<PlanNode> aOperatorsToProcess = Lists.newArrayListWithExpectedSize(theNode.getChildNodes().size());

            if (!aBuilder.getAllNodes().isEmpty()) {
                PlanNode aOptimized;
                // Children are optimized before the scope itself, so inner scopes are already
                // ordered and their costs are computed over the optimized subtrees.
                for (PlanNode aNode : aBuilder.getAllNodes()) {
                    aNode = optimize(aNode);
                    aOperatorsToProcess.add(mContext.getCosts().costOfAll(aNode));
                }

                // A null result means no join order could be found for these operators.
                aOptimized = mJoinOrderOptimizer.optimize(aOperatorsToProcess, getJoinChoiceStrategy(), mContext);

                if (aOptimized == null) {
                    LOGGER.debug("Could not perform JO on node {}", theNode);
                    // JO could not be performed for this scope... bail but we still need to expand!
                    return ScopeExpand.expand(theNode);
                }

                // The scope's scans and joins are replaced by the single tree returned by the join
                // order optimizer.
                aBuilder.clearScans()
                        .clearJoins()
                        .join(aOptimized);
            }

            final PlanNode aResult = ScopeExpand.expand(aBuilder.build());

            // Only a verified cardinality is copied onto the expanded result; estimates are not
            // carried over.
            if (theNode.getCardinality().accuracy() == Accuracy.VERIFIED) {
                aResult.setCardinality(theNode.getCardinality());
            }

            return aResult;
        }

        @Override
        protected PlanNode transform(final JoinPlanNode theNode) {
            // Both sides are transformed first, so an outer join is reconsidered with already
            // ordered arguments.
            final JoinPlanNode aTransformed = (JoinPlanNode) binaryTransform(theNode);
            if (aTransformed.isOuter()) {
                return OptimizerUtil.optimizeOuterJoin(aTransformed, getJoinChoiceStrategy(), mContext);
            }
            return aTransformed;
        }

        @Override
        protected PlanNode transform(ScanNode theNode) {
            // after scope/joins have been ordered, we now know whether a scan
            // node will be used for a staged or piped join, so we can initialize
            // the sort type.
            PlanNode aScan = super.transform(theNode);

            // A scan's sort type is set here only when it is missing or not yet initialized; a
            // sort type that is already set is kept.
            if (aScan.getSortType() == null || aScan.getSortType() == SortType.NOT_INITIALIZED) {
                // init the sort type
                aScan = new InitSortTypeOptimizer().optimizeNode(aScan, mContext);
            }

            return aScan;
        }

        @Override
        protected PlanNode transform(final PathPlanNode thePathNode) {
            // ensure the edge arg has been optimized
            final PathPlanNode aNode = (PathPlanNode) super.transform(thePathNode);

            return JoinPathTerminals.optimize(aNode, mContext);
        }


        private JoinChoiceStrategy getJoinChoiceStrategy() {
            // A new strategy is built on each call, so it reflects the banned set in effect while
            // the current hint subtree is visited.
            return mBannedJoinAlgos == null
                   ? new MainJoinChoiceStrategy()
                   : new RestrictedJoinChoiceStrategy(theJoinType -> !mBannedJoinAlgos.contains(theJoinType));
        }
    }
}
