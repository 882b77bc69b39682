/*
 * A base for solution tables that answers lookup with compatibleWith, so a subclass implements
 * only the compatibility search.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

import com.selrobex.common.base.CloseableIterator;

public abstract class AbstractSolutionTable implements SolutionTable {

    @Override
    public CloseableIterator<Solution> lookup(Solution theSoln) throws OperatorException {
        return compatibleWith(theSoln);
    }
}
