package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;

import java.util.Iterator;

/**
 * Optimize star-shaped property path patterns
 *
 */
public class StarPropertyPathOptimizer extends com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer {
    @Override
    public String name() {
        return "property.paths.star";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final com.selrobex.drasator.plan.optimizer.OptimizationContext theContext) {
        return new OptimizingVisitor() {
            @Override
            protected PropertyPathPlanNode transform(final PropertyPathPlanNode theNode) {
                // The children are optimized first. The cast relies on super.transform returning a
                // PropertyPathPlanNode for this input.
                final PropertyPathPlanNode aNode = (PropertyPathPlanNode) super.transform(theNode);

                // Any property path being a part of a star-like join path will get overridden
                if (// only property paths that may be empty, i.e. with minimum length zero
                    aNode.getMinLength() == 0L
                    // exactly one of the path ends is constant
                    && (aNode.getPathStart().isConstant() ^ aNode.getPathEnd().isConstant())
                    // the path is evaluated in a variable graph context
                    && aNode.getContext() != null && aNode.getContext().isVariable()
                    && getParent() instanceof ScopeNode) {

                    // Only the operators joined in the same enclosing scope are inspected.
                    final Iterator<Pair<PlanNode, PlanNode>> aJoined = JoinedOperators.of((ScopeNode) getParent());

                    while (aJoined.hasNext()) {
                        final PlanNode aJoinedNode = aJoined.next().first;
                        if (aJoinedNode instanceof ScanNode) {
                            final ScanNode aScan = (ScanNode) aJoinedNode;
                            if (joins(aNode, aScan)) {
                                // The first joining scan is enough. The path start nodes come from
                                // the untransformed theNode, and the flag is set to false.
                                return aNode.toBuilder().evaluationInfo(new PropertyPathEvaluationInfo(theNode.getEvaluationInfo().getPathStartNodes(), false)).build(); // stop property path propagation
                            }
                        }

                        // ToDo consider putting `?x ?y ?z` type judgment about (?y = rdf:first | rdf:rest | rdf:type *) on stats side
                    }
                }

                return aNode;
            }

            // A scan joins the path when one of its variable positions equals either path end.
            // Constant positions never count.
            private boolean joins(final PropertyPathPlanNode thePropertyPath, final ScanNode theScan) {
                final QueryTerm aStart = thePropertyPath.getPathStart();
                final QueryTerm aEnd = thePropertyPath.getPathEnd();

                return (theScan.getSubject().isVariable()
                        && (theScan.getSubject().equals(aStart) || theScan.getSubject().equals(aEnd)))
                       || (theScan.getPredicate().isVariable()
                        && (theScan.getPredicate().equals(aStart) || theScan.getPredicate().equals(aEnd)))
                       || (theScan.getObject().isVariable()
                        && (theScan.getObject().equals(aStart) || theScan.getObject().equals(aEnd)));
            }
        };
    }
}
