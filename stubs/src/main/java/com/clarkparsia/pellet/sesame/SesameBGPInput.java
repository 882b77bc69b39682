// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.sesame.SesameBGPInput
package com.clarkparsia.pellet.sesame;

import com.clarkparsia.pellet.rdf.AbstractRDFInput;
import com.google.common.collect.Iterators;
import java.util.Iterator;
import java.util.List;

/**
 * RDF input from the triple patterns of a basic graph pattern.
 */
public class SesameBGPInput extends AbstractRDFInput<List<SesameBGPStatement>, SesameBGPStatement, SesameBGPNode, SesameBGPNode, SesameBGPNode,
                                                     Iterator<SesameBGPStatement>> {

    public SesameBGPInput(final SesameBGPFactory theFactory, final List<SesameBGPStatement> thePatterns) {
        super(theFactory, thePatterns);
    }

    @Override
    public boolean contains(final SesameBGPNode theSubject, final SesameBGPNode thePredicate, final SesameBGPNode theObject) {
        return find(theSubject, thePredicate, theObject).hasNext();
    }

    @Override
    public Iterator<SesameBGPStatement> find(final SesameBGPNode theSubject, final SesameBGPNode thePredicate, final SesameBGPNode theObject) {
        return Iterators.filter(graph.iterator(), theStatement -> (theSubject == null || theSubject.equals(theStatement.getSubject()))
                                                                  && (thePredicate == null || thePredicate.equals(theStatement.getPredicate()))
                                                                  && (theObject == null || theObject.equals(theStatement.getObject())));
    }

    @Override
    public void close(final Iterator<SesameBGPStatement> theIterator) {
        // an iterator over a list holds nothing
    }

    @Override
    public int size() {
        return graph.size();
    }
}
