// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.rdf.AbstractRDFInput
package com.clarkparsia.pellet.rdf;

import java.util.Iterator;

/**
 * RDF to read axioms from: a graph of triples that can be searched by pattern.
 *
 * @param <G> the graph
 * @param <T> triples
 * @param <N> nodes
 * @param <R> resources
 * @param <U> URIs
 * @param <I> iterators over triples
 */
public abstract class AbstractRDFInput<G, T, N, R extends N, U extends R, I extends Iterator<T>> {

    protected final AbstractRDFFactory<T, N, R, U> factory;

    protected final G graph;

    protected AbstractRDFInput(final AbstractRDFFactory<T, N, R, U> theFactory, final G theGraph) {
        factory = theFactory;
        graph = theGraph;
    }

    public AbstractRDFFactory<T, N, R, U> getFactory() {
        return factory;
    }

    public G getGraph() {
        return graph;
    }

    /**
     * @return true if the graph holds the triple
     */
    public abstract boolean contains(R theSubject, U thePredicate, N theObject);

    /**
     * @return the triples matching the pattern, whose null parts match any node
     */
    public abstract I find(R theSubject, U thePredicate, N theObject);

    /**
     * Release an iterator returned by {@link #find}.
     */
    public abstract void close(I theIterator);

    public abstract int size();
}
