// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.stark.StarkGraphInput
package com.clarkparsia.pellet.stark;

import com.clarkparsia.pellet.rdf.AbstractRDFInput;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.google.common.collect.Iterators;
import java.util.Collection;
import java.util.Iterator;

/**
 * RDF input from Stark statements held in memory.
 */
public class StarkGraphInput extends AbstractRDFInput<Collection<Statement>, Statement, Value, Resource, IRI, Iterator<Statement>> {

    public StarkGraphInput(final Collection<Statement> theStatements) {
        this(StarkRDFFactory.INSTANCE, theStatements);
    }

    public StarkGraphInput(final StarkRDFFactory theFactory, final Collection<Statement> theStatements) {
        super(theFactory, theStatements);
    }

    @Override
    public boolean contains(final Resource theSubject, final IRI thePredicate, final Value theObject) {
        return find(theSubject, thePredicate, theObject).hasNext();
    }

    @Override
    public Iterator<Statement> find(final Resource theSubject, final IRI thePredicate, final Value theObject) {
        return Iterators.filter(graph.iterator(), theStatement -> (theSubject == null || theSubject.equals(theStatement.subject()))
                                                                  && (thePredicate == null || thePredicate.equals(theStatement.predicate()))
                                                                  && (theObject == null || theObject.equals(theStatement.object())));
    }

    @Override
    public void close(final Iterator<Statement> theIterator) {
        // an iterator over statements in memory holds nothing
    }

    @Override
    public int size() {
        return graph.size();
    }
}
