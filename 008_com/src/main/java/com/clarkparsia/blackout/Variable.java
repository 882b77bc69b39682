/*
 * Represents a clause variable whose identity is its index alone. Equality, hashing and ordering
 * against other variables use only the index, and the name is built from it. Substitution,
 * offsetting and renaming return either a variable with a new index or this same instance when
 * nothing changes.
 */
package com.clarkparsia.blackout;

import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import java.util.Map;

/**
 * A variable of a clause, identified by its index.
 */
public final class Variable extends Term {

	private final int mIndex;

	private final ImmutableList<Variable> mVariables;

	Variable(final int theIndex) {
		super("x" + theIndex, TermType.VARIABLE);
		mIndex = theIndex;
		mVariables = ImmutableList.of(this);
	}

	public int getIndex() {
		return mIndex;
	}

	@Override
	public ImmutableList<Term> getArguments() {
		return NO_ARGUMENTS;
	}

	@Override
	public ImmutableList<Variable> getVariables() {
		return mVariables;
	}

	@Override
	public int getDepth() {
		return 0;
	}

	@Override
	public boolean isVariable() {
		return true;
	}

	@Override
	public Term apply(final Substitution theSubstitution) {
		final Term aTerm = theSubstitution.get(this);
		return aTerm == null ? this : aTerm;
	}

	@Override
	public Term offsetVariables(final int theValue) {
		// Example: x2 offset by 3 becomes x5, while an offset of 0 keeps this instance.
		return theValue == 0 ? this : new Variable(mIndex + theValue);
	}

	@Override
	protected Term renameVariables(final Map<Variable, Integer> theRenaming) {
		final Integer aIndex = theRenaming.get(this);
		return aIndex == null || aIndex == mIndex ? this : new Variable(aIndex);
	}

	@Override
	public int compareTo(final Term theTerm) {
		if (theTerm instanceof Variable) {
			// Variables sort by index, so x2 comes before x10, unlike the name order in
			// Term.compareTo, where "x10" sorts before "x2".
			return Ints.compare(mIndex, ((Variable) theTerm).mIndex);
		}
		return super.compareTo(theTerm);
	}

	@Override
	public boolean equals(final Object theObject) {
		return this == theObject || (theObject instanceof Variable && ((Variable) theObject).mIndex == mIndex);
	}

	@Override
	public int hashCode() {
		return mIndex;
	}

	@Override
	public String toString() {
		return "?" + mName;
	}
}
