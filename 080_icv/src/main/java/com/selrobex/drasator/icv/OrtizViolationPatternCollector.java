/*
 * Walks a constraint query body and sorts each axiom it reaches into one of two sets: axioms found
 * outside any negation go to violations, and those under a QueryNot go to expected.
 * ICV.getExplanation turns these into existing and missing statements for one binding. Results
 * build up across visits until reset clears them.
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
 * <p>Collect the violation patterns from the query as Axioms.</p>
 *
 */
final class OrtizViolationPatternCollector extends RecursiveTermVisitorVoid {

	private final Set<Axiom> mViolations = Sets.newHashSet();

	private final Set<Axiom> mExpected = Sets.newHashSet();

	/**
	 * True while the walk is anywhere inside a QueryNot.
	 */
	private boolean mIsInNot = false;

	/**
	 * Returns the live set, so a later reset empties what a caller already holds.
	 */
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

	/**
	 * Terms that are not axioms add nothing.
	 */
	protected void defaultVisit(final Term theTerm) {
		if (theTerm instanceof Axiom) {
			if (mIsInNot) {
				mExpected.add((Axiom) theTerm);
			}
			else {
				mViolations.add((Axiom)theTerm);
			}
		}
	}

	@Override
	public void visit(final QueryOr node) {
		// Every branch is visited, so a disjunction contributes the atoms of all its alternatives,
		// not just one.
		for (final QueryAtom aAtom : node.getArgs()) {
			aAtom.accept(this);
		}
	}

	@Override
	public void visit(final QueryOptional node) {
		for (QueryAtom aArg : node.getArgs()) {
			aArg.accept(this);
		}
	}

	@Override
	public void visit(final QueryNot node) {
		// The flag is saved and restored rather than toggled, so an axiom under a doubly nested
		// QueryNot still counts as expected, and the outer scope's state returns once the inner
		// one ends.
		final boolean aPrev = mIsInNot;

		mIsInNot = true;

		node.getArg().accept(this);

		mIsInNot = aPrev;
	}

	@Override
	public void visit(final QueryAnd node) {
		for (final QueryAtom aAtom : node.getArgs()) {
			aAtom.accept(this);
		}
	}
}
