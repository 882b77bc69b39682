/*
 * Defines the archetype named prov, taking its namespace from ProvVocabulary and its two statement
 * sources from Turtle resources loaded relative to this class.
 */
package com.selrobex.drasator.prov;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.icv.ConstrainedDatabaseArchetypeBase;

public class ProvArchetype extends ConstrainedDatabaseArchetypeBase {

	public static final String NAME = "prov";

	/**
	 * Create a new archetype.
	 */
	public ProvArchetype() {
		super(NAME,
		      Values.uri(ProvVocabulary.INSTANCE.NAMESPACE),
		      createStatementSource(ProvArchetype.class, "prov-o.ttl", "prov-inferences.ttl"),
		      createStatementSource(ProvArchetype.class, "prov-constraints.ttl"));
	}

}
