/*
 * Represents a three-argument conditional: evaluate takes the effective boolean value of the first
 * argument and evaluates only the second argument when it is true, or only the third otherwise.
 * The arguments are stored by AbstractExpression, and toString, evaluate and the constructors all
 * rely on the order condition, then-branch, else-branch.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.openrdf.model.Value;

/**
 * <p>
 * Value for <code>if(..)</code> functions.
 * </p>
 *
 */
public final class If extends AbstractExpression implements Function {

	public If() {
		// Starts with no arguments, so toString and evaluate, which read indexes 0 to 2, need
		// three arguments to be present before they are called.
		super(Collections.<Expression>emptyList());
	}

	/**
	 * @param theCondition the condition to evaluate
	 * @param theThen      the expression to evaluate if the condition is <code>true</code>
	 * @param theElse      the expression to evaluate if the condition is <code>false</code>
	 */
	public If(Expression theCondition, Expression theThen, Expression theElse) {
		// Keeps the order index 0 condition, 1 then-branch, 2 else-branch.
		super(Lists.newArrayList(theCondition, theThen, theElse));
	}

	private If(If theProvider) {
		// Used by copy(); how the arguments are carried over is decided by AbstractExpression.
		super(theProvider);
	}

	@Override
	public String toString() {
		final List<Expression> aArgs = getArgs();

		return "If(" + aArgs.get(0) + " ? " + aArgs.get(1) + ": " + aArgs.get(2) + ")";
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Value evaluate(ValueSolution theSoln) throws ExpressionEvaluationException {
		final List<Expression> aArgs = getArgs();

		// Only the chosen branch is evaluated, so an exception in the branch not taken never
		// surfaces; an exception from the condition is thrown before either branch runs.
		return EvalUtil.ebv(aArgs.get(0).evaluate(theSoln)) ? aArgs.get(1).evaluate(theSoln) : aArgs.get(2).evaluate(theSoln);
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
