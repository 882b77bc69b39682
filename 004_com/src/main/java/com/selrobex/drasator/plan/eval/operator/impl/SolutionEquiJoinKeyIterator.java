/*
 * Iterator over a run of solutions that share one key value, set by fixValue; last returns the
 * solution that ended the run, and IterationListener receives the emitted solutions and the end.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;

interface SolutionEquiJoinKeyIterator extends SolutionIterator<Solution> {

    SolutionEquiJoinKeyIterator fixValue(int theKey, Solution theCurrent);

    Solution last();
    
    public interface IterationListener {
        
        public void notifyNext(Solution theNext);
        
        public void notifyEnd(Solution theNextAfterLast);
    }

}
