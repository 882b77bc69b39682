/*
 * Defines the "skos" archetype by pairing the SKOS core namespace with two statement sources, a
 * vocabulary file and a constraints file.
 */
package com.selrobex.drasator.skos;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.icv.ConstrainedDatabaseArchetypeBase;

public class SkosArchetype extends ConstrainedDatabaseArchetypeBase {

	public static final String NAME = "skos";

	public SkosArchetype() {
		// Both statement sources are created with this class passed as the lookup anchor.
		super(NAME, Values.uri("http://www.w3.org/2004/02/skos/core#"),
		      createStatementSource(SkosArchetype.class, "skos.rdf"),
		      createStatementSource(SkosArchetype.class, "skos-constraints.ttl"));
	}
}
