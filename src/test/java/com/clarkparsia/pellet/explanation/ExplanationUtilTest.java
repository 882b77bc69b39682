/*
 * Checks that the axioms ExplanationUtil reports as defining a class include a disjoint union that
 * has that class on its left side. The union holds no subclass axiom for A, so it can only be
 * found as a disjoint-union axiom.
 */
package com.clarkparsia.pellet.explanation;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.DisjointUnion;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.tableau.TableauKB;
import com.clarkparsia.pellet.tableau.TableauKnowledgeBaseFactory;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.selrobex.common.base.Options;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The axioms that define a class in a knowledge base.
 */
public class ExplanationUtilTest {

	@Test
	public void definingAxiomsOfAClassIncludeItsDisjointUnion() {
		final NamedClass aA = TermFactory.namedClass("urn:A");
		final NamedClass aB = TermFactory.namedClass("urn:B");
		final NamedClass aC = TermFactory.namedClass("urn:C");

		// A is the disjoint union of B and C
		final TableauKB aKB = TableauKnowledgeBaseFactory.getInstance().create(Options.create());
		// The union object is kept so that the same object can be looked for in the result.
		final DisjointUnion aUnion = TermFactory.disjointUnion(aA, ImmutableSet.<ClassExpression>of(aB, aC));
		aKB.add(aUnion);

		// The result is an Iterable, so Iterables.contains searches it for the exact axiom that
		// was added.
		assertTrue(Iterables.contains(ExplanationUtil.getDefiningAxioms(aKB, aA), aUnion));
	}
}
