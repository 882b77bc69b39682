package com.selrobex.common.graph;

import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DirectedGraphImpl<V, E> extends AbstractGraph<V, E> implements DirectedGraph<V, E> {

	/**
	 * This is the inverse vertex map...our acceleration structure.  mVertexMap is in AbstractGraph.
	 */
	protected Map<V, Collection<Edge<V, E>>> mInvVertexMap;

	/**
	 * Roots of the graph.  Recomputed lazily when null.  No edges lead to a root.
	 */
	protected Set<V> mRoots;

	public DirectedGraphImpl() {
		super();
		mInvVertexMap = new HashMap<V, Collection<Edge<V, E>>>();
		mRoots = new HashSet<V>();
	}


	/**
	 * This is a directed graph.
	 */
	@Override
	public boolean isDirected() {
		return true;
	}

	/**
	 * Add the specified edge to this directed graph with the specified vertices and value
	 * and return it.
	 */
	@Override
	public Edge<V, E> addEdge(E object, V start, V end) {
		Edge<V, E> edge = null;
		// findEdge is only tried when start has an entry, since its edge sets are looked up. An
		// edge with the same start, end and label is returned instead of being added twice.
		if (!getVertexMap().containsKey(start) || (null == (edge = findEdge(start, end, object)))) {
			edge = new EdgeImpl<V, E>(object, start, end);
			addVertex(start);
			addVertex(end);
			getOutgoingEdges(start).add(edge);
			getIncomingEdges(end).add(edge);

			// A null mRoots means the roots are stale. They are only updated incrementally while
			// they are known. The end vertex now has an incoming edge, so it cannot be a root.
			if (mRoots != null) {
				mRoots.remove(end);
			}
		}

		return edge;
	}

	@Override
	public Iterable<Edge<V,E>> getIncidentEdges(V vertex){
		return Iterables.concat(getOutgoingEdges(vertex), getIncomingEdges(vertex));
	}

	@Override
	public Collection<Edge<V, E>> getIncomingEdges(V vertex) {
		// This returns null for a vertex not in the graph.
		return mInvVertexMap.get(vertex);
	}

	/**
	 * Add vertex <code>v</code> to this graph.  Returns false if
	 * the vertex already exists.
	 */
	@Override
	public boolean addVertex(V vertex) {
		if (!getVertexMap().containsKey(vertex)) {
			getVertexMap().put(vertex, new HashSet<Edge<V, E>>());
			mInvVertexMap.put(vertex, new HashSet<Edge<V, E>>());
			// A new vertex has no incoming edges yet, so it starts as a root.
			if (mRoots != null) {
				mRoots.add(vertex);
			}
			return true;
		}
		return false;
	}

	/**
	 * Return all children of this vertex.
	 */
	@Override
	public Set<V> getAdjacentVertices(V vertex) {
		// Only outgoing edges are followed, so the result holds the children. The result is null
		// for a vertex not in the graph.
		Collection<Edge<V, E>> incidentEdges = getOutgoingEdges(vertex);
		if (incidentEdges != null) {
			Set<V> neighbors = new HashSet<V>();
			for (Edge<V, E> incident : incidentEdges) {
				neighbors.add(incident.getEnd());
			}
			return neighbors;
		} else {
			return null;
		}
	}

	/**
	 * Remove the specified vertex and all the edges that are incident to it.
	 */
	@Override
	public boolean removeVertex(V vertex) {
		if (!getVertexMap().containsKey(vertex)) {
			return false;
		}
		else {
			// The edges are unlinked from the neighbours' sets before the vertex's own entries are
			// dropped.
			for (Edge<V, E> incoming : getIncomingEdges(vertex)) {
				getOutgoingEdges(incoming.getStart()).remove(incoming);
			}

			for (Edge<V, E> outbound : getOutgoingEdges(vertex)) {
				getIncomingEdges(outbound.getEnd()).remove(outbound);
			}

			mInvVertexMap.remove(vertex);
			getVertexMap().remove(vertex);

			// the targets of the removed edges could become roots...we need to recompute
			mRoots = null;

			return true;
		}
	}

	/**
	 * Remove the specified edge from this graph if its present.  Return
	 * true if the edge is removed.
	 */
	@Override
	public boolean removeEdge(Edge<V, E> edge) {
		boolean removed = getOutgoingEdges(edge.getStart()).remove(edge);

		// The result is true if the edge was in either set.
		removed |= getIncomingEdges(edge.getEnd()).remove(edge);


		// since we have removed an edge...a vertex could become a root...we need to recompute
		mRoots = null; // rediscover roots

		return removed;
	}

	/**
	 * Find and return an edge in the graph that has the specified end points.
	 * Return null if no such edge.  The search is naive, and a subclass
	 * should implement a more efficient version.
	 */
	public Edge<V, E> findEdge(V start, V end) {
		for (Edge<V, E> incident : getIncidentEdges(start)) {
			// Incident edges include incoming ones. The start check excludes them unless the edge
			// is a self-loop.
			if ((incident.getEnd().equals(end)) && (incident.getStart().equals(start))) {
				return incident;
			}
		}

		return null;
	}

	/**
	 * Return the roots, discovering them first if they are not known.
	 */
	@Override
	public Set<V> getRoots() {
		// The set returned is the live set that addVertex and addEdge keep updating.
		return mRoots != null ? mRoots : discoverRoots();
	}

	/**
	 * Discover and save the roots (vertices that do not have any edges leading to
	 * them) in the graph.
	 */
	private Set<V> discoverRoots() {
		mRoots = new HashSet<V>(getVertexMap().keySet());
		for (V vertex : getVertexMap().keySet()) {
			// Every edge is seen from both of its ends, and removing its end twice is harmless.
			for (Edge<V, E> edge : getIncidentEdges(vertex)) {
				mRoots.remove(edge.getEnd());
			}
		}

		return mRoots;
	}

	@Override
	public Collection<Edge<V, E>> getOutgoingEdges(V vertex) {
		return getVertexMap().get(vertex);
	}

	@Override
	public Edge<V, E> findEdge(V start, V end, E label) {
		for (Edge<V, E> incident : getIncidentEdges(start)) {
			if ((incident.getEnd().equals(end)) && (incident.getStart().equals(start)) &&
					((label == null && incident.getLabel() == null) || (label != null && label.equals(incident.getLabel())))) {
				return incident;
			}
		}

		return null;
	}
}
