/*
 * Makes lookup behave the same as compatibleWith for every table extending this class, so
 * subclasses implement compatibleWith once to serve both.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

/**
 * Abstract base class for a solution table implementation.
 *
 */
public abstract class AbstractSolutionTable implements SolutionTable {
    @Override
    public Iteration<Solution, OperatorException> lookup(final Solution theSoln) throws OperatorException {
        return compatibleWith(theSoln);
    }
}
