package com.selrobex.drasator.protocols.reasoning;

import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.util.Expression;

/**
 * Holds an expression and its options exactly as passed in, with no null checks.
 */
public class ExplanationRequest {
	
	private final Expression mExpression;
	
	private final Options mOptions;
	
	public ExplanationRequest(Expression expression,
	                          Options options) {
		mExpression = expression;
		mOptions = options;
	}
	
	public Expression getExpression() {
		return mExpression;
	}
	
	public Options getOptions() {
		return mOptions;
	}
}
