package com.selrobex.drasator.icv;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Sets;
import com.drasator.stark.Graphs;
import com.drasator.stark.Statement;

import java.util.Set;

/**
 * <p>
 * Internal implementation of the Violation interface.  When ICV converts from OWL axioms to SPARQL, the original OWL axiom is used to create
 * a graph representation of the original violating triples and a graph representation of the triples expected to complete the axiom.  This
 * information can be passed to the user.
 * </p>
 */
final class ViolationImpl implements Violation {

	private final Set<Statement> mViolating;
	private final Set<Statement> mExpected;

	ViolationImpl(final Set<Statement> theViolating, final Set<Statement> theExpected) {
		mViolating = theViolating;
		mExpected = theExpected;
	}

	@Override
	public Set<Statement> getViolatingStatements() {
		return mViolating;
	}

	@Override
	public Set<Statement> getExpectedStatements() {
		return mExpected;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
		                  .add("Violation Graph", mViolating)
		                  .add("Expected Graph", mExpected)
		                  .toString();
	}

	@Override
	public boolean equals(final Object o) {
		// Graphs are compared for isomorphism rather than with Set.equals, so graphs that differ
		// only in blank node labels compare equal.
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		ViolationImpl that = (ViolationImpl) o;

		if (mExpected != null ? !Graphs.isomorphic(mExpected, that.mExpected) : that.mExpected != null) {
			return false;
		}
		if (mViolating != null ? !Graphs.isomorphic(mViolating, that.mViolating) : that.mViolating != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// TODO can implement better by hashing each triple in the graph
		int aResult = mViolating != null ? mViolating.size() : 0;
		// Based only on graph sizes, so isomorphic graphs always hash alike.
		// For example, 3 violating and 2 expected statements give 31 * 3 + 2 = 95.
		aResult = 31 * aResult + (mExpected != null ? mExpected.size() : 0);
		return aResult;
	}

	@Override
	public Violation copy() {
		// Both graphs are copied into new sets, so changes to the copy's graphs do not
		// affect this violation.
		return new ViolationImpl(Sets.newHashSet(mViolating), Sets.newHashSet(mExpected));
	}
}
