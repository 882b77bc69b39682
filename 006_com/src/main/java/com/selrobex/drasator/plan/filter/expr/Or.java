package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.AbstractBinaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Value;

/**
 * The logical disjunction, "or", test, first evaluates the first argument,
 * if the result is true, returns true, if the result is false, evaluates the second
 * argument and returns true if it is true and false otherwise.
 */
public final class Or extends AbstractBinaryValueProvider {

	public Or(final ValueProvider theLeftArg, final ValueProvider theRightArg) {
		super(theLeftArg, theRightArg);
	}

	Or(final Or theOr) {
		super(theOr);
	}

	@Override
	public String toString() {
		return "Or(" + getFirstArg() + ", " + getSecondArg() + ")";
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
		return isTrue() ? Values.TRUE : Values.FALSE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isTrue() throws ValueProviderException {
		// If the first argument fails, the second still decides: a true second gives true,
		// otherwise the first argument's exception is rethrown.
		try {
			if (getFirstArg().isTrue()) {
				return true;
			}
		}
		catch (ValueProviderException ex) {
			if (getSecondArg().isTrue()) {
				return true;
			}

			throw ex;
		}

		// Reached only when the first argument is false, so a true first argument never evaluates
		// the second.
		return getSecondArg().isTrue();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Or copy() {
		return new Or(this);
	}

	@Override
	public boolean canEquals(Object theObj) {
		return theObj instanceof Or;
	}
}
