/*
 * Wraps a vertex so that its edge and adjacent-vertex queries first go through the filter's legal
 * edges and are then narrowed by label and direction, while every other method forwards to the
 * wrapped vertex. vertices() is built on edges() by mapping each kept edge to its far end, so both
 * views apply the same filter. Identity, hashing and string form come from the TinkerPop element
 * helpers rather than from the wrapped object.
 */
package com.selrobex.drasator.gremlin.process.computer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.apache.tinkerpop.gremlin.process.computer.GraphFilter;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;
import org.apache.tinkerpop.gremlin.structure.util.wrapped.WrappedVertex;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;

/**
 * A vertex as a {@link DrasatorGraphComputer} job with an edge filter sees it: its edges (and the vertices reached
 * through them) are only those the {@link GraphFilter} keeps; properties and everything else are the vertex's own.
 */
final class FilteredVertex implements Vertex, WrappedVertex<Vertex> {

	private final Vertex mVertex;

	private final GraphFilter mFilter;

	FilteredVertex(final Vertex theVertex, final GraphFilter theFilter) {
		mVertex = theVertex;
		mFilter = theFilter;
	}

	@Override
	public Vertex getBaseVertex() {
		return mVertex;
	}

	@Override
	public Iterator<Edge> edges(final Direction theDirection, final String... theLabels) {
		// No labels means any label, marked by null. Otherwise a set gives one lookup per edge,
		// e.g. edges(OUT, "knows", "likes") keeps an edge only if its label is one of the two.
		final Set<String> aLabels = theLabels.length == 0 ? null : new java.util.HashSet<>(Arrays.asList(theLabels));
		// The filter's legal edges for the vertex are narrowed lazily, one edge at a time, so
		// nothing is collected up front.
		return IteratorUtils.filter(mFilter.legalEdges(mVertex),
		                            aEdge -> (aLabels == null || aLabels.contains(aEdge.label())) && isIncident(aEdge, theDirection));
	}

	@Override
	public Iterator<Vertex> vertices(final Direction theDirection, final String... theLabels) {
		return IteratorUtils.map(edges(theDirection, theLabels), this::other);
	}

	private boolean isIncident(final Edge theEdge, final Direction theDirection) {
		switch (theDirection) {
			case OUT: return mVertex.equals(theEdge.outVertex());
			case IN: return mVertex.equals(theEdge.inVertex());
			// BOTH, the remaining case, accepts the vertex at either end; a self-loop matches
			// once, not twice.
			default: return mVertex.equals(theEdge.outVertex()) || mVertex.equals(theEdge.inVertex());
		}
	}

	private Vertex other(final Edge theEdge) {
		final Vertex aOut = theEdge.outVertex();
		// The far end is the in-vertex unless this vertex is the out-vertex. For a self-loop both
		// ends are this vertex, so the vertex is returned itself.
		return mVertex.equals(aOut) ? theEdge.inVertex() : aOut;
	}

	@Override
	public Edge addEdge(final String theLabel, final Vertex theInVertex, final Object... theKeyValues) {
		return mVertex.addEdge(theLabel, theInVertex, theKeyValues);
	}

	@Override
	public <V> VertexProperty<V> property(final String theKey) {
		return mVertex.property(theKey);
	}

	@Override
	public <V> VertexProperty<V> property(final String theKey, final V theValue) {
		return mVertex.property(theKey, theValue);
	}

	@Override
	public <V> VertexProperty<V> property(final VertexProperty.Cardinality theCardinality, final String theKey, final V theValue, final Object... theKeyValues) {
		return mVertex.property(theCardinality, theKey, theValue, theKeyValues);
	}

	@Override
	public <V> Iterator<VertexProperty<V>> properties(final String... theKeys) {
		return mVertex.properties(theKeys);
	}

	@Override
	public Set<String> keys() {
		return mVertex.keys();
	}

	@Override
	public Object id() {
		return mVertex.id();
	}

	@Override
	public String label() {
		return mVertex.label();
	}

	@Override
	public Graph graph() {
		return mVertex.graph();
	}

	@Override
	public void remove() {
		mVertex.remove();
	}

	@Override
	public boolean equals(final Object theObject) {
		// Equality is by element type and id, so this wrapper and another vertex with the same id
		// compare equal from this side.
		return ElementHelper.areEqual(this, theObject);
	}

	@Override
	public int hashCode() {
		return ElementHelper.hashCode(this);
	}

	@Override
	public String toString() {
		return StringFactory.vertexString(this);
	}
}
