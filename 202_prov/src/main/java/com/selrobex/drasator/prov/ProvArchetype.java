package com.selrobex.drasator.prov;

import com.drasator.stark.Values;
import com.selrobex.drasator.icv.ConstrainedDatabaseArchetypeBase;

/**
 * Implements the PROV archetype.
 * The archetype is built from the bundled PROV ontology and inference files, plus the PROV constraints file.
 */
public class ProvArchetype extends ConstrainedDatabaseArchetypeBase {

    /**
     * Archetype name
     */
    public static final String NAME = "prov";

    /**
     * Make new PROV archetype using the PROV namespace and the bundled ontology and constraint files.
     */
    public ProvArchetype() {
        // The ontology and inference files form one statement set and the constraints file forms
        // another, so a new file must go into the call that matches its role.
        super(NAME, Values.iri(ProvVocabulary.INSTANCE.NAMESPACE),
              readStatements(ProvArchetype.class, "prov-o.ttl", "prov-inferences.ttl"),
              readStatements(ProvArchetype.class, "prov-constraints.ttl"));
    }
}
