/*
 * Orders bind nodes by data dependency. graph links a node to every other node whose first binding
 * expression reads the first variable it assures, and paths turns that graph into ordered node
 * lists. paths starts one path at each root, extends it depth-first through completePaths to every
 * leaf, groups the finished paths by their last node, and merges each group into one list with
 * consolidatePathsPerRoot. A cycle, or a node that no root reaches, leaves some vertex off every
 * path, and paths reports this as an IllegalStateException.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.selrobex.common.graph.DirectedGraph;
import com.selrobex.common.graph.DirectedGraphImpl;
import com.selrobex.common.graph.Edge;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PathFinder {

    private static final String EDGE = "edge";

    /**
     * Each node must assure at least one variable and carry at least one binding, since both are
     * read with iterator().next(); when it has several, only the first of each takes part in
     * linking.
     */
    public static DirectedGraph<BindPlanNode, String> graph(Set<BindPlanNode> theBindPlanNodes) {
        DirectedGraphImpl<BindPlanNode, String> result = new DirectedGraphImpl<BindPlanNode, String>();
        for (BindPlanNode antecedent : theBindPlanNodes) {
            result.addVertex(antecedent);
            Integer antecedentOutput = antecedent.getAssuredVars().iterator().next();
            for (BindPlanNode consequent : theBindPlanNodes) {
                if (!antecedent.equals(consequent)) {
                    // Only the first binding's expression is read.
                    Set<Integer> consequentInputs = CollectVariables.vars(consequent.getBindings().entrySet().iterator().next().getValue());
                    if (consequentInputs.contains(antecedentOutput)) {
                        result.addEdge(EDGE, antecedent, consequent);
                    }
                }
            }
        }
        return result;
    }

    public static <T, R> Set<List<T>> paths(DirectedGraph<T, R> theGraph) throws IllegalStateException {
        Set<List<T>> paths = Sets.newHashSet();
        Set<List<T>> rootPaths = Sets.newHashSet();

        // A lone vertex is returned as a one-node path without looking at its edges.
        if (theGraph.getVertices().size() == 1) {
            Set<List<T>> result = Sets.newHashSet();
            result.add(Lists.newArrayList(theGraph.getVertices()));
            return result;
        }

        for (T root : theGraph.getRoots()) {
            rootPaths.add(Lists.newArrayList(root));
        }

        paths = completePaths(rootPaths, theGraph);

        Map<T, Set<List<T>>> pathMap = Maps.newHashMap();
        Set<T> consideredNodes = Sets.newHashSet();

        // The map's keys are the last node of each path, not its root, so paths that end at the
        // same leaf share one entry.
        for (List<T> path : paths) {
            T lastElement = path.get(path.size() - 1);
            Set<List<T>> pathsOfLastElement = pathMap.get(lastElement);
            if (pathsOfLastElement == null) {
                pathsOfLastElement = Sets.newHashSet();
                pathsOfLastElement.add(path);
            } else {
                pathsOfLastElement.add(path);
            }
            pathMap.put(lastElement, pathsOfLastElement);
            consideredNodes.addAll(path);
        }

        // An empty graph passes this check and yields an empty set.
        if (!consideredNodes.equals(theGraph.getVertices()))
            throw new IllegalStateException("The graph " + theGraph + " contains cycles.");

        return consolidatePathsPerRoot(pathMap);
    }

    public static <T, R> Set<List<T>>  consolidatePathsPerRoot(Map<T, Set<List<T>>> theMap) {
        Set<List<T>> result = Sets.newHashSet();
        for (T root : theMap.keySet()) {
            int maxsize = 0;
            Set<List<T>> rootPaths = theMap.get(root);
            for (List<T> path : rootPaths) {
                if (path.size() > maxsize) {
                    maxsize = path.size();
                }
            }
            LinkedHashSet<T> linkedSet = Sets.newLinkedHashSet();
            // Walks positions from the deepest down to 0, so that after the reversal below the
            // shared leaf comes last, and a node met twice keeps only its first, deepest slot.
            // Example: paths [A,B,D] and [C,D] fill the set as D, B, then A and C in set order,
            // which reverses to [C,A,B,D] or [A,C,B,D].
            for (int i = maxsize - 1; i >= 0; i--) {
                for (List<T> path : rootPaths) {
                    if (path.size() > i) {
                        linkedSet.add(path.get(i));
                    }
                }
            }
            result.add(Lists.reverse(Lists.newArrayList(linkedSet)));
        }
        return result;
    }


    /**
     * Extends each path by each child of its last node and recurses on the new paths; only paths
     * that have reached a node without children are returned.
     */
    private static <T, R> Set<List<T>> completePaths(Set<List<T>> thePaths, DirectedGraph<T, R> theGraph) {
        Set<List<T>> result = Sets.newHashSet();
        for (List<T> path : thePaths) {
            Set<T> children = children(path.get(path.size() - 1), theGraph);
            if(children.isEmpty()) {
                result.add(path);
            } else {
                Set<List<T>> newPaths = Sets.newHashSet();
                for (T child : children) {
                    // Each child gets its own copy, so sibling paths never share a list.
                    List<T> newPath = copy(path);
                    if (newPath.contains(child)) {
                        // a cycle was found; an empty result signals it to the caller
                        result.clear();
                        return result;
                    } else {
                        newPath.add(child);
                        newPaths.add(newPath);
                    }
                }
                result.addAll(completePaths(newPaths, theGraph));
            }
        }
        return result;
    }

    /**
     * Returns a set, so several edges to the same end give that child once.
     */
    private static <T, R> Set<T> children(T theNode,  DirectedGraph<T, R> theGraph) {
        Set<T> result = Sets.newHashSet();
        for (Edge<T, R> edge : theGraph.getOutgoingEdges(theNode)) {
            result.add(edge.getEnd());
        }
        return result;
    }

    private static <T> List<T> copy(List<T> theList) {
        List<T> result = Lists.newArrayList();
        for(T element : theList) {
            result.add(element);
        }
        return result;
    }

}
