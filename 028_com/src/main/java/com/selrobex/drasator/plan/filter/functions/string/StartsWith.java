/*
 * Implements SPARQL STRSTARTS under its SPARQL, XPath and SWRL names. It takes two string literals
 * that EvalUtil.isCompatible must accept as a pair. The answer is a case-sensitive prefix test on
 * their labels. Any failed check yields Error rather than false.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * SPARQL starts with function.
 */
public final class StartsWith extends AbstractFunction implements StringFunction {
	
	public StartsWith() {
		super(2,
			"STRSTARTS",
			XPathFunctions.starts_with.toString(),
			"http://www.w3.org/2003/11/swrlb#startsWith");
	}

	public StartsWith(final Expression theLeft, final Expression theRight) {
		this();
		
		// Arguments are assigned to the field directly instead of through setArgs.
		mArgs = Lists.newArrayList(theLeft, theRight);
	}
	
	private StartsWith(final StartsWith theExpr) {
		super(theExpr);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		final Literal aInput, aCheck;
		final ValueOrError aResult;

		if (!assertStringLiteral(theArgs[0]) || !assertStringLiteral(theArgs[1])) {
			aResult = ValueOrError.Error;
		}
		else if (!EvalUtil.isCompatible((aInput = (Literal) theArgs[0]), (aCheck = (Literal) theArgs[1]))) {
			aResult = ValueOrError.Error;
		}
		else {
			// An empty second label is a prefix of any label, so it yields true; "abc" against
			// "AB" is false because the test is case-sensitive.
			aResult = ValueOrError.Boolean.of(aInput.label().startsWith(aCheck.label()));
		}

		return aResult;
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public StartsWith copy() {
		return new StartsWith(this);
	}
}
