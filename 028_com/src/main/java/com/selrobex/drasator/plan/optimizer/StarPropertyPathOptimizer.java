/*
 * Plan optimizer named property.paths.star whose visitor lets the default transform rewrite each
 * property path node and may then turn off allGraphsForZLP in its evaluation info. That happens
 * only when the path allows zero length, exactly one end is constant, the graph context is a
 * variable, the parent is a scope, and some scan joined in that scope shares a variable with the
 * path's start or end.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;

import java.util.Iterator;

public class StarPropertyPathOptimizer extends VisitingPlanNodeOptimizer {

    @Override
    public String name() {
        return "property.paths.star";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {

        return new OptimizingVisitor() {

            @Override
            protected PropertyPathPlanNode transform(PropertyPathPlanNode theNode) {
                PropertyPathPlanNode aNode = (PropertyPathPlanNode) super.transform(theNode);

                // The ^ binds tighter than &&, so this checks that exactly one of start and end is
                // constant.
                if (aNode.getMinLength() == 0 && aNode.getPathStart().isConstant() ^ aNode.getPathEnd().isConstant() && aNode.getContext() != null && aNode.getContext().isVariable()
                        && (getParent() instanceof ScopeNode)) {
                    Iterator<Pair<PlanNode, PlanNode>> aJoined = JoinedOperators.of((ScopeNode) getParent());

                    while (aJoined.hasNext()) {
                        PlanNode aJoinedNode = aJoined.next().first;

                        if (aJoinedNode instanceof ScanNode) {

                            ScanNode aScan = (ScanNode) aJoinedNode;

                            if (joins(aNode, aScan)) {
                                // Stops at the first joining scan, and the new evaluation info is
                                // derived from the incoming node's.
                                return aNode.toBuilder().evaluationInfo(theNode.getEvaluationInfo().toBuilder().allGraphsForZLP(false).build()).build();
                            }
                        }
                    }
                }

                return aNode;
            }

            private boolean joins(PropertyPathPlanNode thePropertyPath, ScanNode theScan) {
                QueryTerm aStart = thePropertyPath.getPathStart();
                QueryTerm aEnd = thePropertyPath.getPathEnd();

                // True when the scan's subject, predicate or object is a variable equal to the
                // path's start or end.
                return theScan.getSubject().isVariable() && (theScan.getSubject().equals(aStart) || theScan.getSubject().equals(aEnd)) ||
                        theScan.getPredicate().isVariable() && (theScan.getPredicate().equals(aStart) || theScan.getPredicate().equals(aEnd)) ||
                        theScan.getObject().isVariable() && (theScan.getObject().equals(aStart) || theScan.getObject().equals(aEnd));
            }
        };
    }
}
