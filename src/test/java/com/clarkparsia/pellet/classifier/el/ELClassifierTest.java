/*
 * Checks that EL classification derives a subsumption that goes through an existential
 * restriction. Three axioms are added to a tableau knowledge base, the ELClassifier builds a class
 * hierarchy from it, and nodes of that hierarchy are compared.
 */
package com.clarkparsia.pellet.classifier.el;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.tableau.TableauKB;
import com.clarkparsia.pellet.tableau.TableauKnowledgeBaseFactory;
import com.selrobex.common.base.Options;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The EL completion over a small schema.
 */
public class ELClassifierTest {

	@Test
	public void subClassOfAnExistentialInheritsWhatTheExistentialIsASubClassOf() {
		final NamedClass aA = TermFactory.namedClass("urn:A");
		final NamedClass aB = TermFactory.namedClass("urn:B");
		final NamedClass aC = TermFactory.namedClass("urn:C");
		final NamedClass aD = TermFactory.namedClass("urn:D");
		final NamedObjectProperty aR = TermFactory.namedObjectProperty("urn:r");

		// A subClassOf B, B subClassOf (r some C), (r some C) subClassOf D
		final TableauKB aKB = TableauKnowledgeBaseFactory.getInstance().create(Options.create());
		aKB.add(TermFactory.subClassOf(aA, aB));
		// Together with the next axiom this gives the chain B ⊑ r some C ⊑ D, so D is never stated
		// as a superclass of B.
		aKB.add(TermFactory.subClassOf(aB, TermFactory.some(aR, aC)));
		aKB.add(TermFactory.subClassOf(TermFactory.some(aR, aC), aD));

		final Hierarchy<NamedClass> aHierarchy = new ELClassifier(aKB).classify();

		// D reaches B's supers only if the classifier completes the chain through the existential.
		assertTrue(aHierarchy.get(aB).getSupers().contains(aHierarchy.get(aD)));
		// The subsumption that was stated directly must still be present after classification.
		assertTrue(aHierarchy.get(aA).getSupers().contains(aHierarchy.get(aB)));
	}
}
