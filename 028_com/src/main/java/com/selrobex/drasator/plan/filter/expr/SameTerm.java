/*
 * Implements sameTerm as a function of arity 2. internalEvaluate receives the two argument values
 * and returns True only when they are equal by Value.equals, so term identity depends on how Value
 * implements equals.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.drasator.stark.Value;

/**
 * Function that returns true if the two arguments are identical
 */
public final class SameTerm extends AbstractFunction {

	private static final String NAME = "sameTerm";


	public SameTerm() {
		super(2, NAME);
	}

	public SameTerm(Expression theLeftArg, Expression theRightArg) {
		this();
		// The arity and the name come from the no-argument constructor; the two arguments are then
		// stored directly in mArgs.
		mArgs = Lists.newArrayList(theLeftArg, theRightArg);
	}

	SameTerm(SameTerm theSameTerm) {
		super(theSameTerm);
	}

	@Override
	public String toString() {
		return "SameTerm(" + getFirstArg() + ", " + getSecondArg() + ")";
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		// Exactly two values are expected, matching the arity 2 given to AbstractFunction; index 0
		// is compared to index 1.
		return ValueOrError.Boolean.of(theArgs[0].equals(theArgs[1]));
	}

	@Override
	public SameTerm copy() {
		return new SameTerm(this);
	}
}
