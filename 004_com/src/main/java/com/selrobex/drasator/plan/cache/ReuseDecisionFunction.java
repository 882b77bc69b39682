package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;

import java.util.Optional;

/**
 * Function for deciding if reuse plan or not.
 *
 */
public interface ReuseDecisionFunction {


    /**
     * Decide to reuse plan for the given context.
     *
     * @param theUnoptimizedPlan theUnoptimizedPlan.
     * @param theOptimizedPlan   theOptimizedPlan.
     * @param theContext         theContext optimization context, accessible via reader.
     * @return reuse decision.
     */
    ReuseDecision decide(Plan theUnoptimizedPlan, Plan theOptimizedPlan, OptimizationContext theContext);

    /**
     * Check if decision function returns constant result.
     *
     * @return Result if it is constant or empty.
     */
    default Optional<ReuseDecision> getConstant() {
        // A non-constant answer means combine cannot shortcut and must evaluate the function on
        // every decision.
        return Optional.empty();
    }
}
