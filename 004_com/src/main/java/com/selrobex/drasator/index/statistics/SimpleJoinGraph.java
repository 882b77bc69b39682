/*
 * Builds a join graph over plan nodes: each node is a vertex, and any two nodes sharing an assured
 * variable are linked by an edge labelled with that variable's id. A map from variable id to the
 * nodes using it finds those partners when a node is added. Removal takes the node out of the
 * graph and out of each variable's list.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.IntObjectOpenHashMap;
import com.selrobex.common.graph.Edge;
import com.selrobex.common.graph.EdgeImpl;
import com.selrobex.common.graph.Graph;
import com.selrobex.common.graph.GraphImpl;
import com.selrobex.drasator.plan.PlanNode;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SimpleJoinGraph {
	
	private final Graph<PlanNode,Integer> mGraph = new NoDuplicatesGraphImpl<PlanNode,Integer>();
	private final IntObjectOpenHashMap<List<PlanNode>> mVarNodeIndex = new IntObjectOpenHashMap();

	public Graph<PlanNode,Integer> getGraph() {
		return mGraph;
	}
	
	/**
	 * Re-adding a node already in the graph does nothing, because addVertex then returns false.
	 */
	public void addPlanNode( final PlanNode theNode ) {
		if( mGraph.addVertex(theNode) ) {
			for( Integer aVar: theNode.getAssuredVars() ) {
				List<PlanNode> aNodesWithTheSameVar = mVarNodeIndex.get(aVar);
				if( aNodesWithTheSameVar == null ) {
					aNodesWithTheSameVar = Lists.newArrayList();
				}
				for( PlanNode aOtherNode: aNodesWithTheSameVar ) {
					mGraph.addEdge( aVar, aOtherNode, theNode );
				}
				aNodesWithTheSameVar.add( theNode );
				// A size of one means the list was just created (or had been emptied) and must be
				// stored in the index.
				if( aNodesWithTheSameVar.size() == 1 ) {
					mVarNodeIndex.put( aVar, aNodesWithTheSameVar);
				}
			}
		}
	}

	/**
	 * Variable lists stay in the index even when emptied, so isVariableSet keeps returning true
	 * for them.
	 */
	public void removePlanNode( final PlanNode theNode ) {
		mGraph.removeVertex(theNode);
		for( Integer aVar: theNode.getAssuredVars() ) {
			mVarNodeIndex.get(aVar).remove(theNode);
		}
	}
	
	/**
	 * Returns a lazy view with one entry per incident edge: a neighbour sharing two variables
	 * appears twice.
	 */
	public Iterable<PlanNode> getJoinedNodes( final PlanNode theNode ) {
		return Iterables.transform(mGraph.getIncidentEdges(theNode), new Function<Edge<PlanNode,Integer>, PlanNode>(){
       @Override
       public PlanNode apply(Edge<PlanNode, Integer> theIncidentEdge) {
	        return theIncidentEdge.getOtherEnd( theNode );
        }
		});
	}
	
	public boolean isConnected() {
		return mGraph.isConnected();
	}
	
	public boolean isVariableSet( int theVarName ) {
		return mVarNodeIndex.containsKey( theVarName );
	}
	
	public Collection<PlanNode> getNodesForVariable( final int theVarName ) {
		// Returns null for a variable never added.
		return mVarNodeIndex.get(theVarName);
	}
	
	/**
	 * Stores each vertex only once. Each new edge is appended to the edge collections of both ends
	 * with no duplicate check.
	 */
	private static class NoDuplicatesGraphImpl<V, E> extends GraphImpl<V,E> {
		@Override
		public Edge<V, E> addEdge(E object, V start, V end) {
			EdgeImpl<V,E> edge = new EdgeImpl<V,E>(object, start, end);
			getIncidentEdges(start).add(edge);
			getIncidentEdges(end).add(edge);
			return edge;
		}
		
		@Override
		public boolean addVertex(V vertex) {
			if (!getVertexMap().containsKey(vertex)) {
				getVertexMap().put(vertex, new ArrayList<Edge<V, E>>());
				return true;
      }
			return false;
		}
	}
}
