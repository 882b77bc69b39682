package com.selrobex.drasator.index.statistics;

import com.selrobex.common.graph.DirectedGraph;
import com.selrobex.common.graph.DirectedGraphImpl;
import com.selrobex.common.graph.Edge;
import com.selrobex.common.graph.EdgeImpl;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <p>RDF query is a directed graph of triple patterns (Query Term -> Object and Subject -> Query Term relation depicts the term is either a subject or an object). This class allows
 * standard operations on the query graph. In particular, it returns all subject-joins that contain more than a specified number of triple patterns.</p>
 */

public class RDFQueryGraph {

	/**
	 * Edges run from subject to object and carry the scan as their label, so a vertex's outgoing
	 * edges are the scans that share it as subject.
	 */
	private DirectedGraph<QueryTerm, ScanNode> mGraph = null;

    public RDFQueryGraph() {
        mGraph = new NoDuplicatesDirectedGraphImpl<>();
    }

    /**
     * Each scan adds exactly one edge.
     */
    public RDFQueryGraph(final Iterable<ScanNode> theScans) {
        this();
        for (ScanNode aScan : theScans) {
            addTriplePattern(aScan);
        }
    }

    public DirectedGraph<QueryTerm, ScanNode> getGraph() {
		return mGraph;
	}

	public void addTriplePattern(final ScanNode theScan) {
		mGraph.addEdge(theScan, theScan.getSubject(), theScan.getObject());
	}

	/**
	 * <p>Returns a list of all subgraphs that compute subject stars, a group of triple patters that have the same subject.</p>
	 *
	 * @return a list of all subgraphs that compute subject stars
	 */
	public List<ScanNode[]> getSubjectStarSubgraphs() {
		return getSubjectStarSubgraphs(1);
	}

    /**
     * <p>Returns a list of all subgraphs that compute subject stars, a group of triple patters that have the same subject.
     * Setting minimal star size to more than 1 allows to eliminate trivial joins.</p>
     *
     * @param theMinSize minimal size of a star group to return (e.g. when set to 1, subject groups with a single element will also be returned, with 2 - only groups with 2 or more scans)
     * @return a list of all subgraphs that compute subject stars
     */
	public List<ScanNode[]> getSubjectStarSubgraphs(int theMinSize) {
		final List<ScanNode[]> aStarJoins = Lists.newArrayListWithExpectedSize(1);
		Collection<Edge<QueryTerm, ScanNode>> aIncidents;
		for (final QueryTerm aNode : this.mGraph.getVertices()) {
			aIncidents = this.mGraph.getOutgoingEdges(aNode);
			if (aIncidents.size() >= theMinSize) {
				final ScanNode[] aStar = new ScanNode[aIncidents.size()];
				int i = 0;
				for (final Edge<QueryTerm, ScanNode> aEdge : aIncidents) {
					aStar[i++] = aEdge.getLabel();
				}
				aStarJoins.add(aStar);
			}
		}

		// sorting by star size, largest first
		Collections.sort(aStarJoins, new Comparator<ScanNode[]>() {
			@Override
			public int compare(final ScanNode[] arg0, final ScanNode[] arg1) {
				// Subtraction cannot overflow here because array lengths are never negative.
				return arg1.length - arg0.length; // sorting in descendent order
			}
		});
		return aStarJoins;
	}

    private static class NoDuplicatesDirectedGraphImpl<V, E> extends DirectedGraphImpl<V, E> {

        /**
         * The edge is added straight into the collections returned for the start and end vertices.
         * Any deduplication depends on those collections.
         */
        @Override // overriding to avoid edge duplicates
        public Edge<V, E> addEdge(final E theEdgeLabel, final V theStart, final V theEnd) {

            final Edge<V, E> aRtr = new EdgeImpl<>(theEdgeLabel, theStart, theEnd);

            // Both ends are registered as vertices before their edge collections are read.
            addVertex(theStart);
            addVertex(theEnd);

            getOutgoingEdges(theStart).add(aRtr);
            getIncomingEdges(theEnd).add(aRtr);

            // Roots are lazily calculated so we have to just clear any cached information
            mRoots = null;

            return aRtr;
        }
    }
}
