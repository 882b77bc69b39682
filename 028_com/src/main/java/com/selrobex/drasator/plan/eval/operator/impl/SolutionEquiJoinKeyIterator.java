package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;

interface SolutionEquiJoinKeyIterator extends SolutionIterator<Solution> {

    /**
     * Sentinel meaning the end of the current key group has not been reached yet. It is compared
     * by identity.
     */
    Solution UNKNOWN = new DummySolution();

    /**
     * Fixes the value of the given key to that of the given solution, which becomes the next element
     *
     * @return this iterator
     */
    SolutionEquiJoinKeyIterator fixValue(int theKey, Solution theCurrent);

    /**
     * UNKNOWN until the group ends, then the first solution past the group, or null if the input
     * ran out.
     */
    Solution last();

    interface IterationListener {

        void notifyNext(Solution theNext);

        /**
         * theNextAfterLast is null when the input ended inside the group.
         */
        void notifyEnd(Solution theNextAfterLast);
    }
}
