/*
 * Wraps Term operations as Guava predicates and functions for filtering or transforming term
 * collections. The arity predicates are shared constants, while each function factory captures its
 * substitution, offset or renaming in a new lambda.
 */
package com.clarkparsia.blackout;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.Map;

/**
 * Functions and predicates over {@link Term}s, for use with Guava's collection utilities.
 */
final class Terms {

	private static final Predicate<Term> IS_UNARY = theTerm -> theTerm.getArity() == 1;

	private static final Predicate<Term> IS_BINARY = theTerm -> theTerm.getArity() == 2;

	private Terms() {
		throw new AssertionError();
	}

	static Predicate<Term> isUnary() {
		return IS_UNARY;
	}

	static Predicate<Term> isBinary() {
		return IS_BINARY;
	}

	static Function<Term, Term> substitution(final Substitution theSubstitution) {
		return theTerm -> theTerm.apply(theSubstitution);
	}

	static Function<Term, Term> offsetVariables(final int theOffset) {
		return theTerm -> theTerm.offsetVariables(theOffset);
	}

	/**
	 * Gives package code access to the protected renameVariables, which this class can call
	 * because it shares Term's package.
	 */
	static Function<Term, Term> renameVariables(final Map<Variable, Integer> theRenaming) {
		return theTerm -> theTerm.renameVariables(theRenaming);
	}
}
