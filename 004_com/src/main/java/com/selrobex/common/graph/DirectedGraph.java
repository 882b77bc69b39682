package com.selrobex.common.graph;

import java.util.Collection;
import java.util.Set;

/**
 * Edges run from start to end. A root is a vertex that no edge ends at.
 */
public interface DirectedGraph<V, E> extends Graph<V, E> {

	/**
	 * Return the vertices that have no incoming edges.
	 */
	public Set<V> getRoots();
	
	/**
	 * Return the edges that leave this vertex
	 */
	public Collection<Edge<V, E>> getOutgoingEdges(V vertex);
	
	/**
	 * Return the edges that enter this vertex.
	 */
	public Collection<Edge<V, E>> getIncomingEdges(V v);

	public Set<V> getAdjacentIncomingVertices(V v);

	@Override
	public DirectedGraph<V, E> copy();
}
