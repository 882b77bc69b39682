package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.Projection;

/**
 * <p>An {@link Operator} which implements projection.</p>
 */
public interface ProjectionOperator extends UnaryOperator, SolutionModifier {
	/**
	 * The projection that is applied to this operator's single argument.
	 */
	Projection getProjection();
}
