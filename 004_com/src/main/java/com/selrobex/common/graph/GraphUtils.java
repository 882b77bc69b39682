package com.selrobex.common.graph;

import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.util.Deque;
import java.util.Set;

public class GraphUtils {

	/**
	 * Only getAdjacentVertices is followed from one arbitrary vertex. For DirectedGraphImpl that
	 * means children only, so this checks reachability from that vertex.
	 */
	public static <V> boolean isConnected(Graph<V, ?> g){

		Set<V> aVertices = g.getVertices();
		if (aVertices.isEmpty()){
			return true;
		}
		else {
			Set<V> aVisited = Sets.newHashSet();
			Deque<V> aFrontier = Queues.newArrayDeque();
			aFrontier.add(aVertices.iterator().next());

			do{
				V aNode = aFrontier.remove();
				aVisited.add(aNode);

				for (V aAdjacent : g.getAdjacentVertices(aNode)) {
					if (!aVisited.contains(aAdjacent)) {
						// A vertex can be queued more than once before it is visited. The visited
						// set keeps the count exact.
						aFrontier.add(aAdjacent);
					}
				}
			}while(!aFrontier.isEmpty());

			return aVisited.size() == aVertices.size();
		}
	}

	/**
	 * Find the set of connected components (CC) of g.  A connected component is a collection
	 * of vertices such a path exists to all pairs of vertices.
	 */
	public static <T> Set<Set<T>> getConnectedComponents(Graph<T, ?> g){
		Set<Set<T>> components = Sets.newHashSet();

		Set<T> visited = Sets.newHashSet();
		for (T node : g.getVertices()) {
			// add returns false for a vertex already placed, so each vertex starts at most one
			// component.
			if (visited.add(node)) {
				components.add(getConnectedComponent(g, visited, node, Sets.<T>newHashSet()));
			}
		}

		return components;
	}

	/**
	 * Modifies {@code component} to include all nodes connected to {@code node} by
	 * traversing the incident edges recursively.  {@code visited} will keep track of all the visited nodes.
	 */
	private static <T> Set<T> getConnectedComponent(Graph<T, ?> g, Set<T> visited, T node, Set<T> component){
		component.add(node);

		// Incident edges are followed in both directions, so a directed graph yields weakly
		// connected components.
		Iterable<? extends Edge<T, ?>> edges = g.getIncidentEdges(node);

		for (Edge<T, ?> edge : edges) {
			T neighbor = edge.getOtherEnd(node);
			if (visited.add(neighbor)) {
				getConnectedComponent(g, visited, neighbor, component);
			}
		}

		return component;
	}
}
