/*
 * Tests whether the argument evaluates to a literal and returns the outcome as a boolean literal
 * built by Values.literal. copy builds a new instance from this one, and canEquals restricts
 * equality to other IsLiteral instances.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.AbstractUnaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class IsLiteral extends AbstractUnaryValueProvider {

	public IsLiteral(final ValueProvider theProvider) {
		super(theProvider);
	}

	IsLiteral(final IsLiteral theOp) {
		super(theOp);
	}

	@Override
	public String toString() {
		return "IsLiteral(" + getArg() + ")";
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
		// A null argument value gives false rather than raising an exception. URIs and blank nodes
		// also give false.
		return Values.literal(aValue != null && aValue instanceof Literal);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IsLiteral copy() {
		return new IsLiteral(this);
	}


	@Override
	public boolean canEquals(Object theObj) {
		return theObj instanceof IsLiteral;
	}
}
