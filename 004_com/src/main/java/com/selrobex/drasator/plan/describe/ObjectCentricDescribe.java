/*
 * Describes a value by collecting every statement that has it as the object. Matching quads come
 * from the OSP index order for the active graph, limited by the value's ID. Each quad is turned
 * back into a statement with the value itself as object. Subject and predicate IDs are resolved
 * once each and cached by ID, since many quads can share them.
 */
package com.selrobex.drasator.plan.describe;

import com.carrotsearch.hppc.LongObjectMap;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.common.openrdf.model.Models2;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;

import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.model.impl.SimpleValueFactory;

public enum ObjectCentricDescribe implements DescribeStrategy {
    Instance;

    @Override
    public String toString() {
        return "Describe-Object";
    }

    @Override
    public Model describe(final IndexReader theConnection, final long[] theActiveGraph, final Value theValue) throws DrasatorException {

        // The value's ID in the index, used to limit the quad iteration below.
        final long objectIndex = theConnection.getMappings().getID(theValue);

        final SkippingIterator<Quad> qit = IndexOrders
                .selectIterator(theConnection, IndexOrder.OSP, theActiveGraph)
                .third(objectIndex)
                .iterator();

        Model aGraph = Models2.newModel();
        // The caches map an ID to its resolved value, so repeated subjects or predicates skip the
        // mapping lookup.
        LongObjectMap<IRI> cache_pred = CarrotUtil.newLongObjectMap();
        LongObjectMap<Resource> cache_subj = CarrotUtil.newLongObjectMap();
        while (qit.hasNext()) {
            Quad aQuad = qit.next();
            Resource aSubj = cache_subj.get(aQuad.getX());
            IRI aPred = cache_pred.get(aQuad.getY());
            if (aSubj == null) {
                // The casts assume subject IDs map to Resources and predicate IDs to IRIs.
                aSubj = (Resource) theConnection.getMappings().getValue(aQuad.getX());
                cache_subj.put(aQuad.getX(), aSubj);
            }
            if (aPred == null) {
                aPred = (IRI) theConnection.getMappings().getValue(aQuad.getY());
                cache_pred.put(aQuad.getY(), aPred);
            }
            // The object is theValue itself, not a lookup of the quad's object ID.
            aGraph.add(SimpleValueFactory.getInstance()
                    .createStatement(aSubj,
                            aPred,
                            theValue,
                            aQuad.getContext() == -1 ? null : (Resource)theConnection.getMappings().getValue(aQuad.getContext())
                    ));
        }

        return aGraph;
    }
}
