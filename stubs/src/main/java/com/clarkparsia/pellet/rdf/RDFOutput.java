// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.rdf.RDFOutput
package com.clarkparsia.pellet.rdf;

/**
 * Receives the triples axioms are written as.
 */
public interface RDFOutput<T, N, R extends N, U extends R> {

    AbstractRDFFactory<T, N, R, U> getFactory();

    void add(T theTriple);
}
