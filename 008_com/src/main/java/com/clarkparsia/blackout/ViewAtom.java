package com.clarkparsia.blackout;

import java.util.Map;

/**
 * <p>A view over an IDB predicate: it stands for all the facts of the predicate of its original atom, those stored
 * and those the rules of the rewriting derive. The view has the name and arguments of its original atom.</p>
 */
public final class ViewAtom extends FunctionalTerm {

	private final Term mOriginal;

	ViewAtom(final Term theOriginal) {
		super(TermFactory.atomID(theOriginal.getName(), TermType.VIEW), theOriginal.getName(), TermType.VIEW, theOriginal.getArguments());
		mOriginal = theOriginal;
	}

	/**
	 * @return the atom this view was made for
	 */
	public Term getOriginalAtom() {
		return mOriginal;
	}

	@Override
	public ViewAtom copy() {
		return this;
	}

	@Override
	public Term apply(final Substitution theSubstitution) {
		return new ViewAtom(mOriginal.apply(theSubstitution));
	}

	@Override
	public Term offsetVariables(final int theValue) {
		return new ViewAtom(mOriginal.offsetVariables(theValue));
	}

	@Override
	protected Term renameVariables(final Map<Variable, Integer> theRenaming) {
		return new ViewAtom(mOriginal.renameVariables(theRenaming));
	}

	@Override
	public String toString() {
		return "view:" + super.toString();
	}
}
