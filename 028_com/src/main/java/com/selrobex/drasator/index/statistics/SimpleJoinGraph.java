/*
 * Builds a join graph over plan nodes. Each node becomes a vertex, and every pair of nodes that
 * share an assured variable is joined by an edge labelled with that variable's integer id. A side
 * index maps each variable to the nodes that carry it, so a new node can be linked to all earlier
 * nodes with the same variable without searching the graph. Adding a node that is already present
 * does nothing, because addVertex then returns false. Removing a node deletes its vertex and takes
 * it out of each variable's list, but the variable entries stay in the index even when their lists
 * become empty.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.selrobex.common.graph.Edge;
import com.selrobex.common.graph.EdgeImpl;
import com.selrobex.common.graph.Graph;
import com.selrobex.common.graph.GraphImpl;
import com.selrobex.common.graph.GraphUtils;
import com.selrobex.drasator.plan.PlanNode;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SimpleJoinGraph {
	private final Graph<PlanNode, Integer> mGraph; // variables are edges being decorated with integer var names
	/**
	 * Maps a variable id to the nodes added so far that assure it; the order in each list is the
	 * order in which the nodes were added.
	 */
	private final IntObjectHashMap<List<PlanNode>> mVarNodeIndex;

	public SimpleJoinGraph() {
		mGraph = new NoDuplicatesGraphImpl<>();
		mVarNodeIndex = new IntObjectHashMap<>();
	}

	public SimpleJoinGraph(Iterator<? extends PlanNode> theNodes) {
		this();
		theNodes.forEachRemaining(this::addPlanNode);
	}

	public SimpleJoinGraph(Iterable<? extends PlanNode> theNodes) {
		this(theNodes.iterator());
	}

	public Graph<PlanNode, Integer> getGraph() {
		return mGraph;
	}

	public int[] getVariables() {
		return mVarNodeIndex.keys().toArray();
	}

	public void addPlanNode(PlanNode theNode) {
		if (mGraph.addVertex(theNode)) {
			for (Integer aVar : theNode.getAssuredVars()) {
				List<PlanNode> aNodesWithTheSameVar = mVarNodeIndex.get(aVar);
				if (aNodesWithTheSameVar == null) {
					aNodesWithTheSameVar = Lists.newArrayList();
				}
				// The new node is linked to every earlier node with this variable. Example: if A
				// and B both have x, adding C with x adds the edges A-C and B-C. Two nodes that
				// share two variables get two edges, one for each variable.
				for (PlanNode aOtherNode : aNodesWithTheSameVar) {
					mGraph.addEdge(aVar, aOtherNode, theNode);
				}
				aNodesWithTheSameVar.add(theNode);
				// A size of 1 after the add means the list was created above, so this is the only
				// moment it needs to be stored in the index.
				if (aNodesWithTheSameVar.size() == 1) { // the var is new
					mVarNodeIndex.put(aVar, aNodesWithTheSameVar);
				}
			}
		}
	}

	public void removePlanNode(PlanNode theNode) {
		mGraph.removeVertex(theNode);
		for (Integer aVar : theNode.getAssuredVars()) {
			mVarNodeIndex.get(aVar).remove(theNode);
		}
	}

	public Iterable<PlanNode> getJoinedNodes(PlanNode theNode) {
		// This is null when the node is not a vertex; in that case an empty list is returned.
		Iterable<Edge<PlanNode, Integer>> aIncidentEdges = mGraph.getIncidentEdges(theNode);
		// A neighbour that shares several variables with the node appears once for each shared
		// edge.
		return aIncidentEdges == null ? Collections.<PlanNode>emptyList() :
			   Iterables.transform(aIncidentEdges, aEdge -> aEdge.getOtherEnd(theNode));
	}

	public boolean isConnected() {
		return GraphUtils.isConnected(mGraph);
	}

	public Collection<PlanNode> getNodesForVariable(int theVarName) {
		return mVarNodeIndex.getOrDefault(theVarName, Collections.emptyList());
	}

	public int size() {
		return mGraph.getVertices().size();
	}

	@SuppressWarnings("unchecked")
    private static class NoDuplicatesGraphImpl<V, E> extends GraphImpl<V, E> {
		@Override
		public Edge<V, E> addEdge(E object, V start, V end) {
			Edge<V, E> edge = new EdgeImpl<>(object, start, end);
			getIncidentEdges(start).add(edge);
			getIncidentEdges(end).add(edge);
			return edge;
		}


		@Override
		public boolean addVertex(V vertex) {
			if (!getVertexMap().containsKey(vertex)) {
				getVertexMap().put(vertex, new ArrayList<>());
				return true;
			}
			return false;
		}
	}
}
