package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.openrdf.model.Value;

/**
 * <p>
 * Tests that the {@link #getExpr() primary expression} is the same value as any of the {@link #getExprList() other expressions}.
 * </p>
 * 
 */
public final class In extends AbstractExpression implements Expression {

	/**
	 * The list of expressions to compare the values of {@link #getExpr()} to see if it is present in this set (if not already in a set). Elements
	 * are not required to be in any particular order
	 */
	private final ImmutableList<Expression> mExprList;

	/**
	 * Create a new {@link In} which will test that the {@link #getExpr() primary expression} is the same as any of the {@link #getExprList() other
	 * expressions}.
	 *
	 * @param theExpr the primary expression
	 * @param theList the other expressions to compare to {@code theExpr}
	 */
	public In(final Expression theExpr, final List<Expression> theList) {
		// The list is copied into an immutable list, so later changes to the caller's list do not
		// affect this expression. Null elements are rejected by the copy.
		this(theExpr, ImmutableList.copyOf(theList));
	}

	/**
	 * Create a copy of {@code theIn}.
	 * 
	 * @param theIn the in to copy
	 */
	private In(final In theIn) {
		super(theIn);
		// Each element is copied one by one, so the new expression shares no list members with
		// theIn.
		ImmutableList.Builder<Expression> aBuilder = ImmutableList.builder();
		for (Expression aExpr : theIn.mExprList) {
			aBuilder.add(aExpr.copy());
		}
		mExprList = aBuilder.build();
	}

	/**
	 * Create a new {@link In} which will test that the {@link #getExpr() primary expression} is the same as any of the {@link #getExprList() other
	 * expressions}.
	 *
	 * @param theExpr the primary expression
	 * @param theList the other expressions to compare to {@code theExpr}
	 */
	private In(final Expression theExpr, final ImmutableList<Expression> theList) {
		super(theExpr);
		mExprList = theList;
	}

	/**
	 * Return the primary expression.
	 *
	 * @return the primary expression
	 */
	public Expression getExpr() {
		return getArg();
	}

	/**
	 * Return the {@link #getExprList() expression list} property.
	 *
	 * @return The value of the {@code ExprList} property.
	 */
	public ImmutableList<Expression> getExprList() {
		return mExprList;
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

		// Elements are tried in list order, and the first match stops the loop. An empty list
		// yields FALSE. The primary expression is evaluated again for every comparison. An
		// exception from any comparison propagates instead of counting as a non-match.
		for (Expression aElem : mExprList) {
			if (SemiFastCompare.isTrue(theSoln, Compare.Op.EQ, getArg(), aElem)) {
				return Values.TRUE;
			}
		}

		return Values.FALSE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public In copy() {
		return new In(this);
	}
	
	@Override
	public String toString() {
		return "In " + "(" + getFirstArg() + ", " + mExprList + ")";
	}

	@Override
	public int hashCode() {
		// Combines the superclass hash with the list, matching equals, which compares both.
		return Objects.hashCode(super.hashCode(), mExprList);
	}

	@Override
	public boolean equals(final Object theOBJ) {
		if (theOBJ == this) {
			return true;
		}
		if (theOBJ instanceof In) {
			In aIn = (In) theOBJ;
			// List equality depends on order, so two expressions holding the same elements in a
			// different order are not equal.
			return super.equals(theOBJ) && mExprList.equals(aIn.mExprList);
		}
		return false;
	}
}
