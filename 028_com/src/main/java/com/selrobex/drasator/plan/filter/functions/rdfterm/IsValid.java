package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.DrasatorFunctions;
import com.google.common.collect.Lists;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * A function which returns <code>true</code> if the argument is a valid RDF Term, <code>false</code> otherwise.
 */
public final class IsValid extends AbstractFunction implements RDFTermFunction {

	public IsValid() {
		// Registered under the name taken from DrasatorFunctions.isValid, plus a tag alias.
		super(1, DrasatorFunctions.isValid.toString(), "tag:drasator:api:isValid");
	}
	
	public IsValid(final Expression theArg) {
		this();
		
		setArgs(Lists.newArrayList(theArg));
	}
	private IsValid(IsValid theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theValues) {
		
		com.drasator.stark.Value aValue = (com.drasator.stark.Value) theValues[0];
		// Null is tested first, so Values.isValid is never called with null. Both null and any
		// value that Values.isValid rejects give false rather than an error.
		return ValueOrError.Boolean.of(aValue != null && Values.isValid(aValue));
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public IsValid copy() {
		return new IsValid(this);
	}
}
