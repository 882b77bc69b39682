package com.selrobex.common.graph;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractGraph<V, E> implements Graph<V, E> {
	/**
	 * Each vertex maps to its outgoing edges. getVertices is a read-only view of these keys.
	 */
	private Map<V, Collection<Edge<V, E>>> mVertexMap;

	protected AbstractGraph() {
		this(new HashMap<V, Collection<Edge<V,E>>>());
	}

	protected AbstractGraph(final Map<V, Collection<Edge<V, E>>> theVertexMap) {
		mVertexMap = theVertexMap;
	}

	protected Map<V, Collection<Edge<V, E>>> getVertexMap() {
		return mVertexMap;
	}

	/**
	 * Find and return an edge in the graph that has the specified end points
	 * and label.
	 */
	@Override
	public abstract Edge<V,E> findEdge(V start, V end, E label);

	/**
	 * Return the set of all vertices in the graph.  This set is unmodifiable.
	 * 
	 * @return all vertices in the graph
	 */
	@Override
	public Set<V> getVertices() {
		return Collections.unmodifiableSet(mVertexMap.keySet());
	}
}
