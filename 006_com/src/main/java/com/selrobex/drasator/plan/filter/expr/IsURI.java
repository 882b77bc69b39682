/*
 * Tests whether the argument evaluates to a URI and returns the answer as a boolean literal via
 * Values.literal. canEquals keeps equality to other IsURI instances, and copy duplicates the node
 * through the unary base class.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.AbstractUnaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;

import org.openrdf.model.URI;
import org.openrdf.model.Value;

public final class IsURI extends AbstractUnaryValueProvider {

	public IsURI(final ValueProvider theProvider) {
		super(theProvider);
	}

	IsURI(final IsURI theOp) {
		super(theOp);
	}

	@Override
	public String toString() {
		return "IsURI(" + getArg() + ")";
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
		// Blank nodes, literals and a null value all yield false here.
		return Values.literal(aValue != null && aValue instanceof URI);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IsURI copy() {
		return new IsURI(this);
	}

	@Override
	public boolean canEquals(Object theObj) {
		return theObj instanceof IsURI;
	}
}
