// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.rdf.RDFAxiomHandler
package com.clarkparsia.pellet.rdf;

import com.clarkparsia.pellet.api.term.axiom.Axiom;

/**
 * Receives the axioms read from RDF.
 */
public interface RDFAxiomHandler {

    void handle(Axiom theAxiom);
}
