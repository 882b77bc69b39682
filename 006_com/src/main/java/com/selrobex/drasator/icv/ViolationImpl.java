package com.selrobex.drasator.icv;

import com.selrobex.common.openrdf.model.GraphIO;
import com.selrobex.common.openrdf.model.Graphs;
import com.google.common.base.Objects;

import org.openrdf.model.Graph;
import org.openrdf.model.util.ModelUtil;
import org.openrdf.rio.RDFFormat;

/**
 * <p>
 * Internal implementation of the Violation interface.  When ICV converts from OWL axioms to SPARQL, the original OWL axiom is used to create
 * a graph representation of the original violating triples and a graph representation of the triples expected to complete the axiom.  This
 * information can be passed to the user.
 * </p>
 */
final class ViolationImpl implements Violation {

	private final Graph mViolating;
	private final Graph mExpected;

	ViolationImpl(final Graph theViolating, final Graph theExpected) {
		mViolating = theViolating;
		mExpected = theExpected;
	}

	@Override
	public Graph getViolatingStatements() {
		return mViolating;
	}

	@Override
	public Graph getExpectedStatements() {
		return mExpected;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this)
		              .add("Violation Graph", GraphIO.toString(mViolating, RDFFormat.NTRIPLES))
		              .add("Expected Graph", GraphIO.toString(mExpected, RDFFormat.NTRIPLES))
		              .toString();
	}

	@Override
	public boolean equals(final Object o) {
		// Graphs are compared with ModelUtil.equals rather than Graph.equals, so graphs that
		// differ only in blank node labels compare equal.
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		ViolationImpl that = (ViolationImpl) o;

		if (mExpected != null ? !ModelUtil.equals(mExpected,that.mExpected) : that.mExpected != null) {
			return false;
		}
		if (mViolating != null ? !ModelUtil.equals(mViolating, that.mViolating) : that.mViolating != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// TODO can implement better by hashing each triple in the graph
		int aResult = mViolating != null ? mViolating.size() : 0;
		// Based only on graph sizes, so graphs that are equal under ModelUtil always hash alike.
		// For example, 3 violating and 2 expected statements give 31 * 3 + 2 = 95.
		aResult = 31 * aResult + (mExpected != null ? mExpected.size() : 0);
		return aResult;
	}

	@Override
	public Violation copy() {
		// Both graphs are rebuilt with new Graph objects, so changes to the copy's graphs do not
		// affect this violation.
		return new ViolationImpl(Graphs.newGraph(mViolating), Graphs.newGraph(mExpected));
	}
}
