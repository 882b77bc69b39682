/*
 * Estimates an inner binary join's cardinality from the nodes that bind the join key on each side.
 * It estimates every left/right pair of those nodes with the algebraic estimator and averages how
 * much each pair's join result differs from each side's node. Those average factors are then
 * applied to the full left and right inputs. The smaller result is taken, raised to at least 1 and
 * marked as probably off.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * Computes join cardinality based on a node association formula in an ad hoc manner.
 * In the worst case, LHS/RHS cardinalities are just product joined, not taking into account the domain size.
 */
final class AdHocCardinalityEstimator implements JoinCardinalityEstimator {

    @Override
    public Cardinality estimateInnerBinaryJoinCardinality(Costs theCoster, JoinPlanNode theJoin, PlanVarInfo theVarInfo) throws IndexException {
        List<PlanNode> aLeftNodes = getKeyBindingNodes(theJoin.getLeft(), theJoin.getJoinKey());
        List<PlanNode> aRightNodes = getKeyBindingNodes(theJoin.getRight(), theJoin.getJoinKey());
        AlgebraicCardinalityEstimator aBinaryEstimator = new AlgebraicCardinalityEstimator();
        // i counts the pairs seen so far, and the two factors are running means: with pair ratios
        // 2 then 4 the mean goes 2, then 2 + (4 - 2) / 2 = 3. If either side yields no key binding
        // node, the loop never runs and both factors stay 0.
        int i = 0;
        double aAvgLeftFactor = 0;
        double aAvgRightFactor = 0;
        // running averages of the join cardinality relative to each side's key binding node
        for (PlanNode aLeft : aLeftNodes) {
            for (PlanNode aRight : aRightNodes) {
                // Each pair is estimated as an n-ary scope of just those two nodes, ignoring
                // whatever else lies between them in the join.
                Cardinality aJoinCardinality = aBinaryEstimator
                        .algebraicEstimation(Arrays.asList(aLeft, aRight), theCoster);
                i++;
                aAvgLeftFactor += (aJoinCardinality.value() / aLeft.getCardinality().value() - aAvgLeftFactor) / i;
                aAvgRightFactor += (aJoinCardinality.value() / aRight.getCardinality().value() - aAvgRightFactor) / i;
            }
        }
        // Each side's full cardinality is scaled by its factor and the smaller product wins: a
        // left factor of 0.5 on 100 rows gives 50, a right factor of 2 on 10 rows gives 20, so 20
        // is returned. With no pairs both products are 0 and the lower limit of 1 applies.
        double aCardinality = Math.max(1,  Math.min(aAvgLeftFactor * theJoin.getLeft().getCardinality().value(), aAvgRightFactor * theJoin.getRight().getCardinality().value()));
        return Cardinality.of(aCardinality, Accuracy.PROBABLY_OFF);
    }

    private List<PlanNode> getKeyBindingNodes(final PlanNode theRoot, final int theKey) {
        List<PlanNode> aNodes = Lists.newArrayList();
        theRoot.accept(new BasePlanNodeVisitor() {
            @Override
            protected void defaultVisit(PlanNode theNode) {
                if (theNode instanceof BindingPlanNode && theNode.getAssuredVars().contains(theKey)) {
                    aNodes.add(theNode);
                }
            }

            @Override
            public void visit(BindPlanNode theNode) {
                // A bind node that assigns the key is collected itself and its argument is not
                // visited; otherwise the search goes on below it.
                if (theNode.getBindings().containsKey(theKey)) {
                    aNodes.add(theNode);
                } else {
                    theNode.getArg().accept(this);
                }
            }

            @Override
            public void visitJoin(JoinPlanNode theNode) {
                // Only the left side of an outer join is searched, while an inner join contributes
                // key binding nodes from both sides.
                if (theNode.isOuter()) {
                    theNode.getLeft().accept(this);
                } else {
                    // traverse both sides
                    super.visitJoin(theNode);
                }
            }
        });
        return aNodes;
    }
}
