// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.sesame.SesameGraphInput
package com.clarkparsia.pellet.sesame;

import com.clarkparsia.pellet.rdf.AbstractRDFInput;
import com.google.common.collect.Iterators;
import java.util.Iterator;
import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * RDF input from a Sesame graph held in memory.
 */
public class SesameGraphInput extends AbstractRDFInput<Graph, Statement, Value, Resource, URI, Iterator<Statement>> {

    public SesameGraphInput(final Graph theGraph) {
        this(SesameRDFFactory.INSTANCE, theGraph);
    }

    public SesameGraphInput(final SesameRDFFactory theFactory, final Graph theGraph) {
        super(theFactory, theGraph);
    }

    @Override
    public boolean contains(final Resource theSubject, final URI thePredicate, final Value theObject) {
        return find(theSubject, thePredicate, theObject).hasNext();
    }

    @Override
    public Iterator<Statement> find(final Resource theSubject, final URI thePredicate, final Value theObject) {
        return Iterators.filter(graph.iterator(), theStatement -> (theSubject == null || theSubject.equals(theStatement.getSubject()))
                                                                  && (thePredicate == null || thePredicate.equals(theStatement.getPredicate()))
                                                                  && (theObject == null || theObject.equals(theStatement.getObject())));
    }

    @Override
    public void close(final Iterator<Statement> theIterator) {
        // an iterator over a graph in memory holds nothing
    }

    @Override
    public int size() {
        return graph.size();
    }
}
