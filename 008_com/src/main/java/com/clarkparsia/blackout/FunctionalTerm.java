package com.clarkparsia.blackout;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.Map;

/**
 * <p>A term with a name and a list of arguments: an atom p(t1, ..., tn) of a clause, a Skolem function term
 * f(t1, ..., tn) or, without arguments, a constant. The predicate ID is shared by all terms of the same name and
 * kind (see {@link TermFactory#atomID}).</p>
 */
public class FunctionalTerm extends Term {

	/**
	 * The ID of the predicate or function of this term.
	 */
	protected final long mPredicateID;

	/**
	 * The arguments, final and immutable.
	 */
	protected final ImmutableList<Term> mArguments;

	private final ImmutableList<Variable> mVariables;

	private final int mDepth;

	private final int mHashCode;

	protected FunctionalTerm(final long theID, final String theName, final TermType theType, final Iterable<Term> theArguments) {
		super(theName, theType);
		mPredicateID = theID;
		mArguments = ImmutableList.copyOf(theArguments);

		final LinkedHashSet<Variable> aVariables = Sets.newLinkedHashSet();
		int aMaxDepth = -1;
		for (Term aArg : mArguments) {
			aVariables.addAll(aArg.getVariables());
			aMaxDepth = Math.max(aMaxDepth, aArg.getDepth());
		}
		mVariables = ImmutableList.copyOf(aVariables);
		mDepth = aMaxDepth + 1;
		mHashCode = Objects.hashCode(theName, theType, mArguments);
	}

	/**
	 * Copy constructor; the state is immutable and shared.
	 */
	protected FunctionalTerm(final FunctionalTerm theTerm) {
		super(theTerm.mName, theTerm.mType);
		mPredicateID = theTerm.mPredicateID;
		mArguments = theTerm.mArguments;
		mVariables = theTerm.mVariables;
		mDepth = theTerm.mDepth;
		mHashCode = theTerm.mHashCode;
	}

	public long getPredicateID() {
		return mPredicateID;
	}

	@Override
	public ImmutableList<Term> getArguments() {
		return mArguments;
	}

	@Override
	public ImmutableList<Variable> getVariables() {
		return mVariables;
	}

	@Override
	public int getDepth() {
		return mDepth;
	}

	@Override
	public FunctionalTerm copy() {
		return new FunctionalTerm(this);
	}

	@Override
	public Term apply(final Substitution theSubstitution) {
		if (mVariables.isEmpty() || theSubstitution.isEmpty()) {
			return this;
		}
		return new FunctionalTerm(mPredicateID, mName, mType, Iterables.transform(mArguments, Terms.substitution(theSubstitution)));
	}

	@Override
	public Term offsetVariables(final int theValue) {
		if (mVariables.isEmpty() || theValue == 0) {
			return this;
		}
		return new FunctionalTerm(mPredicateID, mName, mType, Iterables.transform(mArguments, Terms.offsetVariables(theValue)));
	}

	@Override
	protected Term renameVariables(final Map<Variable, Integer> theRenaming) {
		if (mVariables.isEmpty()) {
			return this;
		}
		return new FunctionalTerm(mPredicateID, mName, mType, Iterables.transform(mArguments, Terms.renameVariables(theRenaming)));
	}

	@Override
	public boolean equals(final Object theObject) {
		if (this == theObject) {
			return true;
		}
		if (theObject == null || theObject.getClass() != getClass()) {
			return false;
		}
		final FunctionalTerm aTerm = (FunctionalTerm) theObject;
		return mHashCode == aTerm.mHashCode
		       && mType == aTerm.mType
		       && mName.equals(aTerm.mName)
		       && mArguments.equals(aTerm.mArguments);
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

	@Override
	public String toString() {
		if (mArguments.isEmpty()) {
			return mName;
		}
		return mName + "(" + Joiner.on(", ").join(mArguments) + ")";
	}
}
