/*
 * Describes a value by its outgoing statements. It scans the SPO index for quads whose first
 * position is the value's ID within the active graph, and turns each quad into a statement with
 * the value as subject, decoding IDs through the connection's mappings.
 */
package com.selrobex.drasator.plan.describe;

import com.carrotsearch.hppc.LongObjectOpenHashMap;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;

import java.util.Iterator;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.ContextStatementImpl;

public enum DefaultDescribeStrategy implements DescribeStrategy {
    Instance;

    @Override
    public Graph describe(final IndexReader theConnection, final long[] theActiveGraph, final Value theValue) throws DrasatorException {
        long aSubj = theConnection.getMappings().getID(theValue);
        Iterator<Quad> aIter = IndexOrders.selectIterator(theConnection, IndexOrder.SPO, theActiveGraph).first(aSubj).iterator();
        Graph aGraph = Graphs.newGraph();
        
        // Predicates repeat across one subject's statements, so decoded predicate URIs are cached
        // by ID for this call; objects and contexts are decoded every time.
        LongObjectOpenHashMap<URI> cache = new LongObjectOpenHashMap<>();
        
        while(aIter.hasNext()) {
            Quad aQuad = aIter.next();
            
            URI aPred = cache.get(aQuad.getY());
            if (aPred == null) {
                aPred = (URI) theConnection.getMappings().getValue(aQuad.getY());
                cache.put(aQuad.getY(), aPred);
            }
            
            // theValue is cast to Resource, so it must be one whenever the index has statements
            // for it.
            aGraph.add(new ContextStatementImpl((Resource)theValue,
                                                aPred,
                                                theConnection.getMappings().getValue(aQuad.getZ()),
                                                aQuad.getContext() == -1 ? null : (Resource) theConnection.getMappings().getValue(aQuad.getContext())));
        }
        return aGraph;
    }

    public String toString() {
        return "Describe(SPO)";
    }
}
