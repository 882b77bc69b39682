/*
 * Runs a tableau knowledge base through two scenarios. In the first, axioms are added until the
 * knowledge base becomes inconsistent, and both the boolean check and the throwing check must
 * report it. In the second, the class hierarchy is read, an axiom is added, and the hierarchy is
 * read again to see that it reflects the change.
 */
package com.clarkparsia.pellet.tableau;

import com.clarkparsia.pellet.api.exceptions.InconsistentOntologyException;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedIndividual;
import com.selrobex.common.base.Options;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The consistency check of the DL mode's knowledge base over a small schema.
 */
public class DefaultTableauKBTest {

	@Test
	public void instanceOfDisjointClassesThroughSubClassIsInconsistent() {
		final NamedClass aA = TermFactory.namedClass("urn:A");
		final NamedClass aB = TermFactory.namedClass("urn:B");
		final NamedClass aC = TermFactory.namedClass("urn:C");
		final NamedIndividual aX = TermFactory.namedIndividual("urn:x");

		// A disjointWith B, C subClassOf A, x a B
		final TableauKB aKB = TableauKnowledgeBaseFactory.getInstance().create(Options.create());
		aKB.add(TermFactory.disjointClasses(aA, aB));
		aKB.add(TermFactory.subClassOf(aC, aA));
		aKB.add(TermFactory.type(aX, aB));
		// x is only in B here, and nothing makes it an A, so the disjointness is not violated yet.
		assertTrue(aKB.isConsistent());

		// x a C makes x an A too
		aKB.add(TermFactory.type(aX, aC));
		// With x in C, C ⊑ A makes x an A as well, which conflicts with A being disjoint from B.
		assertFalse(aKB.isConsistent());
		try {
			// The throwing form of the check must agree with isConsistent; reaching fail means no
			// exception was thrown.
			aKB.ensureConsistency();
			fail("an inconsistent knowledge base passed the check");
		}
		catch (InconsistentOntologyException e) {
			// expected
		}
	}

	@Test
	public void classHierarchyShowsSubClassAddedAfterItWasRead() {
		final NamedClass aA = TermFactory.namedClass("urn:A");
		final NamedClass aB = TermFactory.namedClass("urn:B");
		final NamedClass aC = TermFactory.namedClass("urn:C");

		final TableauKB aKB = TableauKnowledgeBaseFactory.getInstance().create(Options.create());
		aKB.add(TermFactory.subClassOf(aB, aA));
		// C appears in no axiom yet, so the hierarchy does not hold it.
		assertFalse(aKB.getClassHierarchy().contains(aC));

		aKB.add(TermFactory.subClassOf(aC, aA));
		// The hierarchy is read again after the new axiom, so a result computed before the
		// addition must not be reused.
		assertTrue(aKB.getClassHierarchy().contains(aC));
	}
}
