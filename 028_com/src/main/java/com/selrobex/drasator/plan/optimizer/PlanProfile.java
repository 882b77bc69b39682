package com.selrobex.drasator.plan.optimizer;

import java.util.Set;

/**
 * Different plan profiles. Profiles include only the set of optimizers that should be applied for plans.
 */
public interface PlanProfile {

    /*
     * Includes only a set of basic optimizers that should be used for simple queries,
     * such as single table scans and simple BGP.
     */
    PlanProfile SIMPLE = n -> false;

    /*
     * General plan profile includes all optimizers.
     */
    PlanProfile GENERAL = n -> true;

    /*
     * Returns true if the optimizer with the given name has been enabled in the profile.
     */
    boolean isOptimizerEnabled(String theOptimizerName);

    /**
     * Returns a plan profile equals to the general profile minus the optimizers that where given.
     */
    static PlanProfile custom(Set<String> theDisabledOptimisers) {
        // The name is lower-cased before lookup, so the set must hold lower-case names.
        // PlanProfileChecker builds it that way.
        return n -> !theDisabledOptimisers.contains(n.toLowerCase());
    }
}
