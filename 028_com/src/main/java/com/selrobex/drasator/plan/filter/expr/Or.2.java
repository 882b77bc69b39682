package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;

import org.openrdf.model.Value;

/**
 * <p>
 * Returns {@code true} if either {@link #getFirstArg()} or {@link #getSecondArg()} evaluates to true. However if the {@link #getFirstArg()}
 * evaluates true this will not evaluate further
 * </p>
 * 
 * 
 * @see ExpressionVisitor#visit(Or)
 */
public final class Or extends AbstractExpression {

	/**
	 * Create a new {@link Or} expression.
	 * 
	 * @param theLeftExpr the first argument of the {@code or} expression
	 * @param theRightExpr the second argument of the {@code or} expression
	 */
	public Or(final Expression theLeftExpr, final Expression theRightExpr) {
		super(theLeftExpr, theRightExpr);
	}

	/**
	 * Create a copy of {@code theOr}
	 * 
	 * @param theOr the or to copy
	 */
	Or(final Or theOr) {
		super(theOr);
	}

	@Override
	public String toString() {
		return "Or(" + getFirstArg() + ", " + getSecondArg() + ")";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Value evaluate(final ValueSolution theSoln)
			throws ExpressionEvaluationException {

		return isTrue(theSoln) ? Values.TRUE : Values.FALSE;
	}

	/**
	 * Return whether or not the value of the expression is true
	 *
	 * @param theSoln the current solution
	 * @return {@code true} if either the {@link #getFirstArg() left} or {@link #getSecondArg() right} evaluates to true, otherwise {@code false}
	 * @throws ExpressionEvaluationException if there is an error evaluating the expression
	 */
	private boolean isTrue(final ValueSolution theSoln)
			throws ExpressionEvaluationException {

		// The left side is evaluated first, and a true result returns at once, so the right side
		// is never evaluated then.
		try {
			if (isTrue(getFirstArg(), theSoln)) {
				return true;
			}
		}
		catch (ExpressionEvaluationException e) {
			// An error on the left side is ignored when the right side is true. Otherwise the left
			// side's exception is rethrown. If the right side also throws here, its exception
			// propagates and the left one is lost.
			if (isTrue(getSecondArg(), theSoln)) {
				return true;
			}

			throw e;
		}

		// Reached only when the left side was false without error; any exception from the right
		// side propagates unchanged.
		return isTrue(getSecondArg(), theSoln);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Or copy() {
		return new Or(this);
	}

	@Override
	public Expression getFirstArg() {
		return super.getFirstArg();
	}

	@Override
	public Expression getSecondArg() {
		return super.getSecondArg();
	}
}
