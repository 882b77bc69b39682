package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A plan pattern utility visitor that collects the scans in query definition order (depth first, not
 * re-ordered from the variable bindings)
 *
 */
public class ScanCollector extends BasePlanNodeVisitor {
    /**
     * Scans are kept in visit order. reset() swaps in a new list, so a list returned earlier is
     * left unchanged.
     */
    private List<ScanNode> mScans = Lists.newArrayList();

    public void reset() {
        mScans = Lists.newArrayList();
    }

    public List<ScanNode> getScans() {
        // Returns the live list, not a copy.
        return mScans;
    }

    @Override
    public void visit(ScanNode theNode) {
        mScans.add(theNode);
    }

    public static List<ScanNode> collect(PlanNode theNode) {
        ScanCollector aCollector = new ScanCollector();
        theNode.accept(aCollector);
        return aCollector.getScans();
    }
}
