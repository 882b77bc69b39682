package com.selrobex.drasator.reasoning.blackout;

import com.selrobex.common.graph.DirectedGraph;
import com.selrobex.common.graph.DirectedGraphImpl;
import com.selrobex.common.graph.Edge;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.expr.VarBindingCollectorVisitor;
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
	 * given a list of BindPlanNodes generate a graph in which each node is a BindPlanNode and an edge b1-->b2 is defined if b1 is
	 * a possible antecedent of b2.
	 * 
	 * @param theBindPlanNodes
	 * @return a DirectedGraph of BindPlanNodes with String labels
	 */
	public static DirectedGraph<BindPlanNode, String> graph(Set<BindPlanNode> theBindPlanNodes) {

		DirectedGraphImpl<BindPlanNode, String> result = new DirectedGraphImpl<BindPlanNode, String>();

		for (BindPlanNode antecedent : theBindPlanNodes) {

			result.addVertex(antecedent);

			// the variable bound by the antecedent
			Integer antecedentOutput = antecedent.getAssuredVars().iterator().next();

			for (BindPlanNode consequent : theBindPlanNodes) {

				// Skipping the node itself means a binding that reads its own variable gets no
				// self-loop and is never reported as a cycle. Only the consequent's first binding
				// expression is examined.
				if (!antecedent.equals(consequent)) {
					// collect the variables used in the binding expression of the consequent.
					Set<Integer> consequentInputs = VarBindingCollectorVisitor.vars(consequent.getBindings().entrySet().iterator()
							.next().getValue());

					// add edge if antecedent's output is in consequent's function.
					if (consequentInputs.contains(antecedentOutput)) {
						result.addEdge(EDGE, antecedent, consequent);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns a set of paths from the roots of the graph to each node directly reachable by that root.
	 * If a cycle is detected, the graph is corrupted and a {@link java.lang.IllegalStateException} is thrown
	 * 
	 * @param theGraph
	 * @return a Set of List of vertexes
	 * @throws IllegalStateException
	 */
	public static <T, R> Set<List<T>> paths(final DirectedGraph<T, R> theGraph) throws IllegalStateException {
		Set<List<T>> paths = Sets.newHashSet();

		// the paths still to be completed, one per root
		Set<List<T>> rootPaths = Sets.newHashSet();

		// special case of exactly one node to start with.
		if (theGraph.getVertices().size() == 1) {
			// A single vertex is returned as the only path, without the cycle check.
			Set<List<T>> result = Sets.newHashSet();
			result.add(Lists.newArrayList(theGraph.getVertices()));
			return result;
		}

		for (T root : theGraph.getRoots()) {

			// init a new path containing only the current node to complete
			// it by following the edges.
			rootPaths.add(Lists.newArrayList(root));
		}

		paths = completePaths(rootPaths, theGraph);

		// controlling the no cycles condition

		Map<T, Set<List<T>>> pathMap = Maps.newHashMap();

		Set<T> consideredNodes = Sets.newHashSet();

		// pathMap is keyed by each path's last node, a node with no children, not by its root. All
		// paths ending at the same node are merged into one evaluation order.
		for (List<T> path : paths) {
			T lastElement = path.get(path.size() - 1);

			Set<List<T>> pathsOfLastElement = pathMap.get(lastElement);
			if (pathsOfLastElement == null) {
				pathsOfLastElement = Sets.newHashSet();
				pathsOfLastElement.add(path);
			}
			else {
				pathsOfLastElement.add(path);
			}
			pathMap.put(lastElement, pathsOfLastElement);

			consideredNodes.addAll(path);
		}

		// Paths through a cycle never survive completion, and nodes reachable from no root are
		// never visited, so either case leaves vertices uncovered. An empty graph passes this
		// check and yields an empty set.
		if (!consideredNodes.equals(theGraph.getVertices())) {
			throw new IllegalStateException("The graph " + theGraph + " contains cycles.");
		}

		return consolidatePathsPerRoot(pathMap);

	}

	/**
	 * 
	 * @param theMap
	 * @return a set which contains, for each key of the map, a list of nodes that must be evaluated
	 *         in the order from the first to the last.
	 */
	public static <T, R> Set<List<T>> consolidatePathsPerRoot(Map<T, Set<List<T>>> theMap) {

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

			// Nodes are collected from the deepest position down, then reversed. Example: paths
			// [A,B,D] and [C,D] give D,B,A,C, reversed to C,A,B,D. Nodes at the same depth follow
			// hash-set order.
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
	 * Given a set of incomplete paths (and the source graph) returns the corresponding set of complete paths.
	 * If a cycle is detected then it is returned an empty set.
	 * 
	 * @param thePaths
	 * @param theGraph
	 * @return the paths
	 */
	private static <T, R> Set<List<T>> completePaths(Set<List<T>> thePaths, final DirectedGraph<T, R> theGraph) {

		Set<List<T>> result = Sets.newHashSet();

		for (List<T> path : thePaths) {
			// extend the path from its last node
			Set<T> children = children(path.get(path.size() - 1), theGraph);

			if (children.isEmpty()) {
				result.add(path);
			}
			else {
				Set<List<T>> newPaths = Sets.newHashSet();
				for (T child : children) {
					List<T> newPath = copy(path);
					// A repeated child empties the whole set being completed at this depth,
					// siblings included. The caller one level up just adds nothing, so the loss
					// shows up in paths as vertices that no path covers.
					if (newPath.contains(child)) {
						// an empty result means that this path contains a cycle.
						result.clear();
						return result;
					}
					newPath.add(child);
					newPaths.add(newPath);
				}
				result.addAll(completePaths(newPaths, theGraph));
			}
		}

		return result;
	}

	/**
	 * Returns a set of children (nodes) of {@code theNode} in {@code theGraph}
	 * 
	 * @param theNode
	 * @param theGraph
	 * @return the children of the node
	 */
	private static <T, R> Set<T> children(T theNode, DirectedGraph<T, R> theGraph) {

		Set<T> result = Sets.newHashSet();

		for (Edge<T, R> edge : theGraph.getOutgoingEdges(theNode)) {
			result.add(edge.getEnd());
		}
		return result;
	}

	/**
	 * Returns a copy of {@code theList}
	 * 
	 * @param theList
	 * @return a copy of the list
	 */
	private static <T> List<T> copy(List<T> theList) {

		List<T> result = Lists.newArrayList();

		for (T element : theList) {
			result.add(element);
		}

		return result;
	}
}
