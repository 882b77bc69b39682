// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.rdf.RDFAxiomWriter
package com.clarkparsia.pellet.rdf;

import com.clarkparsia.pellet.api.term.axiom.Axiom;

/**
 * Writes axioms as RDF triples, by the mapping of OWL 2 to RDF graphs.
 */
public interface RDFAxiomWriter {

    <T, N, R extends N, U extends R> void write(Iterable<? extends Axiom> theAxioms, RDFOutput<T, N, R, U> theOutput);
}
