/*
 * A visitor that rebuilds a query term tree bottom-up, leaving each rebuilt node in the atom field
 * for its parent to read after accept returns. Entering a NOT without preserveNot sets the
 * shouldRelax flag, which makes descendant atoms come back wrapped in OPTIONAL. AND and OR clear
 * the flag while visiting their children, wrap each child themselves, and then restore it. Callers
 * visit a term and then read getAtom; since the state lives in fields, one instance handles one
 * term at a time.
 */
package com.selrobex.drasator.icv;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.impl.query.QueryAndImpl;
import com.clarkparsia.pellet.api.term.impl.query.QueryNotImpl;
import com.clarkparsia.pellet.api.term.impl.query.QueryOptionalImpl;
import com.clarkparsia.pellet.api.term.impl.query.QueryOrImpl;
import com.clarkparsia.pellet.api.term.query.QueryAnd;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.query.QueryNot;
import com.clarkparsia.pellet.api.term.query.QueryOptional;
import com.clarkparsia.pellet.api.term.query.QueryOr;
import com.clarkparsia.pellet.api.term.visitor.RecursiveTermVisitorVoid;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Relaxes an IC query: unless negations are preserved, a NOT is dropped and the atoms beneath it are made OPTIONAL.
 * The arguments of an OPTIONAL are each wrapped in an OPTIONAL as well.
 */
final class ICQueryRelaxer extends RecursiveTermVisitorVoid {

	/**
	 * When true, a NOT is rebuilt around its argument's result instead of being dropped.
	 */
	private boolean preserveNot = false;

	private boolean shouldRelax = false;

	/**
	 * Holds the result of the most recent visit. Each visit overwrites it, so a parent must read
	 * it right after each child's accept.
	 */
	private QueryAtom atom;

	public QueryAtom getAtom() {
		return atom;
	}

	@Override
	protected void defaultVisit(final Term theTerm) {
		if (theTerm instanceof QueryAtom) {
			if (shouldRelax) {
				atom = new QueryOptionalImpl(ImmutableList.of((QueryAtom) theTerm));
			}
			else {
				atom = (QueryAtom) theTerm;
			}
		}
		else if (theTerm instanceof Axiom) {
			// Axioms are rejected, while other non-atom terms leave atom unchanged.
			throw new IllegalArgumentException(theTerm + " " + theTerm.getClass());
		}
	}

	@Override
	public void visit(final QueryOr query) {
		// Children go into a hash set, so equal children collapse into one and their original
		// order is not kept in the rebuilt node.
		Set<QueryAtom> args = Sets.newHashSet();

		boolean iAmRelaxing = shouldRelax;
		// The flag is cleared so the children come back unwrapped; the wrapping happens once per
		// child below.
		shouldRelax = false;

		for (QueryAtom aTerm : query.getArgs()) {
			aTerm.accept(this);

			if (iAmRelaxing) {
				args.add(new QueryOptionalImpl(ImmutableList.of(atom)));
			}
			else {
				args.add(atom);
			}
		}

		atom = new QueryOrImpl(Lists.newArrayList(args));

		shouldRelax = iAmRelaxing;
	}

	@Override
	public void visit(final QueryOptional query) {
		Set<QueryAtom> args = Sets.newHashSet();

		for (QueryAtom arg : query.getArgs()) {
			arg.accept(this);
			// The flag is not cleared here, so under a relaxing NOT an atom child wrapped in
			// OPTIONAL becomes OPTIONAL(OPTIONAL(atom)) inside the outer OPTIONAL.
			args.add(new QueryOptionalImpl(Lists.newArrayList(atom)));
		}

		atom = new QueryOptionalImpl(Lists.newArrayList(args));
	}

	@Override
	public void visit(final QueryNot query) {
		if (preserveNot) {
			query.getArg().accept(this);

			atom = new QueryNotImpl(atom);
		}
		else {
			// The NOT node itself disappears: for example, NOT(a) becomes OPTIONAL(a), and
			// NOT(AND(a, b)) becomes AND(OPTIONAL(a), OPTIONAL(b)).
			boolean wasRelaxing = shouldRelax;
			shouldRelax = true;
			query.getArg().accept(this);
			// Restoring the flag keeps relaxation from leaking into siblings visited after this
			// NOT.
			shouldRelax = wasRelaxing;
		}
	}

	@Override
	public void visit(final QueryAnd query) {
		Set<QueryAtom> args = Sets.newHashSet();

		boolean iAmRelaxing = shouldRelax;
		shouldRelax = false;

		for (QueryAtom aTerm : query.getArgs()) {
			aTerm.accept(this);

			if (iAmRelaxing) {
				args.add(new QueryOptionalImpl(ImmutableList.of(atom)));
			}
			else {
				args.add(atom);
			}
		}

		atom = new QueryAndImpl(Lists.newArrayList(args));

		shouldRelax = iAmRelaxing;
	}
}
