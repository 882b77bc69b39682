package com.selrobex.drasator.plan.eval;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.eval.operator.Operator;

import javax.annotation.concurrent.Immutable;

/**
 * Translates a {@link Plan} into a runnable {@link Operator}.
 */
@Immutable
public interface Translator {

	/**
	 * Marked immutable, so implementations must keep no mutable state between calls.
	 */
	Operator translate(ExecutionContext theExecCtx, Plan theGlobalPlan) throws TranslateException;
}
