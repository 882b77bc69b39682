/*
 * Builds a PropertyPathRewriter from one rule defining p and a predicate that marks a single IRI
 * as empty, rewrites p, and compares the path's string form. Each test makes the one body step
 * other than p empty and expects the path to reduce to plain p.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.ClauseBuilder;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermFactory;
import com.clarkparsia.blackout.TermType;
import com.drasator.stark.Values;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMultimap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PropertyPathRewriterTest {

	private static final String NS = "http://example.org/";

	/**
	 * Shared variable numbers link atoms: a(0,1) and b(1,2) chain through variable 1 from head
	 * variable 0 to head variable 2.
	 */
	private static Term atom(final String theName, final int theArg1, final int theArg2) {
		return TermFactory.atom(NS + theName, TermType.OBJECT_PROPERTY_ASSERTION, TermFactory.variable(theArg1), TermFactory.variable(theArg2));
	}

	/**
	 * Only NS + theEmptyPredicate counts as empty; String.valueOf turns a null result into "null",
	 * so a rewrite that returns nothing fails the comparison as text rather than throwing.
	 */
	private static String rewrite(final Clause theClause, final String theEmptyPredicate) {
		final PropertyPathRewriter aRewriter = new PropertyPathRewriter(ImmutableMultimap.of(NS + "p", theClause),
		                                                                Predicates.equalTo(NS + theEmptyPredicate));
		return String.valueOf(aRewriter.rewrite(Values.iri(NS + "p")));
	}

	@Test
	public void emptyStepEmptiesTheSequence() {
		// p(x,z) :- a(x,y), b(y,z) with no b: the chain a/b matches nothing, p alone is left
		final Clause aClause = ClauseBuilder.newClause().head(atom("p", 0, 2)).body(atom("a", 0, 1), atom("b", 1, 2)).buildClause();

		assertEquals("p", rewrite(aClause, "b"));
	}

	@Test
	public void emptyClosureStepKeepsTheSequence() {
		// p(x,z) :- q(x,y), p(y,z) gives q*/p; with no q, the closure matches only the zero-length path
		final Clause aClause = ClauseBuilder.newClause().head(atom("p", 0, 2)).body(atom("q", 0, 1), atom("p", 1, 2)).buildClause();

		assertEquals("p", rewrite(aClause, "q"));
	}
}
