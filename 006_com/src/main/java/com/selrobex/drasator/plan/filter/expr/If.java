/*
 * Evaluates a three-way conditional. The first argument is tested with isTrue, and only the chosen
 * branch, the second or the third, is evaluated with get. The branch that is not chosen is never
 * run, so its errors cannot surface.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractTernaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;
import com.google.common.collect.Lists;

import org.openrdf.model.Value;

/**
 * If expression with the form <tt>IF(condition, ifTrue, ifFalse)</tt>
 */
public final class If extends AbstractTernaryValueProvider {

	/**
	 * The order of the arguments fixes their roles: the first is the condition, the second the
	 * then branch and the third the else branch.
	 */
	public If(final ValueProvider theCondition, final ValueProvider theThen, final ValueProvider theElse) {
		super(Lists.newArrayList(theCondition, theThen, theElse));
	}

	public If(final If theProvider) {
		super(theProvider);
	}

	@Override
	public String toString() {
		return "If(" + getFirstArg() + " ? " + getSecondArg() + ": " + getThirdArg() + ")";
	}

	@Override
	public boolean canEquals(Object theObj) {
		return theObj instanceof If;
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
		// An exception from the condition propagates rather than selecting the else branch.
		return getFirstArg().isTrue() ? getSecondArg().get() : getThirdArg().get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ValueProvider copy() {
		return new If(this);
	}
}
