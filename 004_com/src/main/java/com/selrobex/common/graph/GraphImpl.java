/*
 * Keeps an undirected graph in the vertex map of AbstractGraph, where each vertex maps to a hash
 * set of its incident edges and every edge sits in the sets of both ends. Adding or removing an
 * edge updates both sets, and lookups walk one end's set, matching the far vertex through
 * getOtherEnd. getIncidentEdges returns the live set, which addEdge writes into.
 */
package com.selrobex.common.graph;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An undirected graph: each edge is an incident edge of both its ends.
 */
public class GraphImpl<V, E> extends AbstractGraph<V, E> {

	public GraphImpl() {
	}

	protected GraphImpl(final Map<V, Collection<Edge<V, E>>> theVertexMap) {
		super(theVertexMap);
	}

	@Override
	public GraphImpl<V, E> copy() {
		// Each edge set is copied, so later edge changes in one graph do not reach the other,
		// while the vertex and edge objects stay shared.
		final Map<V, Collection<Edge<V, E>>> aMap = new HashMap<>(getVertexMap().size());
		getVertexMap().forEach((k, v) -> aMap.put(k, Sets.newHashSet(v)));
		return new GraphImpl<>(aMap);
	}

	@Override
	public boolean isDirected() {
		return false;
	}

	@Override
	public boolean addVertex(final V theVertex) {
		if (!getVertexMap().containsKey(theVertex)) {
			getVertexMap().put(theVertex, new HashSet<>());
			return true;
		}
		return false;
	}

	@Override
	public boolean removeVertex(final V theVertex) {
		final Collection<Edge<V, E>> aEdges = getVertexMap().remove(theVertex);
		if (aEdges == null) {
			return false;
		}
		for (Edge<V, E> aEdge : aEdges) {
			final V aOther = aEdge.getOtherEnd(theVertex);
			// A loop's only set was removed with the vertex, so there is no other set to update.
			if (!Objects.equals(aOther, theVertex)) {
				final Collection<Edge<V, E>> aOtherEdges = getVertexMap().get(aOther);
				if (aOtherEdges != null) {
					aOtherEdges.remove(aEdge);
				}
			}
		}
		return true;
	}

	@Override
	public Edge<V, E> addEdge(final E theLabel, final V theStart, final V theEnd) {
		if (getVertexMap().containsKey(theStart)) {
			// The lookup ignores direction: with edge (a, b) labeled x present, addEdge(x, b, a)
			// returns that edge instead of adding another.
			final Edge<V, E> aExisting = findEdge(theStart, theEnd, theLabel);
			if (aExisting != null) {
				return aExisting;
			}
		}
		final Edge<V, E> aEdge = new EdgeImpl<>(theLabel, theStart, theEnd);
		// Both ends must be in the map before the next two lines, since getIncidentEdges returns
		// null for an unknown vertex; for a loop the set absorbs the second add.
		addVertex(theStart);
		addVertex(theEnd);
		getIncidentEdges(theStart).add(aEdge);
		getIncidentEdges(theEnd).add(aEdge);
		return aEdge;
	}

	@Override
	public boolean removeEdge(final Edge<V, E> theEdge) {
		final Collection<Edge<V, E>> aStartEdges = getVertexMap().get(theEdge.getStart());
		final Collection<Edge<V, E>> aEndEdges = getVertexMap().get(theEdge.getEnd());
		// The result depends only on the start's set; the end's set is cleaned either way.
		final boolean aRemoved = aStartEdges != null && aStartEdges.remove(theEdge);
		if (aEndEdges != null) {
			aEndEdges.remove(theEdge);
		}
		return aRemoved;
	}

	@Override
	public Collection<Edge<V, E>> getIncidentEdges(final V theVertex) {
		return getVertexMap().get(theVertex);
	}

	@Override
	public Set<V> getAdjacentVertices(final V theVertex) {
		final Collection<Edge<V, E>> aEdges = getVertexMap().get(theVertex);
		if (aEdges == null) {
			return null;
		}
		final Set<V> aResult = new HashSet<>();
		for (Edge<V, E> aEdge : aEdges) {
			aResult.add(aEdge.getOtherEnd(theVertex));
		}
		return aResult;
	}

	@Override
	public Edge<V, E> findEdge(final V theStart, final V theEnd) {
		// With several labeled edges between the pair, which one is returned follows the hash
		// set's order.
		final Collection<Edge<V, E>> aEdges = getVertexMap().get(theStart);
		if (aEdges != null) {
			for (Edge<V, E> aEdge : aEdges) {
				if (Objects.equals(aEdge.getOtherEnd(theStart), theEnd)) {
					return aEdge;
				}
			}
		}
		return null;
	}

	@Override
	public Edge<V, E> findEdge(final V theStart, final V theEnd, final E theLabel) {
		final Collection<Edge<V, E>> aEdges = getVertexMap().get(theStart);
		if (aEdges != null) {
			for (Edge<V, E> aEdge : aEdges) {
				if (Objects.equals(aEdge.getOtherEnd(theStart), theEnd) && Objects.equals(aEdge.getLabel(), theLabel)) {
					return aEdge;
				}
			}
		}
		return null;
	}
}
