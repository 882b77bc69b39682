package com.selrobex.common.graph;

import java.util.Set;

import com.selrobex.common.base.Copyable;

/**
 * A graph of vertices V joined by edges labeled E.
 */
public interface Graph<V, E> extends Copyable<Graph<V, E>> {

	boolean isDirected();

	/**
	 * The vertices of the graph (a read-only view)
	 */
	Set<V> getVertices();

	/**
	 * Add the vertex
	 *
	 * @return false if it was in the graph already
	 */
	boolean addVertex(V theVertex);

	/**
	 * Remove the vertex and its edges
	 *
	 * @return false if it was not in the graph
	 */
	boolean removeVertex(V theVertex);

	/**
	 * Add an edge, and its ends if they are not in the graph; an equal edge already in the graph is
	 * returned instead
	 */
	Edge<V, E> addEdge(E theLabel, V theStart, V theEnd);

	/**
	 * Remove the edge
	 *
	 * @return false if it was not in the graph
	 */
	boolean removeEdge(Edge<V, E> theEdge);

	/**
	 * The edges of the vertex (null for a vertex not in the graph)
	 */
	Iterable<Edge<V, E>> getIncidentEdges(V theVertex);

	/**
	 * The vertices joined to the vertex by an edge (null for a vertex not in the graph)
	 */
	Set<V> getAdjacentVertices(V theVertex);

	/**
	 * An edge between the vertices, with any label, or null
	 */
	Edge<V, E> findEdge(V theStart, V theEnd);

	/**
	 * The edge between the vertices with the label, or null
	 */
	Edge<V, E> findEdge(V theStart, V theEnd, E theLabel);
}
