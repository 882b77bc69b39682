package com.clarkparsia.blackout;

import java.util.HashMap;

/**
 * A substitution: a mapping of variables to the terms that replace them.
 */
public class Substitution extends HashMap<Variable, Term> {

	private static final long serialVersionUID = 1L;

	public Substitution() {
		super();
	}

	public Substitution(final Substitution theSubstitution) {
		super(theSubstitution);
	}

	/**
	 * The most general unifier of two terms: no variable it binds occurs in a term it binds.
	 *
	 * @return the unifier, or null if the terms don't unify
	 */
	public static Substitution mostGeneralUnifier(final Term theTerm1, final Term theTerm2) {
		return Resolution.unify(theTerm1, theTerm2);
	}

	/**
	 * Composes the substitution with the binding of the variable to the term: the variable is replaced by the term in
	 * the terms already bound, then bound itself, so the substitution stays idempotent.
	 */
	public static void extendSubstitution(final Substitution theSubstitution, final Variable theVariable, final Term theTerm) {
		final Substitution aBinding = new Substitution();
		aBinding.put(theVariable, theTerm);
		for (java.util.Map.Entry<Variable, Term> aEntry : theSubstitution.entrySet()) {
			aEntry.setValue(aEntry.getValue().apply(aBinding));
		}
		theSubstitution.put(theVariable, theTerm);
	}
}
