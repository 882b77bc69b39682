/*
 * Static helpers for index tests that build variables and scan nodes with less boilerplate. Triple
 * patterns and named-graph patterns use SPO order, while a pattern with an explicit context
 * variable uses SPOC.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;

import org.openrdf.model.Value;

/**
 * <p>Common utility methods used throughout testing {@link BGPIndex BGPIndexes}</p>
 *
 */
public final class BGPIndexTestUtils {
    /**
     * Variable with a name, a bound value and an index; the one-argument form below gives only a
     * name.
     */
    static Variable var(int theName, Value theValue, long theIndex) {
        return new Variable(theName, theValue, theIndex);
    }

    static Variable var(int theName) {
        return new Variable(theName);
    }

    static ScanNode scanNode(Variable subject, Variable predicate, Variable object) {
        return PlanNodes.scan().order(IndexOrder.SPO)
                        .subject(subject)
                        .predicate(predicate)
                        .object(object)
                        .build();
    }

    static ScanNode scanNode(Variable subject, Variable predicate, Variable object, Variable context) {
        return PlanNodes.scan().order(IndexOrder.SPOC)
                        .subject(subject)
                        .predicate(predicate)
                        .object(object)
                        .context(context)
                        .build();
    }

    /**
     * The graph ids become the active graph. Because Java prefers the fixed-arity overload, a call
     * with just three variables goes to the SPO method above, not here.
     */
    static ScanNode scanNode(Variable subject, Variable predicate, Variable object, long... theNamedGraphs) {
        return PlanNodes.scan().order(IndexOrder.SPO)
                        .subject(subject)
                        .predicate(predicate)
                        .object(object)
                        .activeGraph(theNamedGraphs)
                        .build();
    }
}
