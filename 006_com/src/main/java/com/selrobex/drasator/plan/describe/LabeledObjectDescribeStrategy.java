/*
 * Extends a delegate's description so each object resource that has no rdfs:label or rdfs:comment
 * in the result gets a label. It reads rdfs:label values from the index, falls back to
 * rdfs:comment values, and as a last resort uses a URI's local name. Every one of these is added
 * under rdfs:label.
 */
package com.selrobex.drasator.plan.describe;

import com.selrobex.common.openrdf.model.Graphs;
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

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDFS;

@Singleton
final class LabeledObjectDescribeStrategy extends DelegatingDescribeStrategy {

    public LabeledObjectDescribeStrategy(final DescribeStrategy theStrategy) {
        super(theStrategy);
    }

    @Override
    public Graph describe(final IndexReader theConnection, final long[] theActiveGraph, final Value theValue) throws DrasatorException {
        Graph aGraph = super.describe(theConnection, theActiveGraph, theValue);



        Collection<Resource> aObjs = Graphs.collect(aGraph, Statements.objectAsResource());
        // Resolved once, outside the loop, because every object's index scan filters on these
        // predicate IDs.
        long aLabelIdx = theConnection.getMappings().getID(RDFS.LABEL);
        long aCommentIdx = theConnection.getMappings().getID(RDFS.COMMENT);
        for (Resource aObj : aObjs) {
            // Objects already labeled or commented in the delegate's result are left unchanged.
            if (!Graphs.contains(aGraph, aObj, RDFS.LABEL, null) && !Graphs.contains(aGraph, aObj, RDFS.COMMENT, null)) {

                Iterator<Quad> aIter = IndexOrders.selectIterator(theConnection, IndexOrder.SPO, theActiveGraph)
                                                  .first(theConnection.getMappings().getID(aObj)).second(aLabelIdx).iterator();

                // no rdfs:labels found, let's see if we have any rdfs:comments, prefer the labels
                if (!aIter.hasNext()) {
                    aIter = IndexOrders.selectIterator(theConnection, IndexOrder.SPO, theActiveGraph)
                                       .first(theConnection.getMappings().getID(aObj)).second(aCommentIdx).iterator();
                }

                // Every matching value is added, so a resource with two labels gets two rdfs:label
                // statements; comment values from the fallback are also added as rdfs:label.
                if (aIter.hasNext()) {
                    while(aIter.hasNext()) {
                        aGraph.add(aObj, RDFS.LABEL, theConnection.getMappings().getValue(aIter.next().getZ()));
                    }
                }
                // still nothing, ok let's just use the localname of the URI
                else if (aObj instanceof URI) {
                    // A blank node with neither a label nor a comment in the index gets nothing.
                    aGraph.add(aObj, RDFS.LABEL, DrasatorValueFactory.instance().createLiteral(((URI)aObj).getLocalName()));
                }
            }
        }

        return aGraph;
    }
}
