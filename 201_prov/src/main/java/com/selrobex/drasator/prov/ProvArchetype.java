/*
 * Defines the "prov" database archetype, handing the superclass the PROV namespace IRI and two
 * statement sources built from bundled Turtle files.
 */
package com.selrobex.drasator.prov;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.icv.ConstrainedDatabaseArchetypeBase;

public class ProvArchetype extends ConstrainedDatabaseArchetypeBase {

    public static final String NAME = "prov";

    public ProvArchetype() {
        // The third argument combines the ontology and inference files; the fourth holds only the
        // constraint file.
        super(NAME,
              Values.uri(ProvVocabulary.INSTANCE.NAMESPACE),
              createStatementSource(ProvArchetype.class, "prov-o.ttl", "prov-inferences.ttl"),
              createStatementSource(ProvArchetype.class, "prov-constraints.ttl"));
    }
}
