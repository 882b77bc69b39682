/*
 * Tests whether the argument evaluates to a blank node and returns the outcome as a boolean
 * literal. The copy constructor and copy go through the unary base class, and canEquals limits
 * equality to other IsBNode instances.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.AbstractUnaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;

import org.openrdf.model.BNode;
import org.openrdf.model.Value;

/**
 * A function which will return <tt>true</tt> or <tt>false</tt> depending
 * on whether it is passed a blank node value.
 */
public final class IsBNode extends AbstractUnaryValueProvider {

	public IsBNode(final ValueProvider theProvider) {
		super(theProvider);
	}

	IsBNode(final IsBNode theOp) {
		super(theOp);
	}

	@Override
	public String toString() {
		return "IsBNode(" + getArg() + ")";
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
		// A null argument value yields false rather than an error. instanceof is already false for
		// null, so the explicit null check does not change the result.
		return Values.literal(aValue != null && aValue instanceof BNode);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IsBNode copy() {
		return new IsBNode(this);
	}


	@Override
	public boolean canEquals(Object theObj) {
		return theObj instanceof IsBNode;
	}
}
