/*
 * Prunes a query plan by replacing scans that cannot match the source's data with empty nodes,
 * using the predicate and class sets given at construction. A scan whose predicate is a constant
 * missing from the predicate set is dropped. An rdf:type scan whose object is a constant missing
 * from the class set is dropped too.
 */
package com.selrobex.drasator.virtual.vega.sparql;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.drasator.stark.Resource;
import com.drasator.stark.vocabs.RDF;

import java.util.Set;

class RemoveUnsatisfiableScans extends TransformingPlanNodeVisitor {

    private final Set<Resource> mExistingPredicates;

    private final Set<Resource> mExistingClasses;

    RemoveUnsatisfiableScans(Set<Resource> existingPredicates, Set<Resource> existingClasses) {
        mExistingPredicates = existingPredicates;
        mExistingClasses = existingClasses;
    }

    @Override
    protected PlanNode transform(ScanNode theNode) {
        // Check predicates
        if (!theNode.getPredicate().isVariable() && !mExistingPredicates.contains(theNode.getPredicate().getValue().value())) {
            return PlanNodes.empty();
        }

        // Check rdf:type+classes
        if (theNode.getPredicate().isConstant()
                && theNode.getPredicate().getValue().value().equals(RDF.TYPE)
                && theNode.getObject().isConstant()) {
            if (!mExistingClasses.contains(theNode.getObject().getValue().value())) {
                return PlanNodes.empty();
            }
        }

        // Scans with a variable predicate, and scans that pass both checks, get the base visitor's
        // default handling.
        return super.transform(theNode);
    }
}
