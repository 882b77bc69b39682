package com.clarkparsia.blackout;

import com.google.common.collect.ImmutableList;

/**
 * The atoms of a clause selected for resolution. Two selection infos are equal when their clauses are.
 */
final class SelectionInfo {

	private final Clause mClause;

	private final boolean mHeadSelected;

	private final ImmutableList<Integer> mSelectedBodyAtoms;

	private SelectionInfo(final Clause theClause, final boolean theHeadSelected, final ImmutableList<Integer> theSelectedBodyAtoms) {
		mClause = theClause;
		mHeadSelected = theHeadSelected;
		mSelectedBodyAtoms = theSelectedBodyAtoms;
	}

	static SelectionInfo head(final Clause theClause) {
		return new SelectionInfo(theClause, true, ImmutableList.of());
	}

	/**
	 * @param theClause the clause
	 * @param theIndexes the positions of the selected atoms in the body of the clause
	 */
	static SelectionInfo body(final Clause theClause, final Iterable<Integer> theIndexes) {
		return new SelectionInfo(theClause, false, ImmutableList.copyOf(theIndexes));
	}

	static SelectionInfo none(final Clause theClause) {
		return new SelectionInfo(theClause, false, ImmutableList.of());
	}

	Clause getClause() {
		return mClause;
	}

	boolean isHeadSelected() {
		return mHeadSelected;
	}

	/**
	 * @return the positions in the body of the selected body atoms
	 */
	ImmutableList<Integer> getSelectedBodyAtoms() {
		return mSelectedBodyAtoms;
	}

	boolean hasSelectedBodyAtoms() {
		return !mSelectedBodyAtoms.isEmpty();
	}

	@Override
	public boolean equals(final Object theObject) {
		return this == theObject || (theObject instanceof SelectionInfo && mClause.equals(((SelectionInfo) theObject).mClause));
	}

	@Override
	public int hashCode() {
		return mClause.hashCode();
	}

	@Override
	public String toString() {
		return mClause + (mHeadSelected ? " [head]" : " " + mSelectedBodyAtoms);
	}
}
