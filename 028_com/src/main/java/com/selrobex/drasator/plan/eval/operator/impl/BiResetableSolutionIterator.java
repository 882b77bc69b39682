package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * A resetable solution iterator that can also be reset to read its source again, dropping what it
 * replays on {@link #reset()}.
 */
public interface BiResetableSolutionIterator extends ResetableSolutionIterator<Solution> {

	void resetSource();
}
