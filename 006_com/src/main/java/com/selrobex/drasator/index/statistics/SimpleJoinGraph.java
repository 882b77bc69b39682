/*
 * Builds a join graph of plan nodes in which two nodes are linked by one edge for each assured
 * variable they share, and that edge carries the variable. A side index from each variable to the
 * nodes that assure it lets a new node find its neighbours without scanning the graph. Callers can
 * also use it to look up which nodes bind a variable.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.IntObjectOpenHashMap;
import com.selrobex.common.graph.Edge;
import com.selrobex.common.graph.EdgeImpl;
import com.selrobex.common.graph.Graph;
import com.selrobex.common.graph.GraphImpl;
import com.selrobex.drasator.plan.PlanNode;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SimpleJoinGraph {

    private final Graph<PlanNode, Integer> mGraph;

    /**
     * Lists the nodes that assure each variable, in insertion order; removing a node empties
     * entries but never drops a key.
     */
    private final IntObjectOpenHashMap<List<PlanNode>> mVarNodeIndex;

    public SimpleJoinGraph() {
        mGraph = new NoDuplicatesGraphImpl<PlanNode, Integer>();
        mVarNodeIndex = new IntObjectOpenHashMap<List<PlanNode>>();
    }

    public Graph<PlanNode, Integer> getGraph() {
        return mGraph;
    }

    public void addPlanNode(PlanNode theNode) {
        // A node already in the graph makes addVertex return false, so adding it again adds no
        // edges or index entries.
        if (mGraph.addVertex(theNode)) {
            for (Integer aVar : theNode.getAssuredVars()) {
                List<PlanNode> aNodesWithTheSameVar = mVarNodeIndex.get(aVar);

                if (aNodesWithTheSameVar == null) {
                    aNodesWithTheSameVar = Lists.newArrayList();
                }

                for (PlanNode aOtherNode : aNodesWithTheSameVar) {
                    mGraph.addEdge(aVar, aOtherNode, theNode);
                }

                aNodesWithTheSameVar.add(theNode);

                // The list is changed in place, so it is stored only when it was just created; for
                // example, a second node with var 3 gets an edge to the first and is then appended
                // to the already stored list.
                if (aNodesWithTheSameVar.size() == 1) {
                    // only just now setting it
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

    public boolean isConnected() {
        return mGraph.isConnected();
    }

    public boolean isVariableSet(int theVarName) {
        return mVarNodeIndex.containsKey(theVarName);
    }

    public Collection<PlanNode> getNodesForVariable(int theVarName) {
        return mVarNodeIndex.get(theVarName);
    }

    /**
     * In this graph, addVertex keeps an existing vertex's edge list instead of replacing it, and
     * addEdge appends the edge to the incident lists of both endpoints with no further checks.
     */
    private static class NoDuplicatesGraphImpl<V, E> extends GraphImpl<V, E> {
        @Override
        public Edge<V, E> addEdge(E theObject, V theStart, V theEnd) {
            EdgeImpl<V, E> aEdge = new EdgeImpl<V, E>(theObject, theStart, theEnd);

            getIncidentEdges(theStart).add(aEdge);
            getIncidentEdges(theEnd).add(aEdge);

            return aEdge;
        }

        @Override
        public boolean addVertex(V theVertex) {
            if (!getVertexMap().containsKey(theVertex)) {
                getVertexMap().put(theVertex, new ArrayList<>());
                return true;
            }
            return false;
        }
    }
}
