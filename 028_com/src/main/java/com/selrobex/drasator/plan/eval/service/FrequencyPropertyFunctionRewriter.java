/*
 * Rewrites the plan before planning. Each scan whose predicate is a constant equal to one of the
 * three frequency vocabulary terms is replaced by a service node wrapping the matching frequency
 * query, built from that scan. The transformed node tree is placed into a copy of the plan.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.parser.PrePlanningQueryRewriter;
import com.google.common.base.Preconditions;

public class FrequencyPropertyFunctionRewriter implements PrePlanningQueryRewriter {
    @Override
    public Plan rewrite(Plan thePlan) {
        return Plan.copy(thePlan, TransformingPlanNodeVisitor.transform(thePlan.getNode(), new TransformingPlanNodeVisitor() {

            @Override
            protected PlanNode transform(ScanNode theScan) {
                // Only constant predicates are compared, so scans with a variable predicate pass
                // through untouched.
                if (theScan.getPredicate().isConstant()) {
                    if (TermFrequencyVocabulary.PREDICATE_FREQUENCY.equals(theScan.getPredicate().getValue().value())) {
                        // The object must be a variable so it can receive the count; a constant
                        // object fails with IllegalArgumentException naming that object. The same
                        // rule applies in the class and graph branches.
                        Preconditions.checkArgument(theScan.getObject().isVariable(), "Expect a variable for predicate frequency but got " + theScan.getObject());

                        return PlanNodes.service().query(new PredicateFrequencyQuery(theScan)).build();
                    }
                    else if (TermFrequencyVocabulary.CLASS_FREQUENCY.equals(theScan.getPredicate().getValue().value())) {
                        Preconditions.checkArgument(theScan.getObject().isVariable(), "Expect a variable for class frequency but got " + theScan.getObject());

                        return PlanNodes.service().query(new ClassFrequencyQuery(theScan)).build();
                    }
                    else if (TermFrequencyVocabulary.GRAPH_FREQUENCY.equals(theScan.getPredicate().getValue().value())) {
                        Preconditions.checkArgument(theScan.getObject().isVariable(), "Expect a variable for graph frequency but got " + theScan.getObject());

                        return PlanNodes.service().query(new GraphFrequencyQuery(theScan)).build();
                    }
                }

                // Scans with any other predicate are returned unchanged.
                return theScan;
            }
        }));
    }
}
