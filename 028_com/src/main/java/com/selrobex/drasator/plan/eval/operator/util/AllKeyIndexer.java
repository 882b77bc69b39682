/*
 * Indexes a solution on all of its bindings: the bucket key is the solution's hash code, and two
 * solutions match when compatibleWith holds.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

class AllKeyIndexer extends BaseIndexer {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean compatible(Solution theFirst, Solution theSecond) {
        return theFirst.compatibleWith(theSecond);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getIndexAttributes() {
        return SolutionTable.ALL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected long getKey(Solution t) {
        return t.hashCode();
    }
}
