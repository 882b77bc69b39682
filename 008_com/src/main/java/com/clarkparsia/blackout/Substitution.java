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
}
