/*
 * Returns the language tag of a literal argument as a new literal made by DrasatorValueFactory. A
 * literal without a tag gives an empty-string literal, and a null argument value gives null. Any
 * other kind of value raises ValueProviderException.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.AbstractUnaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class Lang extends AbstractUnaryValueProvider {

	public Lang(final ValueProvider theChildProvider) {
		super(theChildProvider);
	}

	Lang(final Lang theLang) {
		super(theLang);
	}

	@Override
	public String toString() {
		return "Lang(" + getArg() + ")";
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
			// aStr starts empty and is replaced only when getLanguage is non-null. A plain literal
			// therefore yields "", while a literal tagged "fr" yields "fr".
			String aStr = "";
			if (aLit.getLanguage() != null) {
				aStr = aLit.getLanguage();
			}
			return DrasatorValueFactory.instance().createLiteral(aStr);
		}
		// Non-null values that are not literals are treated as errors, unlike the null case above,
		// which returns null.
		throw new ValueProviderException("Can only get the lang of literal values: " + aValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Lang copy() {
		return new Lang(this);
	}

	@Override
	public boolean canEquals(Object theObj) {
		return theObj instanceof Lang;
	}
}
