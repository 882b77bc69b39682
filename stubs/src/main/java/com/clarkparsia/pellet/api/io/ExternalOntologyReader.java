// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.io.ExternalOntologyReader
package com.clarkparsia.pellet.api.io;

import com.clarkparsia.pellet.api.kb.AxiomStore;

/**
 * Reads the axioms of an ontology that another library has loaded.
 */
public interface ExternalOntologyReader<T> extends OntologyReader {

    void read(AxiomStore theStore, T theOntology);
}
