// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.kb.Ontology
package com.clarkparsia.pellet.api.kb;

import java.util.Set;

/**
 * An ontology: a named set of axioms with the ontologies it imports.
 */
public interface Ontology extends AxiomStore {

    String getURI();

    Set<Ontology> getImports();

    /**
     * @return this ontology and those it imports, directly or not
     */
    Set<Ontology> getImportsClosure();

    void addImport(Ontology theOntology);
}
