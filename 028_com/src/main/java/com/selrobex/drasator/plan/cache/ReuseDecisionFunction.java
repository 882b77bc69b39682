package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.google.common.base.Objects;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * A strategy for deciding how to reuse a cached plan for a new query.
 */
public interface ReuseDecisionFunction {

    /**
     * Determines whether a plan can be used for another query.
     *
     * @param theUnoptimizedPlanContext context of a new query for which a plan is being requested
     * @param theOptimizedPlan plan optimized for another query
     * @param theConstantMap mapping function from constants in the optimized plan to corresponding constants in the new query
     * @param theInverseMap mapping function from constants in the new query to corresponding constants in the optimized plan
     * @return the reuse decision
     */
    ReuseDecision decide(PlanCacheContext theUnoptimizedPlanContext,
                         Plan theOptimizedPlan,
                         UnaryOperator<Constant> theConstantMap,
                         UnaryOperator<Constant> theInverseMap);

    /**
     * If the decision returned by this function is constant, returns that decision; otherwise empty.
     */
    default Optional<ReuseDecision> getConstant() {
        // Non-constant by default, so callers must call decide.
        return Optional.empty();
    }

    /**
     * Returns constants in the optimized plan which were used as input to this reuse decision function.
     */
    default Set<Constant> getSensitiveConstants() {
        // With no sensitive constants, isSensitiveConstantChanged is always false.
        return Collections.emptySet();
    }

    /**
     * True when any sensitive constant maps to a different raw value. A null mapping counts as
     * unchanged. Only values are compared, so a change of ID or a different Constant object alone
     * does not count.
     */
    default boolean isSensitiveConstantChanged(UnaryOperator<Constant> constantMap) {
        // mapping of a sensitive constant has changed
        return getSensitiveConstants().stream()
                .anyMatch(c -> {
                    Constant mapped = constantMap.apply(c);
                    return mapped != null && !Objects.equal(c.getValue().value(), mapped.getValue().value());
                });
    }
}
