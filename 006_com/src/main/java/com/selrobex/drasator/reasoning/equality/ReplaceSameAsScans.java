/*
 * Turns every scan whose predicate is the constant owl:sameAs into a SameAsPlanNode relating the
 * scan's subject to its object, so that equality is answered from the equality index rather than
 * from a scan.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.optimizer.AbstractPlanNodeOptimizer;

import org.openrdf.model.vocabulary.OWL;

public class ReplaceSameAsScans extends AbstractPlanNodeOptimizer {

    @Override
    protected TransformingPlanNodeVisitor createOptimizingVisitor(IndexReader theReader, PlanVarInfo theVarInfo) {
        return new Visitor();
    }

    protected class Visitor extends TransformingPlanNodeVisitor {
        @Override
        protected PlanNode transform(ScanNode theNode) {
            // Scans with a variable predicate or any other constant fall through to the default
            // handling.
            if (theNode.getPredicate().hasValue() && theNode.getPredicate().getValue().equals(OWL.SAMEAS)) {
                return SameAsPlanNode.create(theNode.getSubject(), theNode.getObject());
            }
            else {
                return super.transform(theNode);
            }
        }
    }
}
