/*
 * Returns the label text of a literal argument as a new literal created by DrasatorValueFactory
 * from getLabel alone. Only the label string is passed on to the factory. Both a null argument
 * value and any non-literal value yield null rather than an exception.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.AbstractUnaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class Label extends AbstractUnaryValueProvider {

	public Label(final ValueProvider theChildProvider) {
		super(theChildProvider);
	}

	Label(final Label theLabel) {
		super(theLabel);
	}

	@Override
	public String toString() {
		return "Label(" + getArg() + ")";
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
		if (aValue instanceof Literal) {
			final Literal aLit = (Literal) aValue;
			// For a literal whose label is "chat", the factory is given the string "chat" and
			// nothing else.
			return DrasatorValueFactory.instance().createLiteral(aLit.getLabel());
		}

		// URIs and blank nodes fall through to null here, whereas Lang throws for the same input.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Label copy() {
		return new Label(this);
	}

	@Override
	public boolean canEquals(Object theObj) {
		return theObj instanceof Label;
	}
}
