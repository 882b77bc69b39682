package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Chooses the operand order of inner merge joins: the operands are swapped based on their irreducible
 * and first solution costs, or when the right operand produces distinct values for the join key.
 * 
 */
public final class MergeJoinOptimize extends VisitingPlanNodeOptimizer {

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new Visitor();
    }

    @Override
    public String name() {
        return "joins.merge";
    }

    @Override
    public boolean essential() {
        return false;
    }

    @Override
    public boolean needsUpToDateCosts() {
        return true;
    }

    private static final class Visitor extends OptimizingVisitor {

        @Override
        protected PlanNode transform(final JoinPlanNode theNode) {
            final JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
            // Operands are optimised first, so the builder holds the rewritten children before the
            // order is chosen.
            binaryVisit(theNode, aBuilder);

            // Only inner merge joins are reordered. Outer joins and other join types are rebuilt
            // unchanged.
            if (aBuilder.getJoinType() == JoinType.Merge && !aBuilder.isOuter()) {
                double aLeftMinCost = Costs.getIrreducibleCost(aBuilder.getLeft());
                double aRightMinCost = Costs.getIrreducibleCost(aBuilder.getRight());

                // A left operand with zero irreducible cost is moved to the right when the right
                // operand's irreducible cost is positive.
                if (aLeftMinCost == 0 && aRightMinCost > 0) {
                    swapOperands(aBuilder, theNode.getCost());
                } else {
                    double aLeftFirstSolnCost = Costs.getFirstSolutionCost(aBuilder.getLeft());
                    double aRightFirstSolnCost = Costs.getFirstSolutionCost(aBuilder.getRight());
                    // Otherwise the operand with the cheaper first solution goes left. For
                    // example, left 5 and right 2 swap, while equal costs keep the order.
                    if (aLeftFirstSolnCost > aRightFirstSolnCost) {
                        swapOperands(aBuilder, theNode.getCost());
                    } else if (areJoinKeyValuesDistinct(aBuilder.getRight(), theNode.getJoinKey())) {
                        swapOperands(aBuilder, theNode.getCost());
                    }
                }

                return aBuilder.build();
            } else {
                return aBuilder.build();
            }
        }

        /**
         * The join keeps the original node's total cost. Only the operands trade places.
         */
        private void swapOperands(JoinPlanNode.JoinNodeBuilder theBuilder, final double theCost) {
            final PlanNode aTmp = theBuilder.getLeft();
            theBuilder
                    .left(theBuilder.getRight())
                    .right(aTmp)
                    .cost(theCost);
        }
    }

    /**
     * Assumes a single-graph query, so an unbound context position never counts against
     * distinctness.
     */
    static boolean areJoinKeyValuesDistinct(final PlanNode theOperand, final int theKey) {
        return areJoinKeyValuesDistinct(theOperand, theKey, true);
    }

    /**
     * Checks if join key is guaranteed to be distinct across the solutions produced by the given
     * theOperand node
     * 
     * @param theOperand the operand to check
     * @param theKey the join key
     * @param theIsSingleGraph flag telling whether the query is a single or multi graph query
     * @return true if join values are distinct
     */
    public static boolean areJoinKeyValuesDistinct(final PlanNode theOperand,
                                                   final int theKey,
                                                   final boolean theIsSingleGraph) {

        // Starts as true. Any node type without its own rule sets false and cancels the walk.
        final MutableBoolean aResult = new MutableBoolean(true);
        theOperand.accept(new CancellablePlanNodeVisitor() {

            @Override
            protected void defaultVisit(final PlanNode theNode) {
                aResult.setValue(false);
                cancel();
            }

            @Override
            public void visit(final ScanNode theNode) {
                // A scan that does not mention the key leaves the result unchanged.
                if (!isCancelled() && theNode.getAllVars().contains(theKey)) {
                    // how many unbound variables in the statement pattern (except the theKey)
                    // can lead to produce non-distinct values across theKey in any iteration?

                    // the rule is as follows: if variable(s) is/are unbound in the statement pattern, that will
                    // lead to repeatable values of theKey if:
                    // 1. variable is on S position in access index
                    // 2. variable is on P position in access index
                    // 3. variable is on O position in access index
                    // 4. variable is on C position in access index (non-single graph queries)

                    // if there is only one such a variable occurrence in theNode, any iteration of the node will
                    // produce distinct theKey values

                    final IndexOrder aOrder = theNode.getOrder();

                    // The result is true only if no index field in the scan's order holds a
                    // variable other than the key.
                    aResult.setValue(
                            !isNonKeyUsedVar(theNode.getSubject(), aOrder, IndexOrder.Field.S) &&
                            !isNonKeyUsedVar(theNode.getPredicate(), aOrder, IndexOrder.Field.P) &&
                            !isNonKeyUsedVar(theNode.getObject(), aOrder, IndexOrder.Field.O) &&
                            !isNonKeyUsedVar(theNode.getContext(), aOrder, IndexOrder.Field.C));
                }
            }

            private boolean isNonKeyUsedVar(final QueryTerm theTerm, final IndexOrder theOrder, final IndexOrder.Field theField) {
                // Positions outside the index order cannot repeat key values in this check, so
                // they are ignored.
                if (!ArrayUtils.contains(theOrder.getFields(), theField)) {
                    // the field is not part of the index order
                    return false;
                }

                if (theTerm == null) {
                    // A missing context counts as a free variable only for multi-graph queries.
                    return !theIsSingleGraph;
                } else {
                    return theTerm.isVariable() && theTerm.getName() != theKey;
                }
            }

            @Override
            public void visit(final GroupPlanNode theNode) {
                // For example, grouping only on the key yields one row per key value. Grouping on
                // the key plus another variable does not.
                aResult.setValue(theNode.getGroupVars().size() == 1
                        && theNode.getGroupVars().contains(theKey));
            }

            @Override
            public void visit(final PropertyPathPlanNode theNode) {
                // A path with both ends variable, or with both ends constant, is not treated as
                // distinct.
                QueryTerm aStart = theNode.getPathStart();
                QueryTerm aEnd = theNode.getPathEnd();

                // only if the join key is the variable end of a path whose other end is constant
                aResult.setValue((aStart.isConstant() && aEnd.isVariable() && aEnd.getName() == theKey)
                        || (aEnd.isConstant() && aStart.isVariable() && aStart.getName() == theKey));
            }

            @Override
            public void visit(final UnionPlanNode theNode) {
                PlanNode aLeft = theNode.getLeft();
                PlanNode aRight = theNode.getRight();

                // if theKey is bound on one side only, defer to that side
                if (aLeft.getAllVars().contains(theKey) && !aRight.getAllVars().contains(theKey)) {
                    // Recursion keeps the caller's single or multi graph setting.
                    aResult.setValue(areJoinKeyValuesDistinct(aLeft, theKey, theIsSingleGraph));
                } else if (aRight.getAllVars().contains(theKey) && !aLeft.getAllVars().contains(theKey)) {
                    aResult.setValue(areJoinKeyValuesDistinct(aRight, theKey, theIsSingleGraph));
                } else {
                    // conservatively say it is not guaranteed to be distinct
                    defaultVisit(theNode);
                }
            }

            @Override
            public void visit(final FilterPlanNode theNode) {
                // defer to operand
                super.visit(theNode);
            }

            @Override
            public void visit(final SortPlanNode theNode) {
                // defer to operand
                super.visit(theNode);
            }

            // For example, three bindings with key values x, y, x give 2 distinct values against a
            // size of 3, so the result is false.
            @Override
            public void visit(final ValuesPlanNode theNode) {
                // distinct only if every binding has a different value for the key
                aResult.setValue(theNode.getVars().contains(theKey) && theNode.getBindings()
                        .stream()
                        .map(theBindings -> theBindings.get(theKey))
                        .distinct()
                        .count() == theNode.getBindings().size());
            }
        });

        // True when nothing set false, which includes an operand in which no scan mentions the
        // key.
        return aResult.isTrue();
    }    
}
