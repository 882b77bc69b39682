package com.clarkparsia.blackout;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.util.List;
import java.util.Map;

/**
 * <p>A first-order term of a clause: a {@link Variable}, or a {@link FunctionalTerm} (an atom, a constant or a
 * Skolem function term). Terms are immutable.</p>
 */
public abstract class Term implements Comparable<Term> {

	/**
	 * The arguments of a term without arguments.
	 */
	public static final ImmutableList<Term> NO_ARGUMENTS = ImmutableList.of();

	/**
	 * The name of the term: the predicate or function name, or the name of the variable.
	 */
	final String mName;

	/**
	 * The kind of the term.
	 */
	final TermType mType;

	protected Term(final String theName, final TermType theType) {
		mName = theName;
		mType = theType;
	}

	public String getName() {
		return mName;
	}

	public TermType getType() {
		return mType;
	}

	/**
	 * @return the arguments of the term, empty for variables and constants
	 */
	public abstract ImmutableList<Term> getArguments();

	public int getArity() {
		return getArguments().size();
	}

	public Term getArgument(final int theIndex) {
		return getArguments().get(theIndex);
	}

	/**
	 * @return the leaves of the argument tree of the term, left to right with repeats: the variables and constants
	 * that are its arguments or the arguments of its nested function terms; the term itself if it has no arguments
	 */
	public List<Term> getLeafTerms() {
		if (getArity() == 0) {
			return ImmutableList.of(this);
		}
		final List<Term> aLeaves = Lists.newArrayList();
		for (Term aArg : getArguments()) {
			aLeaves.addAll(aArg.getLeafTerms());
		}
		return aLeaves;
	}

	/**
	 * @return the variables of the term, each once, in order of first occurrence
	 */
	public abstract ImmutableList<Variable> getVariables();

	/**
	 * @return the depth of the term: 0 for variables and constants, 1 for an atom over variables and constants, and
	 * one more for each level of nested function terms
	 */
	public abstract int getDepth();

	public boolean isVariable() {
		return false;
	}

	/**
	 * @return true if the term has neither arguments nor is a variable
	 */
	public boolean isConstant() {
		return !isVariable() && getArity() == 0;
	}

	/**
	 * Apply the substitution to the term.
	 *
	 * @param theSubstitution the substitution
	 * @return the term with every variable of the substitution replaced
	 */
	public abstract Term apply(Substitution theSubstitution);

	/**
	 * @return the term with the index of each variable raised by theValue
	 */
	public abstract Term offsetVariables(int theValue);

	/**
	 * @return the term with each variable replaced by the variable of the index it is mapped to
	 */
	protected abstract Term renameVariables(Map<Variable, Integer> theRenaming);

	/**
	 * @return a copy of the term; terms are immutable, so the term itself may serve
	 */
	public Term copy() {
		return this;
	}

	/**
	 * Terms order by kind, then name, then arguments.
	 */
	@Override
	public int compareTo(final Term theTerm) {
		if (this == theTerm) {
			return 0;
		}
		int aResult = ComparisonChain.start()
		                             .compare(mType, theTerm.mType)
		                             .compare(mName, theTerm.mName)
		                             .compare(getArity(), theTerm.getArity())
		                             .result();
		for (int i = 0; aResult == 0 && i < getArity(); i++) {
			aResult = getArgument(i).compareTo(theTerm.getArgument(i));
		}
		if (aResult == 0 && isVariable() != theTerm.isVariable()) {
			aResult = Ints.compare(isVariable() ? 0 : 1, theTerm.isVariable() ? 0 : 1);
		}
		return aResult;
	}
}
