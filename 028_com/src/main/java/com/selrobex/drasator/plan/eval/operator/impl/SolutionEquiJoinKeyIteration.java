/*
 * Declares a package-private solution iteration whose fixValue, given an int variable and a
 * solution, returns another iteration of this same interface type.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIteration;

interface SolutionEquiJoinKeyIteration extends SolutionIteration {

    SolutionEquiJoinKeyIteration fixValue(int theVar, Solution theMatch);
    
    Solution last();

    /**
     * Callback pair taking a solution: one for each next solution, one at the end.
     */
    interface IterationListener {

        void notifyNext(final Solution theNext);

        void notifyEnd(final Solution theKey);
    }

}
