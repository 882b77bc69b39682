/*
 * Walks a query term tree and sorts each axiom it reaches into one of two sets: axioms under a
 * negation go to the expected set, all others to the violation set. Conjunctions, disjunctions and
 * optionals just visit their arguments, so only negation changes where an axiom lands. For
 * example, an And of A and Not(B) puts A in violations and B in expected.
 */
package com.selrobex.drasator.icv;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.query.QueryAnd;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.query.QueryNot;
import com.clarkparsia.pellet.api.term.query.QueryOptional;
import com.clarkparsia.pellet.api.term.query.QueryOr;
import com.clarkparsia.pellet.api.term.visitor.RecursiveTermVisitorVoid;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * <p>
 * Collects Violation statements and Expected statements from the nested queries created from OWL axioms.
 * </p>
 */
final class OrtizViolationPatternCollector extends RecursiveTermVisitorVoid {

	private final Set<Axiom> mViolations = Sets.newHashSet();
	private final Set<Axiom> mExpected = Sets.newHashSet();

	/**
	 * True while visiting inside a QueryNot; the sets keep growing across visits until reset is
	 * called.
	 */
	private boolean mIsInNot = false;

	OrtizViolationPatternCollector() {

	}

	public Set<Axiom> getViolations() {
		return mViolations;
	}

	public Set<Axiom> getExpected() {
		return mExpected;
	}

	public void reset() {
		mExpected.clear();
		mViolations.clear();
		mIsInNot = false;
	}

	@Override
	protected void defaultVisit(final Term theTerm) {
		if (theTerm instanceof Axiom) {
			if (mIsInNot) {
				mExpected.add((Axiom) theTerm);
			}
			else {
				mViolations.add((Axiom) theTerm);
			}
		}
	}

	@Override
	public void visit(final QueryOr query) {
		for (QueryAtom aAtom : query.getArgs()) {
			aAtom.accept(this);
		}
	}

	@Override
	public void visit(final QueryOptional query) {
		for (QueryAtom aAtom : query.getArgs()) {
			aAtom.accept(this);
		}
	}

	@Override
	public void visit(final QueryNot query) {
		// Restoring the previous value stops a nested Not from ending the outer Not's scope early.
		boolean aPrev = mIsInNot;

		mIsInNot = true;

		query.getArg().accept(this);

		mIsInNot = aPrev;
	}

	@Override
	public void visit(final QueryAnd query) {
		for (QueryAtom aAtom : query.getArgs()) {
			aAtom.accept(this);
		}
	}
}
