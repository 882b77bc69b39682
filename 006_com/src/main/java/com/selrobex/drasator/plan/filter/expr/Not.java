/*
 * Logical negation. isTrue inverts the child's isTrue, and get turns that boolean into Values.TRUE
 * or Values.FALSE. Both methods therefore share a single evaluation rule.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.AbstractUnaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Value;

/**
 * A logical negation
 */
public final class Not extends AbstractUnaryValueProvider {

	public Not(final ValueProvider theArg) {
		super(theArg);
	}

	Not(final Not theNot) {
		super(theNot);
	}

	@Override
	public String toString() {
		return "Not(" + getArg() + ")";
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
		// get is defined through isTrue, so a change to the negation rule only needs to be made
		// there.
		return isTrue() ? Values.TRUE : Values.FALSE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isTrue() throws ValueProviderException {
		// Exceptions from the child's isTrue propagate unchanged; they are not converted into true
		// or false.
		return !getArg().isTrue();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Not copy() {
		return new Not(this);
	}

	@Override
	public boolean canEquals(Object theObj) {
		return theObj instanceof Not;
	}
}
