/*
 * Adds rdfs:label statements for the resource objects in a described graph that have neither a
 * label nor a comment in it. For each such object, the index is looked up by subject first for
 * rdfs:label and then for rdfs:comment. Any values found are added as labels, so comments become
 * labels. An IRI with neither gets its local name as its label.
 */
package com.selrobex.drasator.plan.describe;

import com.selrobex.common.openrdf.model.Statements;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Iterator;
import java.util.Optional;
import java.util.stream.Collectors;

import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDFS;

/**
 * We want to extract all objects (that appear as subjects themselves) and create an
 * rdfs:label triple out of them IF they do not already have an rdfs:label.
 */
@Singleton
final class LabeledObjectDescribeStrategy extends DelegatingDescribeStrategy {

    public LabeledObjectDescribeStrategy(DescribeStrategy theStrategy) {
        super(theStrategy);
    }

    @Override
    public Model describe(final IndexReader theConnection, final long[] theActiveGraph, final Value theValue) throws DrasatorException {

        final Model aGraph = super.describe(theConnection, theActiveGraph, theValue);

        // TODO remove duplication on non-literal objects

        final Collection<Resource> aObjs = aGraph.stream()
                                                 .map(Statements.objectAsResource())
                                                 .filter(Optional::isPresent)
                                                 .map(Optional::get)
                                                 .collect(Collectors.toSet());

        // Index IDs for the two predicates, looked up once and reused for every object.
        final long aLabelIdx = theConnection.getMappings().getID(RDFS.LABEL);
        final long aCommentIdx = theConnection.getMappings().getID(RDFS.COMMENT);

        for (Resource aObj : aObjs) {
            // Objects that already have a label or comment in the graph are left as they are.
            if (!aGraph.contains(aObj, RDFS.LABEL, null) && !aGraph.contains(aObj, RDFS.COMMENT, null)) {
                // SPO lookup with this object as subject and rdfs:label as predicate, within the
                // active graph.
                Iterator<Quad> aIter = IndexOrders.selectIterator(theConnection, IndexOrder.SPO, theActiveGraph).first(theConnection.getMappings().getID(aObj)).second(aLabelIdx).iterator();

                if (!aIter.hasNext()) {
                    // The comment lookup is tried only when no label was found.
                    aIter = IndexOrders.selectIterator(theConnection, IndexOrder.SPO, theActiveGraph).first(theConnection.getMappings().getID(aObj)).second(aCommentIdx).iterator();
                }

                if (!aIter.hasNext()) {
                    // Blank nodes with no label or comment get nothing added.
                    if (aObj instanceof IRI) {
                        aGraph.add(aObj, RDFS.LABEL, DrasatorValueFactory.instance().createLiteral(((IRI)aObj).getLocalName()));
                    }
                }
                else {
                    while(aIter.hasNext()) {
                        // getZ is the third (object) position of each quad; every match becomes a
                        // separate label statement.
                        aGraph.add(aObj, RDFS.LABEL, theConnection.getMappings().getValue(aIter.next().getZ()));
                    }
                }
            }
        }

        return aGraph;
    }
}
