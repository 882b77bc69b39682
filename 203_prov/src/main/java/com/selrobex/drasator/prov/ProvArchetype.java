/*
 * Sets up the "prov" archetype, a constrained database keyed by the PROV vocabulary namespace and
 * built from bundled Turtle files, with ontology and inference statements kept apart from
 * integrity constraints.
 */
package com.selrobex.drasator.prov;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.icv.ConstrainedDatabaseArchetypeBase;

public class ProvArchetype extends ConstrainedDatabaseArchetypeBase {
    /**
     * Name handed to the base constructor as this archetype's identifier.
     */
    public static final String NAME = "prov";

    public ProvArchetype() {
        // ontology and inference rules first, then the integrity constraints
        super(NAME, Values.uri(ProvVocabulary.INSTANCE.NAMESPACE),
                readStatements(ProvArchetype.class, "prov-o.ttl", "prov-inferences.ttl"),
                readStatements(ProvArchetype.class, "prov-constraints.ttl"));
    }

}
