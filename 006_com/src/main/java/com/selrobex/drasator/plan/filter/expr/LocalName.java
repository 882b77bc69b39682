/*
 * Extracts the local name of a URI argument, as reported by the URI's getLocalName, and returns it
 * as a literal created by DrasatorValueFactory. A null argument value and any non-URI value both
 * yield null rather than an exception.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.AbstractUnaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;

import org.openrdf.model.URI;
import org.openrdf.model.Value;

public final class LocalName extends AbstractUnaryValueProvider {

	public LocalName(final ValueProvider theChildProvider) {
		super(theChildProvider);
	}

	LocalName(final LocalName theOp) {
		super(theOp);
	}

	@Override
	public String toString() {
		return "LocalName(" + getArg() + ")";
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

		if (aValue == null) {
			return null;
		}
		if (aValue instanceof URI) {
			final URI aLit = (URI) aValue;
			return DrasatorValueFactory.instance().createLiteral(aLit.getLocalName());
		}

		// Literals and blank nodes reach this line and produce null, so the caller sees the same
		// result as for an unbound argument.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LocalName copy() {
		return new LocalName(this);
	}

	@Override
	public boolean canEquals(Object theObj) {
		return theObj instanceof LocalName;
	}
}
