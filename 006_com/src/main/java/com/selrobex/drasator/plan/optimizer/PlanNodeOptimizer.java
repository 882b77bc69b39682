/*
 * Declares a plan-rewriting step: optimize takes a plan, its variable-usage info and an index
 * reader, returns the rewritten plan, and may throw DrasatorException.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;

public interface PlanNodeOptimizer {

    /**
     * @return the optimized plan.
     */
    PlanNode optimize(PlanNode thePlanNode, PlanVarInfo theUsage, IndexReader theReader) throws DrasatorException;

    boolean updatesVariableUsage();

}
