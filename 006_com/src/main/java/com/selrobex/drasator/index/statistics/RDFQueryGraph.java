/*
 * Models triple patterns as a directed graph whose vertices are subject and object variables and
 * whose edges are the scans, labelled by their ScanNode and pointing from subject to object.
 * Subject stars are read off as the outgoing edges of each vertex, returned largest first.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.graph.DirectedGraph;
import com.selrobex.common.graph.DirectedGraphImpl;
import com.selrobex.common.graph.Edge;
import com.selrobex.common.graph.EdgeImpl;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.ScanNode;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RDFQueryGraph {
	private DirectedGraph<Variable, ScanNode> mGraph = null;
	
	public RDFQueryGraph() {
		this.mGraph = new NoDuplicatesDirectedGraphImpl<Variable, ScanNode>(); 
	}
	
	public RDFQueryGraph(Iterable<ScanNode> theScans) {
		this();
		for (ScanNode aScan : theScans) {
			addTriplePattern(aScan);
		}
	}
	
	public DirectedGraph<Variable,ScanNode> getGraph() {
		return mGraph;
	}
	
	public void addTriplePattern(ScanNode theScan) {
		// The predicate is not a vertex; two scans with the same subject and object become two
		// parallel edges.
		mGraph.addEdge(theScan, theScan.getSubject(), theScan.getObject());
	}
	
	public List<ScanNode[]> getSubjectStarSubgraphs() {
		return getSubjectStarSubgraphs(1);
	}
	
	public List<ScanNode[]> getSubjectStarSubgraphs(int theMinSize) {		
		List<ScanNode[]> aStarJoins = Lists.newArrayListWithExpectedSize(1);
		
		for (Variable aNode : mGraph.getVertices()) {
			Collection<Edge<Variable, ScanNode>> aIncidents = mGraph.getOutgoingEdges(aNode); 
			
			// With the default minimum of 1, vertices that only appear as objects yield no star.
			if (aIncidents.size() >= theMinSize) {
				ScanNode[] aStar = new ScanNode[aIncidents.size()];
				
				int i = 0;
				
				for (Edge<Variable, ScanNode> aEdge : aIncidents) {
					aStar[i++] = aEdge.getLabel();
				}
				
				aStarJoins.add(aStar);
			}
		}
		
		// Larger stars first; Collections.sort is stable, so stars of equal size keep the vertex
		// iteration order.
		Collections.sort(aStarJoins, new Comparator<ScanNode[]>() {
			@Override
			public int compare(ScanNode[] theFirst, ScanNode[] theSecond) {			
				return theSecond.length - theFirst.length;
			}			
		});
		
		return aStarJoins;
	}
	
	
	// ----------------------------------- PRIVATE CLASSES -------------------------------
	
	/**
	 * <p>
	 * 	A simple directed graph implementation whose addEdge always adds a new edge between the given nodes.
	 * </p>
	 * 
	 *
	 */
	private static class NoDuplicatesDirectedGraphImpl<V,E> extends DirectedGraphImpl<V, E> {
		/**
		 * Creates a new edge on every call, adds both endpoints, attaches the edge to the start's
		 * outgoing and the end's incoming list, then sets the inherited mRoots to null since a new
		 * edge can change which vertices are roots.
		 */
		@Override
		public Edge<V, E> addEdge(E theObject, V theStart, V theEnd) {
			// lets create an edge for this triply
			Edge<V,E> aEdge = new EdgeImpl<V,E>(theObject,theStart,theEnd);
			
			// lets index the vertices
			addVertex(theStart);
			addVertex(theEnd);
			
			getOutgoingEdges(theStart).add(aEdge);
			getIncomingEdges(theEnd).add(aEdge);
			
			// we need to reset the roots because that might throw off the results
			mRoots = null;
			
			return aEdge;
		}
	}
	
}
