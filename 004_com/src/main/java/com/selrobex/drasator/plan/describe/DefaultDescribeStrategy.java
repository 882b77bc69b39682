/*
 * Builds a description of one resource by scanning the index in SPO order for quads whose first
 * position is the resource's ID, limited to the active graphs, and decoding each back into a
 * statement. The singleton keeps no state, so each call builds its own model and predicate cache.
 */
package com.selrobex.drasator.plan.describe;

import com.carrotsearch.hppc.LongObjectOpenHashMap;
import com.selrobex.common.openrdf.model.Models2;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;

import java.util.Iterator;

import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;

public enum DefaultDescribeStrategy implements DescribeStrategy {
	Instance;

	@Override
	public Model describe(final IndexReader theConnection, final long[] theActiveGraph, final Value theValue) throws DrasatorException {
		long aSubj = theConnection.getMappings().getID(theValue);
		Iterator<Quad> aIter = IndexOrders.selectIterator(theConnection, IndexOrder.SPO, theActiveGraph).first(aSubj).iterator();

		Model aGraph = Models2.newModel();
		// Predicate IDs repeat across a subject's quads, so each is decoded to an IRI only once
		// per call.
		LongObjectOpenHashMap<IRI> cache = new LongObjectOpenHashMap<>();
		while (aIter.hasNext()) {
			Quad aQuad = aIter.next();
			IRI aPred = cache.get(aQuad.getY());
			if (aPred == null) {
				aPred = (IRI) theConnection.getMappings().getValue(aQuad.getY());
				cache.put(aQuad.getY(), aPred);
			}
			// The value must be a Resource or the cast fails; a context of -1 becomes a null
			// (default graph) context.
			aGraph.add(DrasatorValueFactory.instance().createStatement((Resource) theValue, aPred, theConnection.getMappings().getValue(aQuad.getZ()),
			                                      aQuad.getContext() == -1 ? null : (Resource) theConnection.getMappings().getValue(aQuad.getContext())));
		}

		return aGraph;
	}

	@Override
	public String toString() {
		// The label names the index order the scan uses.
		return "Describe(SPO)";
	}
}
