/*
 * Implements a three-argument conditional: the first argument is reduced to its effective boolean
 * value, and only the branch it selects is evaluated. The three-argument constructor stores
 * condition, then and else in that order. evaluate and toString read indexes 0 to 2, so the
 * no-argument constructor's empty list must be filled before either is used.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

/**
 * <p>From SPARQL 1.1: IF (expression, expression, expression) : accepts value, error, or unbound, returns value or error.</p>
 */
public final class If extends AbstractExpression implements Function {
	public If() {
		super(Collections.emptyList());
	}

	public If(Expression theCondition, Expression theThen, Expression theElse) {
		super(Lists.newArrayList(theCondition, theThen, theElse));
	}

	private If(If theProvider) {
		super(theProvider);
	}

	@Override
	public String toString() {

		List<Expression> aArgs = getArgs();

		// Prints the arguments in the form condition ? then: else.
		return "If(" + aArgs.get(0) + " ? " + aArgs.get(1) + ": " +
		       aArgs.get(2) + ")";
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ValueOrError evaluate(final ValueSolution theSoln) {

		List<Expression> aArgs = getArgs();

		// The condition goes through EvalUtil.ebv. An error there is returned as it is, so neither
		// branch is evaluated.
		ValueOrError.Boolean aFirst = EvalUtil.ebv(aArgs.get(0).evaluate(theSoln));

		if (aFirst.isError()) {
			return aFirst;
		}
		else {
			// Only the selected branch is evaluated, so an error in the other branch cannot affect
			// the result. The branch's own value or error is returned unchanged.
			return aFirst.isTrue() ? aArgs.get(1).evaluate(theSoln) : aArgs.get(2).evaluate(theSoln);
		}
	}

	@Override
	public String getName() {
		return "IF";
	}

	@Override
	public List<String> getNames() {
		return Collections.singletonList(getName());
	}

	@Override
	public If copy() {
		return new If(this);
	}

	@Override
	public Expression getFirstArg() {
		return super.getFirstArg();
	}

	@Override
	public Expression getSecondArg() {
		return super.getSecondArg();
	}

	@Override
	public Expression getThirdArg() {
		return super.getThirdArg();
	}
}
