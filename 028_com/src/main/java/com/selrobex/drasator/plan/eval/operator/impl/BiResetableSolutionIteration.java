/*
 * Resetable solution iteration that also offers a separate reset of its source.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIteration;

public interface BiResetableSolutionIteration extends ResetableSolutionIteration {

	public void resetSource();

}
