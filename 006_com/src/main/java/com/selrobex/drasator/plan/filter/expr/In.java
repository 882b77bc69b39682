/*
 * Evaluates list membership. get compares the test expression against each list element in turn
 * using an equality comparison. It returns TRUE at the first match, and FALSE when nothing matches
 * or the list is empty. setSolution pushes the same solution down to the test expression and to
 * every list element, so all of them see the same bindings before get is called.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.AbstractValueProvider;
import com.selrobex.drasator.plan.filter.UnaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.openrdf.model.Value;

/**
 * In expression with the form <tt>IN (expr, list)</tt>
 */
public final class In extends AbstractValueProvider implements UnaryValueProvider {

	private final ValueProvider mExpr;

	private final ImmutableList<ValueProvider> mExprList;

	public In(final ValueProvider theExpr, final List<ValueProvider> theList) {
		super();

		mExpr = theExpr;

		// The list is copied into an immutable list, so later changes to the caller's list do not
		// reach this expression.
		mExprList = ImmutableList.copyOf(theList);
	}

	private In(final In theIn) {
		this(theIn.mExpr, theIn.mExprList);
	}


	public ValueProvider getExpr() {
		return mExpr;
	}

	public ImmutableList<ValueProvider> getExprList() {
		return mExprList;
	}

	@Override
	public void setSolution(ValueSolution theSolution) {
		super.setSolution(theSolution);

		mExpr.setSolution(theSolution);
		for (ValueProvider aValueProvider : mExprList) {
			aValueProvider.setSolution(theSolution);
		}
	}

	@Override
	public void accept(ValueProviderVisitor theVisitor) {
		theVisitor.visit(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Value get() throws ValueProviderException {
		for (ValueProvider aElem : mExprList) {
			// The loop stops at the first equal element, so later elements are not compared. For x
			// IN (1, 2, 3) with x bound to 2, it tests 1, then 2, and returns TRUE without looking
			// at 3.
			if (SemiFastCompare.isTrue(Compare.Op.EQ, mExpr, aElem)) {
				return Values.TRUE;
			}
		}

		return Values.FALSE;
	}

	@Override
	public void replaceChildNode(ValueProvider theOldChild, ValueProvider theNewChild) {

	}

	@Override
	public ValueProvider copy() {
		return new In(this);
	}

	@Override
	public String toString() {
		return "In (" + mExpr + ", " + mExprList + ")";
	}

	/**
	 * Only the test expression is exposed as the single argument; the list elements are reached
	 * through getExprList instead.
	 */
	@Override
	public ValueProvider getArg() {
		return mExpr;
	}
}
