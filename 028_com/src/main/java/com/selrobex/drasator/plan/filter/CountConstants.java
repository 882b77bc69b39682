/*
 * Counts distinct constants as the size of the set CollectConstants builds, so a value that
 * appears twice counts once; each call collects afresh.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.PlanNode;

/**
 * Count the distinct constants in expressions and plans
 *
 */
public final class CountConstants {

    public static int numConstants(final Expression theExpr) {
        return CollectConstants.collectConstants(theExpr).size();
    }

    public static int numConstants(final PlanNode theNode) {
        return CollectConstants.collectConstants(theNode).size();
    }
}
