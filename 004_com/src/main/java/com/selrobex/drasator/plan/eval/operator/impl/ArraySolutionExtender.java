/*
 * Extends a solution as the identity: extend returns the very instance it was given, with no copy
 * and no added registers.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;

public class ArraySolutionExtender implements SolutionExtender {

    public Solution extend(final Solution theSolution) {
        return theSolution;
    }
}
