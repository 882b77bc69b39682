package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

import java.util.Iterator;

public abstract class AbstractSolutionTable implements SolutionTable {

    /**
     * Lookup is the same as finding compatible solutions, so subclasses only need to implement
     * compatibleWith.
     */
    @Override
    public Iterator<Solution> lookup(Solution theSoln) throws OperatorException {
        return compatibleWith(theSoln);
    }
}
