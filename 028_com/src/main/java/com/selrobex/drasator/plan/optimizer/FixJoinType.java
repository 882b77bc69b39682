/*
 * Checks every binary and n-ary join in a plan against what its join type needs and replaces any
 * join that breaks those rules. A hash or grace-hash join needs a join key that is assured on both
 * inputs. A direct-hash join also needs the right input's sort type to be compatible with the
 * left's assured vars. A merge join needs both inputs to allow a merge join on the key. Failing
 * binary joins are rebuilt by a join choice strategy, and failing n-ary merge joins are reordered
 * by a branch-and-bound search, both priced with the context's costs.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.SortPlanNode;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Try to repair a tree that has joins that are invalid in various ways. Invalid binary joins get a new join type
 * chosen for them, invalid n-ary merge joins are reordered.
 */
final class FixJoinType extends VisitingPlanNodeOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(FixJoinType.class);

    @Override
    public String name() {
        return "joins.type.check";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new Visitor(theContext);
    }

    /**
     * The repair paths price their alternatives with the context's costs, so those costs must be
     * current when this pass runs.
     */
    @Override
    public boolean needsUpToDateCosts() {
        return true;
    }

    private static final class Visitor extends OptimizingVisitor {

        private final OptimizationContext mContext;

        private final JoinChoiceStrategy mJoinChoiceStrategy;

        public Visitor(OptimizationContext theContext) {
            mContext = theContext;

            // The strategy comes from a static configuration value: Economic selects the
            // memory-saving strategy, and any other value selects the main one.
            switch (OptimizationContext.JOIN_CHOICE_STRATEGY_CONFIG) {
                case Economic:
                    mJoinChoiceStrategy = new MemorySavingJoinChoiceStrategy();
                    break;
                default:
                    mJoinChoiceStrategy = new MainJoinChoiceStrategy();
                    break;
            }
        }

        @Override
        protected PlanNode transform(JoinPlanNode theNode) {
            JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

            // The children are transformed first and written into the builder, so the checks below
            // judge the repaired inputs and not the originals.
            binaryVisit(theNode, aBuilder);

            PlanNode aLeft = aBuilder.getLeft();
            PlanNode aRight = aBuilder.getRight();

            boolean aValid = true;

            // These asserts only run with assertions enabled, and they require input sort types to
            // be fixed before this pass.
            assert aLeft.getSortType().isFixed();
            assert aRight.getSortType().isFixed();

            switch (aBuilder.getJoinType()) {

                case Hash:
                case GraceHash:
                    // check that the joinKey is assured to be bound on both sides
                    aValid = verifyJoinKey(aBuilder);
                    break;
                case DirectHash:
                    aValid = verifyJoinKey(aBuilder);
                    // the sort type of the right must be compatible with the assured vars of the left
                    aValid &= aRight.getSortType().isCompatible(aLeft.getAssuredVars());
                    break;
                case Merge:
                    // check that both sides are sorted by the join key
                    aValid = OptimizerUtil.canMergeJoin(aBuilder.getJoinKey(), aLeft, aRight);
                    break;
                // Any other join type, such as bind, is not checked and is rebuilt unchanged.
                default:
                    break;
            }

            if (!aValid) {
                // With assertions enabled an invalid join fails here; without them it is logged
                // and replaced.
                assert false : "Invalid join detected:\n" + PlanUtil.toString(aBuilder.build());

                // if we got an invalid join plan here, try to pick a default method of join
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("Invalid join detected\n {}", PlanUtil.toString(aBuilder.build()));
                }

                // The replacement is chosen from the same repaired inputs, outer type and
                // constraint, but the join key is not passed on, so the strategy picks it.
                return mJoinChoiceStrategy.selectJoin(aLeft, aRight, aBuilder.getOuterType(), aBuilder.getConstraint(), mContext.getCosts());
            }
            else {
                return aBuilder.build();
            }
        }

        @Override
        protected PlanNode transform(NaryJoinPlanNode theNode) {
            // check for correct construction of NaryJoins
            if (theNode.getSortType().getSingleSortKey() == theNode.getJoinKey()) {
                NaryJoinPlanNode.NaryJoinPlanNodeBuilder aBuilder = theNode.toBuilder();

                naryVisit(theNode, aBuilder);

                for (PlanNode aChild : aBuilder.getChildNodes()) {
                    boolean aValid = aChild.getSortType().isCompatible(theNode.getJoinKey());

                    // children should be sorted by the join key
                    assert aValid : "Invalid n-ary merge join detected";

                    // The first child not sorted by the key makes all children be reordered, so
                    // the remaining children are not checked.
                    if (!aValid) {
                        if (LOGGER.isWarnEnabled()) {
                            LOGGER.warn("Invalid join detected\n {}", PlanUtil.toString(aBuilder.build()));
                        }
                        return repair(aBuilder.getChildNodes());
                    }
                }

                return aBuilder.build();
            }
            else {
                return super.transform(theNode);
            }
        }

        private PlanNode repair(Collection<PlanNode> theChildNodes) {
            // The main join choice strategy is always used here, whatever strategy the
            // configuration selects.
            JoinOrderOptimizer aOptimizer = new BranchAndBoundOptimizer(); // TODO get from config
            return aOptimizer.optimize(theChildNodes instanceof List ? (List<PlanNode>) theChildNodes : Lists.newArrayList(theChildNodes),
                                       new MainJoinChoiceStrategy(), mContext);
        }

        private boolean verifyJoinKey(JoinPlanNode.JoinNodeBuilder theBuilder) {
            int aJoinKey = theBuilder.getJoinKey();
            // A key of -1 means there is no key, so that join fails; a key that may be unbound on
            // either side fails too.
            return aJoinKey != -1 && theBuilder.getLeft().getAssuredVars().contains(aJoinKey) && theBuilder.getRight().getAssuredVars().contains(aJoinKey);
        }

        @Override
        protected PlanNode transform(SortPlanNode theNode) {
            assert !(theNode.getArg() instanceof SortPlanNode) : "Should not have sort nodes one on top of another";
            return super.transform(theNode);
        }
    }
}
