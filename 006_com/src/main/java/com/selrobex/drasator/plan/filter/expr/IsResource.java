/*
 * Tests whether the argument evaluates to a resource and wraps the answer as a boolean literal. In
 * the openrdf model, URIs and blank nodes are both resources, so either one yields true.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.AbstractUnaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Resource;
import org.openrdf.model.Value;

public final class IsResource extends AbstractUnaryValueProvider {

	public IsResource(final ValueProvider theProvider) {
		super(theProvider);
	}

	IsResource(final IsResource theOp) {
		super(theOp);
	}

	@Override
	public String toString() {
		return "IsResource(" + getArg() + ")";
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
		Value aValue = getArg().get();
		// A null value or any literal produces false. Exceptions thrown while evaluating the
		// argument propagate unchanged.
		return Values.literal(aValue != null && aValue instanceof Resource);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IsResource copy() {
		return new IsResource(this);
	}

	@Override
	public boolean canEquals(Object theObj) {
		return theObj instanceof IsResource;
	}
}
