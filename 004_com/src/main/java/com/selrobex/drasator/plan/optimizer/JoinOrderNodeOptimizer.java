/*
 * Rewrites a plan so that each scope's members are first optimized and costed on their own, then
 * handed to the join order optimizer, whose result replaces the scope's scans and joins before the
 * scope is expanded. Hint nodes narrow the allowed join algorithms while their subtree is visited.
 * Outer joins are re-planned after their inputs, scans without a sort type get one, and path nodes
 * have their pattern terminals joined in through JoinPathTerminals.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.Hints;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SortType;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A node optimizer which replaces Scope operators with the join order as determined by the {@link JoinOrderOptimizer}
 * over the elements of the scope.
 *
 */
final class JoinOrderNodeOptimizer extends VisitingPlanNodeOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(JoinOrderNodeOptimizer.class);

    @Override
    public String name() {
        return "joins.order";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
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
         * Join types prohibited by the nearest enclosing hint node, or null outside any hint,
         * which selects the unrestricted strategy in getJoinChoiceStrategy.
         */
        private Map<JoinType, Boolean> mBannedJoinAlgos;

        Visitor(OptimizationContext theContext) {
            mJoinOrderOptimizer = OptimizerModule.getJoinOrderOptimizer();
            mContext = theContext;
        }

        /**
         * Relies on the visitor leaving the rewritten subtree in getNode after accept.
         */
        private PlanNode optimize(PlanNode theNode) {
            theNode.accept(this);
            return getNode();
        }

        @Override
        protected PlanNode transform(final FilterPlanNode theNode) {
            return super.unaryTransform(theNode);
        }

        @Override
        protected PlanNode transform(BindPlanNode theNode) {
            // we only care about scopes
            return super.unaryTransform(theNode);
        }

        @Override
        protected PlanNode transform(HintNode theNode) {
            // Saving and restoring keeps a hint's bans confined to its own subtree; an inner hint
            // replaces the outer bans rather than adding to them.
            Map<JoinType, Boolean> aPrevious = mBannedJoinAlgos;
            mBannedJoinAlgos = Hints.getProhibitedJoins(theNode.hints());
            PlanNode aResult = unaryTransform(theNode);
            mBannedJoinAlgos = aPrevious;
            return aResult;
        }

        @Override
        protected PlanNode transform(ScopeNode theNode) {

            ScopeNode.ScopeNodeBuilder aBuilder = theNode.toBuilder();

            List<PlanNode> aOperatorsToProcess = Lists.newArrayListWithExpectedSize(theNode.getChildNodes().size());

            // An empty scope skips join ordering and is only expanded.
            if (!aBuilder.isEmpty()) {
                for (PlanNode aNode : aBuilder.getAllNodes()) {
                    // optimize every operator separately
                    aNode = optimize(aNode);
                    // The join order optimizer receives the node returned by costOfAll after the
                    // member's own optimization, not the raw member.
                    aOperatorsToProcess.add(mContext.getCosts().costOfAll(aNode));
                }

                PlanNode aOptimized = mJoinOrderOptimizer.optimize(aOperatorsToProcess, getJoinChoiceStrategy(), mContext);

                // the optimizer could not find a good join order
                if (aOptimized == null) {
                    // The fallback expands the input scope, so the per-member optimizations made
                    // above are not kept.
                    LOGGER.debug("Could not perform JO on node {}", theNode);
                    return ScopeExpand.expand(theNode);
                }

                // Only scans and joins are cleared before the single ordered tree is joined in.
                aBuilder.clearScans()
                        .clearJoins()
                        .join(aOptimized);
            }

            return ScopeExpand.expand(aBuilder.build());
        }

        @Override
        protected PlanNode transform(JoinPlanNode theNode) {
            final JoinPlanNode aTransformed = (JoinPlanNode) binaryTransform(theNode);
            // Outer joins are re-planned only after both inputs are transformed, using the current
            // strategy so that hint bans still apply.
            if (aTransformed.isOuter()) {
                return OptimizerUtil.optimizeOuterJoin(aTransformed, getJoinChoiceStrategy(), mContext);
            }
            else {
                return aTransformed;
            }
        }

        @Override
        protected PlanNode transform(ScanNode theNode) {
            PlanNode aScan = super.transform(theNode);
            // A scan whose sort type is null or NOT_INITIALIZED gets one here, because later join
            // choices, such as those in JoinPathTerminals, read it.
            if (aScan.getSortType() == null || aScan.getSortType() == SortType.NOT_INITIALIZED) {
                aScan = new InitSortTypeOptimizer().optimizeNode(aScan, mContext);
            }
            return aScan;
        }

        @Override
        protected PlanNode transform(final PathPlanNode thePathNode) {
            return JoinPathTerminals.optimize((PathPlanNode) super.transform(thePathNode), mContext);
        }

        private JoinChoiceStrategy getJoinChoiceStrategy() {
            // A join type is allowed only if it is absent as a key; the Boolean values are
            // ignored, so a map holding Hash=false still bans Hash.
            return (mBannedJoinAlgos == null) ?
                    new MainJoinChoiceStrategy() :
                    new RestrictedJoinChoiceStrategy(joinType -> !mBannedJoinAlgos.containsKey(joinType));
        }
    }
}
