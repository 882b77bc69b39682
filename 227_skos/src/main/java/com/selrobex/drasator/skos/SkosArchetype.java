/*
 * Defines the "skos" database archetype from the SKOS core namespace, an RDF/XML schema file and a
 * Turtle constraints file, both read through this class.
 */
package com.selrobex.drasator.skos;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.icv.ConstrainedDatabaseArchetypeBase;

public class SkosArchetype extends ConstrainedDatabaseArchetypeBase {

    public static final String NAME = "skos";

    public SkosArchetype() {
        // The literal "skos" equals NAME, so change both together.
        super("skos",
              Values.iri("http://www.w3.org/2004/02/skos/core#"),
              readStatements(SkosArchetype.class, "skos.rdf"),
              readStatements(SkosArchetype.class, "skos-constraints.ttl"));
    }
}
