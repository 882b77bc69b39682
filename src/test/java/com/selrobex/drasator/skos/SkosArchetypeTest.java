/*
 * Looks up the archetype registered under the name skos and checks its class, its schema and its
 * constraints.
 */
package com.selrobex.drasator.skos;

import com.selrobex.drasator.db.DatabaseArchetype;
import com.selrobex.drasator.db.DatabaseArchetypes;
import com.selrobex.drasator.icv.ConstrainedDatabaseArchetype;
import com.google.common.collect.Iterables;
import com.drasator.stark.Values;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The SKOS archetype is registered by name, reads its vocabulary and offers its constraints.
 */
public class SkosArchetypeTest {

	@Test
	public void registeredArchetypeOffersTheSkosVocabularyAndConstraints() {
		final DatabaseArchetype aArchetype = DatabaseArchetypes.get("skos");

		assertTrue(aArchetype instanceof SkosArchetype);
		// Only subject and object are matched, so any statement from skos:Concept to owl:Class
		// passes.
		assertTrue(Iterables.any(aArchetype.getSchema(),
		                         s -> s.subject().equals(Values.iri("http://www.w3.org/2004/02/skos/core#Concept"))
		                              && s.object().equals(Values.iri("http://www.w3.org/2002/07/owl#Class"))));
		// The cast throws ClassCastException, failing the test, if the archetype is not
		// constrained.
		assertFalse(Iterables.isEmpty(((ConstrainedDatabaseArchetype) aArchetype).getConstraints()));
	}
}
