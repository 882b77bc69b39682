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
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>Return a graph of all statements that have <code>theResource</code> as the object.  This is useful for
 * following generic links in data, the equivalent of a backwards traversal of an edge.</p>
 * <p/>
 * <p>The subquery will include statements where <code>theResource</code> is populated into the object field (the third
 * field) of all statements in the database.</p>
 *
 */
public enum ObjectCentricDescribe implements DescribeStrategy {
	Instance;

	@Override
	public String toString() {
		return "Describe-Object";
	}

	@Override
  public Graph describe(final IndexReader theConnection, long[] theActiveGraph, final Value theValue) throws DrasatorException {
    // Unlike the subject-centric describe, theValue is never cast, so a literal can be described
    // here too.
    long objectIndex = theConnection.getMappings().getID(theValue);

    // The scan fixes the object id, uses the OSP order, and reads only the contexts in
    // theActiveGraph.
    SkippingIterator<Quad> qit = IndexOrders.selectIterator(theConnection, IndexOrder.OSP, theActiveGraph).third(objectIndex).iterator();

    Graph aGraph = Graphs.newGraph();

    // caches of the values already looked up for subject and predicate ids
    final LongObjectMap<URI> cache_pred = CarrotUtil.newLongObjectMap();
    final LongObjectMap<Resource> cache_subj = CarrotUtil.newLongObjectMap();

    while (qit.hasNext()) {
      Quad aQuad = qit.next();

      Resource aSubj = cache_subj.get(aQuad.getX());
      URI aPred = cache_pred.get(aQuad.getY());

      if (aSubj == null) {
        aSubj = (Resource) theConnection.getMappings().getValue(aQuad.getX());
        cache_subj.put(aQuad.getX(), aSubj);
      }

      if (aPred == null) {
        aPred = (URI) theConnection.getMappings().getValue(aQuad.getY());
        cache_pred.put(aQuad.getY(), aPred);
      }

      // theValue is used as the object exactly as passed, without a lookup. Context id -1 becomes
      // a null context.
      aGraph.add(new ContextAwareStatement(aSubj, aPred, theValue,
                                           aQuad.getContext() == -1 ? null : (Resource) theConnection.getMappings().getValue(aQuad.getContext())));
    }

    return aGraph;
  }
}
