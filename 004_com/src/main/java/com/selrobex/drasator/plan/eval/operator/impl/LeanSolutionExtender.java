package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.LeanSolution;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;

import java.util.Set;

/**
 * Copies each input into one reused lean solution.
 */
final class LeanSolutionExtender implements SolutionExtender {

    /**
     * The reused solution the input is copied into
     */
    private LeanSolution mExtendedSolution;

    /**
     * Creates a new {@link LeanSolutionExtender} for the specified variables.
     *
     * @param theVars the bound variables of the extended solution
     */
    LeanSolutionExtender(Set<Integer> theVars) {
        mExtendedSolution = new LeanSolutionFactory(theVars).newSolution();
    }

    @Override
    public Solution extend(Solution theExtension) {
        // The same instance is returned on every call, so callers must consume or copy it before
        // calling extend again.
        Solutions.copyTo(mExtendedSolution, theExtension);
        // The multiplicity is set separately from the bindings copied above.
        mExtendedSolution.setMultiplicity(theExtension.getMultiplicity());
        return mExtendedSolution;
    }
}
