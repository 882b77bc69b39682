// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.rdf.RDFAxiomReader
package com.clarkparsia.pellet.rdf;

import java.util.Iterator;

/**
 * Reads the OWL 2 axioms that RDF triples encode.
 */
public interface RDFAxiomReader {

    <T, N, R extends N, U extends R, I extends Iterator<T>> void read(AbstractRDFInput<?, T, N, R, U, I> theInput, RDFAxiomHandler theHandler);
}
