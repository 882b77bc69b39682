/*
 * Describes a value by its incoming statements. It scans the OSP index with the value's ID given
 * through third, within the active graph. Each quad becomes a statement with a decoded subject and
 * predicate and the value itself as object.
 */
package com.selrobex.drasator.plan.describe;

import com.carrotsearch.hppc.LongObjectMap;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.common.openrdf.model.ContextAwareStatement;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

public enum ObjectCentricDescribe implements DescribeStrategy {
    Instance;

    @Override
    public String toString() {
        return "Describe-Object";
    }

    @Override
    public Graph describe(final IndexReader theConnection, final long[] theActiveGraph, final Value theValue) throws DrasatorException {
        long objectIndex = theConnection.getMappings().getID(theValue);
        SkippingIterator<Quad> qit = IndexOrders.selectIterator(theConnection, IndexOrder.OSP, theActiveGraph).third(objectIndex).iterator();
        Graph aGraph = Graphs.newGraph();

        // Many quads share subjects and predicates, so both are cached by ID for this call, and
        // each ID is decoded through the mappings at most once.
        LongObjectMap<URI> cache_pred = CarrotUtil.newLongObjectMap();
        LongObjectMap<Resource> cache_subj = CarrotUtil.newLongObjectMap();
        
        while (qit.hasNext()) {
            Quad aQuad = qit.next();
            
            Resource aSubj = cache_subj.get(aQuad.getX());
            URI aPred = cache_pred.get(aQuad.getY());
            if (aSubj == null) {
                // Subjects are cast to Resource and predicates to URI, the only kinds RDF allows
                // in those positions.
                aSubj = (Resource) theConnection.getMappings().getValue(aQuad.getX());
                cache_subj.put(aQuad.getX(), aSubj);
            }
            if (aPred == null) {
                aPred = (URI) theConnection.getMappings().getValue(aQuad.getY());
                cache_pred.put(aQuad.getY(), aPred);
            }

            aGraph.add(new ContextAwareStatement(aSubj,
                                           aPred,
                                           theValue,
                                           aQuad.getContext() == -1 ? null : (Resource) theConnection.getMappings().getValue(aQuad.getContext())
            ));
        }

        return aGraph;
    }
}
