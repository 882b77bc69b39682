/*
 * Defines the "skos" archetype by passing the SKOS core namespace, skos.rdf statements and
 * skos-constraints.ttl statements to the constrained-database base.
 */
package com.selrobex.drasator.skos;

import com.selrobex.drasator.icv.ConstrainedDatabaseArchetypeBase;
import com.drasator.stark.Values;

public class SkosArchetype extends ConstrainedDatabaseArchetypeBase {

	public static final String NAME = "skos";

	public SkosArchetype() {
		// Each construction calls readStatements again, so every new instance re-reads both files.
		super(NAME,
		      Values.iri("http://www.w3.org/2004/02/skos/core#"),
		      readStatements(SkosArchetype.class, "skos.rdf"),
		      readStatements(SkosArchetype.class, "skos-constraints.ttl"));
	}
}
