/*
 * Runs the delegate first, then visits each resource that appears as an object in the result.
 * Objects that already have an rdfs:label or rdfs:comment in that graph are skipped. Each
 * remaining object is looked up through an SPO-ordered index scan restricted to the active graph,
 * and the values it finds are written back into the same graph as rdfs:label.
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

/**
 * <p>
 * For every object in the described graph that has no label or comment there, adds rdfs:label statements taken from
 * its stored labels, or else from its stored comments, or else from its local name if it is a URI.
 * </p>
 *
 */
@Singleton
final class LabeledObjectDescribeStrategy extends DelegatingDescribeStrategy {

	public LabeledObjectDescribeStrategy(final DescribeStrategy theStrategy) {
		super(theStrategy);
	}

	@Override
  public Graph describe(final IndexReader theConnection, long[] theActiveGraph, final Value theValue) throws DrasatorException {
    Graph aGraph = super.describe(theConnection, theActiveGraph, theValue);

    final Collection<Resource> aObjs = Graphs.collect(aGraph, Statements.objectAsResource());

		// The property IDs are resolved once and reused for every object lookup.
		long aLabelIdx = theConnection.getMappings().getID(RDFS.LABEL);
		long aCommentIdx = theConnection.getMappings().getID(RDFS.COMMENT);

    for (Resource aObj : aObjs) {
      if (!Graphs.contains(aGraph, aObj, RDFS.LABEL, null)
          && !Graphs.contains(aGraph, aObj, RDFS.COMMENT, null)) {

				Iterator<Quad> aIter = IndexOrders.selectIterator(theConnection, IndexOrder.SPO, theActiveGraph).first(theConnection.getMappings().getID(aObj)).second(aLabelIdx).iterator();

				if (!aIter.hasNext()) {
					// Stored comments are consulted only when the object has no stored label, and
					// they are still written as rdfs:label.
					aIter = IndexOrders.selectIterator(theConnection, IndexOrder.SPO, theActiveGraph).first(theConnection.getMappings().getID(aObj)).second(aCommentIdx).iterator();
				}

				if (aIter.hasNext()) {
					while (aIter.hasNext()) {
						// The Z component of each matching quad is taken as the label value, so
						// several stored labels yield several rdfs:label statements.
						aGraph.add(aObj, RDFS.LABEL, (Value) theConnection.getMappings().getValue(aIter.next().getZ()));
					}
				}
				else if (aObj instanceof URI) {
					// When nothing is stored, a URI gets its local name as its label, while a
					// blank node gets none.
					aGraph.add(aObj, RDFS.LABEL, DrasatorValueFactory.instance().createLiteral(((URI) aObj).getLocalName()));
        }
      }
    }

    return aGraph;
  }
}
