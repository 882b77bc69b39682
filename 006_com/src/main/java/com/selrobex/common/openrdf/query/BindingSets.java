package com.selrobex.common.openrdf.query;

import com.google.common.base.Function;

import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.impl.EmptyBindingSet;
import org.openrdf.query.impl.MapBindingSet;

/**
 * Makes and reads {@link BindingSet}s.
 */
public final class BindingSets {

	private BindingSets() {
	}

	/**
	 * The value a binding set gives the variable, null when unbound.
	 */
	public static Function<BindingSet, Value> select(final String theVar) {
		return theBindings -> theBindings.getValue(theVar);
	}

	/**
	 * The binding set of the one variable.
	 */
	public static BindingSet of(final String theVar, final Value theValue) {
		final MapBindingSet aBindings = new MapBindingSet(1);
		aBindings.addBinding(theVar, theValue);
		return new ImmutableBindingSet(aBindings);
	}

	public static BindingSet empty() {
		return EmptyBindingSet.getInstance();
	}
}
