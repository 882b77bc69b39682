/*
 * Holds, in final fields set once by the constructor, an axiom to explain together with the
 * options that govern the explanation.
 */
package com.selrobex.drasator.protocols.reasoning;

import com.selrobex.common.base.Options;
import com.drasator.stark.Axiom;

public class ExplanationRequest {
	
	private final Axiom mExpression;
	
	private final Options mOptions;
	
	public ExplanationRequest(Axiom expression,
	                          Options options) {
		mExpression = expression;
		mOptions = options;
	}
	
	public Axiom getExpression() {
		return mExpression;
	}
	
	public Options getOptions() {
		return mOptions;
	}
}
