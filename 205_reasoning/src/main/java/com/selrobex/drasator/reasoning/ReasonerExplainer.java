package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.drasator.DrasatorException;

/**
 * Interface for a reasoner explainer.
 */
public interface ReasonerExplainer {

	/**
	 * Generate explanations for the given query expression
	 *
	 * @param theExpr the expression to explain
	 * @param theOptions the explanation options to use
	 * @return an iterable for iterating the explanations
	 */
	Iterable<Proof> explain(final Expression theExpr, final Options theOptions) throws DrasatorException;

}
