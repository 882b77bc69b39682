/*
 * Wraps a base RDF vertex in a cache entry that tracks its state and keeps its cached properties
 * and its incoming and outgoing cached edges in label-keyed multimaps. Edge queries merge edges
 * created in the cache with edges read from the base vertex. CachingEdgeIterator sends each base
 * edge through lookupCachedEdge and then cacheEdge, so an edge already cached keeps its wrapper
 * and a new one is registered at both endpoints. State changes on the vertex are reported to the
 * owning cached graph. Its properties and edges report their changes back to the vertex, which
 * marks itself modified when a child that was unmodified changes. A detached vertex is re-bound
 * through actualize, which returns the graph's current entry for the same id or registers this
 * one.
 */
package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.cache.Cached.State;
import com.selrobex.drasator.graph.collections.FailSafeIterationMultimap;
import com.selrobex.drasator.graph.collections.FailSafeSetMultimap;
import com.selrobex.drasator.graph.impl.RDFEdge;
import com.selrobex.drasator.graph.impl.RDFEdge.Direction;
import com.selrobex.drasator.graph.impl.RDFEdgeImpl;
import com.selrobex.drasator.graph.impl.RDFProperty;
import com.selrobex.drasator.graph.impl.RDFPropertyGraph;
import com.selrobex.drasator.graph.impl.RDFVertex;
import com.selrobex.drasator.graph.impl.RDFVertexProperty;
import com.selrobex.drasator.graph.impl.RDFVertexPropertyImpl;
import com.google.common.collect.Iterators;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

import static com.google.common.collect.Iterators.concat;

class CachedRDFVertexImpl extends CachedRDFElementImpl<RDFVertexProperty<RDFProperty>, CachedRDFVertexProperty> implements CachedRDFVertex {

	/**
	 * Graph that owns this entry; it is told about every state change of the vertex and caches the
	 * other endpoint of each edge.
	 */
	private final CachedRDFPropertyGraph mCachedGraph;

	/**
	 * Cached edges leaving this vertex, looked up by label in lookupCachedEdge and cachedEdges;
	 * its created() view feeds newEdges.
	 */
	private final CachedRDFEdges mOutEdges = new CachedRDFEdges() {
		@Override
		FailSafeIterationMultimap<String, CachedRDFEdge> createCollection() {
			return new FailSafeSetMultimap<>();
		}
	};

	/**
	 * Cached edges arriving at this vertex, filled by addCachedEdge when this vertex is the edge's
	 * destination.
	 */
	private final CachedIncomingRDFEdges mInEdges = new CachedIncomingRDFEdges() {

		@Override
		FailSafeIterationMultimap<String, CachedRDFEdge> createCollection() {
			return new FailSafeSetMultimap<>();
		}
	};

	/**
	 * Base vertex and initial state go to the superclass; the graph is kept for notifications and
	 * endpoint caching.
	 */
	CachedRDFVertexImpl(final CachedRDFPropertyGraph theCachedGraph, final RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theVertex, final State theState) {
		super(theVertex, theState);

		mCachedGraph = theCachedGraph;
	}

	@Override
	public CachedRDFPropertyGraph getCachedGraph() {
		return mCachedGraph;
	}

	@Override
	public CachedRDFVertexProperty lookupCachedProperty(final IRI theKey, final Literal theValue) {
		// Scans only the properties cached under the key, comparing each candidate's value with
		// equals; a property with the same key but another value is a miss and yields null.
		return Iterators.find(mCachedProperties.lookup(theKey), theCandidate -> theCandidate.value().equals(theValue), null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> getElement() {
		return (RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>) super.getElement();
	}

	@Override
	public CachedRDFVertex actualize(final RDFPropertyGraph<?, ?, ?, ?> theGraph) {
		// Only a detached vertex is re-bound; an attached one is its own current entry.
		if(! isDetached()) {
			return this;
		}

		// The argument must be a CachedRDFPropertyGraph, otherwise the cast throws
		// ClassCastException.
		CachedRDFPropertyGraph aGraph = (CachedRDFPropertyGraph) theGraph;

		CachedRDFVertex aCurrent = aGraph.lookupCachedVertex(getId());

		// No entry under this id: this instance becomes the graph's entry and is marked
		// unmodified.
		if(aCurrent == null) {
			attach(aGraph);
			return this;
		}
		else {
			// Both branches return the graph's existing entry, so a detached copy never replaces
			// one already cached under its id.
			if(aCurrent.isUnmodified()) {
				return aCurrent;
			}
			// At this point, the current value has the same id but hasn't been synchronized yet
			// we can still return it because the caller will eventually pick up the changes from
			// this instance, or want to delete the element.
			else {
				return aCurrent;
			}
		}
	}

	/**
	 * Calls super.setUnmodified rather than this class's override, so the graph's notifyUnmodified
	 * is not called here; the vertex reaches the graph through addCachedVertex instead.
	 */
	private void attach(final CachedRDFPropertyGraph theGraph) {
		super.setUnmodified();

		// we must let the vertex know that it has been attached

		theGraph.addCachedVertex(this);
	}

	/**
	 * Outgoing edges come first, then incoming; a self-loop sits in both maps and is therefore
	 * yielded twice.
	 */
	private Iterator<CachedRDFEdge> cachedEdges() {
		return Iterators.concat(mOutEdges.iterator(),
		                        mInEdges.iterator());
	}

	@Override
	public void clear() {
		// Properties, then the vertex's own state, then each edge are cleared; the edges must be
		// cleared before the two maps are emptied because cachedEdges reads from those maps.
		mCachedProperties.forEach(CachedRDFElement::clear);

		super.clear();

		cachedEdges().forEachRemaining(CachedRDFElement::clear);

		mOutEdges.clear();
		mInEdges.clear();
	}

	@Override
	public void detach() {
		// Properties are detached before the edges, and the vertex itself last.
		cachedProperties(false).forEachRemaining(CachedRDFElement::detach);

		// unmodified edges are dropped from the vertex at their other end and detached
		mOutEdges.iterator()
		         .forEachRemaining(theEdge -> {
			         if (theEdge.isUnmodified()) {
				         // Only unmodified edges are unlinked from the far endpoint and detached;
				         // new, modified or removed edges stay in both endpoints' maps.
				         theEdge.destination().removeCachedEdge(theEdge);
				         theEdge.detach();
			         }
		         });

		mInEdges.iterator()
		        .forEachRemaining(theEdge -> {
			        if (theEdge.isUnmodified()) {
				        theEdge.source().removeCachedEdge(theEdge);
				        theEdge.detach();
			        }
		        });

		super.detach();
	}

	@Override
	public Iterator<CachedRDFEdge> edges(final Direction theDirection) {
		// BOTH is split into IN then OUT, so a self-loop appears once in each half.
		if(theDirection == Direction.BOTH) {
			return concat(edges(Direction.IN), edges(Direction.OUT));
		}

		// A NEW vertex is answered from the cache alone, without querying the base element.
		if(mState == State.NEW) {
			return newEdges(theDirection, Collections.emptyList());
		}

		// Edges created in the cache come first, then base edges, each mapped to its cached
		// wrapper or cached as UNMODIFIED.
		return concat(newEdges(theDirection, Collections.emptyList()), new CachingEdgeIterator(getElement().edges(theDirection)));
	}

	@Override
	public Iterator<CachedRDFEdge> edgesByLabel(final Direction theDirection, final String... theLabel) {
		if(theDirection == Direction.BOTH) {
			return concat(edgesByLabel(Direction.IN, theLabel), edgesByLabel(Direction.OUT, theLabel));
		}

		if(mState == State.NEW) {
			// An empty label array becomes an empty list, which newEdges treats as no label
			// filter.
			return newEdges(theDirection, Arrays.asList(theLabel));
		}

		return concat(newEdges(theDirection, Arrays.asList(theLabel)), new CachingEdgeIterator(getElement().edgesByLabel(theDirection, theLabel)));
	}

	@Override
	public Iterator<CachedRDFEdge> newEdges(final Direction theDirection, final Collection<String> theLabels) {
		// An empty label collection returns all created edges for the direction; BOTH yields OUT
		// before IN, the reverse of the order used by edges.
		switch (theDirection) {
			case IN:
				return theLabels.isEmpty() ? mInEdges.created() : mInEdges.created(theLabels);
			case OUT:
				return theLabels.isEmpty() ? mOutEdges.created() : mOutEdges.created(theLabels);
			default:
				return concat(newEdges(Direction.OUT, theLabels), newEdges(Direction.IN, theLabels));
		}
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public <D extends RDFVertex<CachedRDFProperty<RDFProperty>, CachedRDFVertexProperty>> RDFEdge<CachedRDFProperty<RDFProperty>, CachedRDFVertexProperty> addEdge(final D theDest, final String theLabel) throws DrasatorException {
		// The destination is either already a cached vertex or a plain RDFVertex that is first
		// cached in the graph by its id.
		RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> aEdge = null;

		CachedRDFVertex aCachedDest = null;

		if(theDest instanceof CachedRDFVertex) {
			aCachedDest = (CachedRDFVertex) theDest;

			// The edge's property comes from the schema's newEdgeProp for the label, and the edge
			// is created in the base vertex's graph.
			aEdge = RDFEdgeImpl.newInstance(getElement(), getCachedGraph().schema().newEdgeProp(theLabel), aCachedDest.getElement(), theLabel, getElement().getGraph());
		}
		else if(theDest instanceof RDFVertex<?,?>) {
			aCachedDest = mCachedGraph.cacheVertex(theDest.getId());

			aEdge = RDFEdgeImpl.newInstance(getElement(), getCachedGraph().schema().newEdgeProp(theLabel), (RDFVertex) aCachedDest, theLabel, getElement().getGraph());
		}

		// Marking modified is a no-op while this vertex is NEW; the edge is then cached as NEW and
		// registered at both ends through cacheEdge.
		setModified();

		return cacheEdge(aEdge, State.NEW);
	}

	@Override
	CachedRDFVertexProperty createCachedProperty(final RDFVertexProperty<RDFProperty> theProperty, final State theState) {
		// Each cached property holds a back-reference to this vertex, so its state changes reach
		// the notifyModified and notifyRemoved overloads below.
		return new CachedRDFVertexPropertyImpl(this, theProperty, theState);
	}

	@Override
	RDFVertexProperty<RDFProperty> createNewBaseProperty(final IRI theKey, final Literal theValue) {
		// Used by the superclass to build a base property for a key and value that have no cached
		// entry yet.
		return RDFVertexPropertyImpl.newInstance(this, theKey, theValue);
	}

	@Override
	public Iterator<CachedRDFEdge> cachedEdges(final Direction theDirection, final Set<String> theLabels, final boolean theFilterRemoved) {
		Iterator<CachedRDFEdge> aCached = null;

		if(theDirection == Direction.OUT) {
			aCached = theLabels.isEmpty() ? mOutEdges.iterator() : mOutEdges.lookup(theLabels);
		}
		else if(theDirection == Direction.IN) {
			aCached =  theLabels.isEmpty() ? mInEdges.iterator() : mInEdges.lookup(theLabels);
		}
		else {
			return concat(cachedEdges(Direction.OUT, theLabels, theFilterRemoved), cachedEdges(Direction.IN, theLabels, theFilterRemoved));
		}

		if(theFilterRemoved) {
			aCached = Iterators.filter(aCached, Cached.NOT_REMOVED);
		}

		return aCached;
	}

	@Override
	public void addCachedVertexProperty(final CachedRDFVertexProperty theProperty) {
		// Adds the property without any state change; the property's attach calls this after
		// marking itself unmodified.
		mCachedProperties.add(theProperty);
	}

	@Override
	public void addCachedEdge(final CachedRDFEdge theEdge) {
		// Endpoints are compared by reference. A self-loop is added to both maps. Example: an
		// unmodified vertex receiving a NEW edge becomes modified, which also notifies the graph.
		if(theEdge.source() == this) {
			mOutEdges.add(theEdge);

			// we must mark this vertex as modified if the edge isn't unmodified
			// e.g. a modified edge has been added
			if(isUnmodified() && ! theEdge.isUnmodified()) {
				setModified();
			}
		}

		if(theEdge.destination() == this) {
			mInEdges.add(theEdge);

			if(isUnmodified() && ! theEdge.isUnmodified()) {
				setModified();
			}
		}
	}

	@Override
	public void removeCachedEdge(final CachedRDFEdge theEdge) {
		// A self-loop is removed from both maps.
		if(theEdge.source().equals(this)) {
			mOutEdges.remove(theEdge);
		}

		if(theEdge.destination().equals(this)) {
			mInEdges.remove(theEdge);
		}
	}

	@Override
	public CachedRDFEdge cacheEdge(final RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> theEdge, final State theState) {
		// An edge already cached at this vertex is returned as is, and theState is then ignored.
		CachedRDFEdge aCached = lookupCachedEdge(theEdge);

		// The edge is marked removed if either end is removed; e.g. a removed vertex caching a
		// base edge gets a wrapper that is set removed right after creation.
		boolean aRemoved = isRemoved();

		if(aCached != null) {
			return aCached;
		}
		else {
			// Endpoints are matched by base id; the other end is cached through the graph and the
			// wrapper is registered on both vertices.
			if(theEdge.source().getId().equals(getElement().getId())) {
				CachedRDFVertex aDest = mCachedGraph.cacheVertex(theEdge.destination());

				aRemoved |= aDest.isRemoved();

				aCached = new CachedRDFEdgeImpl(theEdge, this, aDest, theState);

				if(aRemoved) {
					aCached.setRemoved();
				}

				addCachedEdge(aCached);
				aDest.addCachedEdge(aCached);

				return aCached;
			}
			else if(theEdge.destination().getId().equals(getElement().getId())) {
				CachedRDFVertex aSource = mCachedGraph.cacheVertex(theEdge.source());

				aRemoved |= aSource.isRemoved();

				aCached = new CachedRDFEdgeImpl(theEdge, aSource, this, theState);

				if(aRemoved) {
					aCached.setRemoved();
				}

				addCachedEdge(aCached);
				aSource.addCachedEdge(aCached);

				return aCached;
			}
			else {
				// An edge touching neither end of this vertex by id is rejected.
				throw new IllegalArgumentException("Attempt to cache an edge for a vertex that's neither one of its ends");
			}
		}
	}

	@Override
	public CachedRDFEdge lookupCachedEdge(final RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> theEdge) {
		// Searches the edge's label bucket for an equal edge id, checking the outgoing map first
		// and the incoming map only if no match was found there; null means the edge is not cached
		// here.
		CachedRDFEdge aCached = null;
		if(theEdge.source().getId().equals(getElement().getId())) {
			aCached = Iterators.find(mOutEdges.lookup(theEdge.getLabel()), theCandidate -> theCandidate.getId().equals(theEdge.getId()), null);
		}
		if(aCached != null) {
			return aCached;
		}
		else if(theEdge.destination().getId().equals(getElement().getId())) {
			aCached = Iterators.find(mInEdges.lookup(theEdge.getLabel()), theCandidate -> theCandidate.getId().equals(theEdge.getId()), null);
		}
		return aCached;
	}

	@Override
	public String toString() {
		StringBuilder aBuilder = new StringBuilder();

		// Lists every cached property and edge, including removed ones, since no filter is
		// applied.
		aBuilder.append("Cached vertex[").append(mState).append("]:").append(getId()).append("\n");
		aBuilder.append("Properties: { ").append(Iterators.toString(cachedProperties(false))).append(" }\n");
		aBuilder.append("Label: ").append(getLabel()).append("\n");
		aBuilder.append("Out edges:\n");
		cachedEdges(Direction.OUT, Collections.emptySet(), false).forEachRemaining(e -> aBuilder.append(e.toString()).append("\n"));
		aBuilder.append("In edges:\n");
		cachedEdges(Direction.IN, Collections.emptySet(), false).forEachRemaining(e -> aBuilder.append(e.toString()).append("\n"));

		return aBuilder.toString();
	}

	/**
	 * Go through the cache and remove the first found property with the given key
	 */
	@Override
	public void removeProperty(final IRI theKey) throws DrasatorException {
		// Fetches or caches the property for the key, then removes it; null means there is nothing
		// to remove.
		CachedRDFVertexProperty aCached = fetchAndCacheProperty(theKey, false);

		if(aCached != null) {
			aCached.remove();
		}
	}

	/**
	 * Go through the cache and remove the first found property with the given key and value
	 * if it has been cached. Otherwise, a new property with that key and value is cached as removed
	 */
	@Override
	public void removeProperty(final IRI theKey, final Literal theValue) throws DrasatorException {
		CachedRDFVertexProperty aCached = mCachedProperties.lookup(theKey, theValue);

		if(aCached != null) {
			aCached.remove();
		}
		else {
			// The removal is recorded as a REMOVED entry. No existing property will notify the
			// vertex, so it marks itself modified directly.
			cacheProperty(createNewBaseProperty(theKey, theValue), State.REMOVED);
			setModified();
		}
	}

	@Override
	public void remove() throws DrasatorException {
		// Every cached edge is marked removed after the vertex itself; a self-loop is visited
		// twice.
		super.remove();

		cachedEdges().forEachRemaining(Cached::setRemoved);
	}

	@Override
	public void setModified() {
		// A NEW vertex stays NEW: neither the graph nor the state is changed.
		if(isNew()) {
			return;
		}

		// The graph is notified before the state changes, so it still sees the vertex's previous
		// state.
		mCachedGraph.notifyModified(this);

		super.setModified();
	}

	@Override
	public void setUnmodified() {
		// As in setModified, the graph hears of the change before the state is updated.
		mCachedGraph.notifyUnmodified(this);

		super.setUnmodified();
	}

	@Override
	public void setRemoved() {
		// The graph is notified while the vertex still holds its prior state.
		mCachedGraph.notifyRemoved(this);

		super.setRemoved();
	}

	@Override
	public void notifyModified(final CachedRDFEdge theEdge) {
		// Children notify before changing their own state. Example: an unmodified edge turning
		// modified still reads as unmodified here, so the vertex is marked modified; later changes
		// to that edge do not repeat this.
		if(theEdge.isUnmodified()) {
			setModified();
		}

		mOutEdges.notifyModified(theEdge);
	}

	@Override
	public void notifyRemoved(final CachedRDFEdge theEdge) {
		// Only the removal of an edge that was unmodified marks the vertex as modified.
		if(theEdge.isUnmodified()) {
			setModified();
		}

		mOutEdges.notifyRemoved(theEdge);
	}

	@Override
	public void notifyModified(final CachedRDFVertexProperty theProperty) {
		// Properties notify before changing their own state, so this test sees the property's
		// previous state.
		if(theProperty.isUnmodified()) {
			setModified();
		}

		mCachedProperties.notifyModified(theProperty);
	}

	@Override
	public void notifyRemoved(final CachedRDFVertexProperty theProperty) {
		// Only the removal of a property that was unmodified marks the vertex as modified.
		if(theProperty.isUnmodified()) {
			setModified();
		}

		mCachedProperties.notifyRemoved(theProperty);
	}

	/**
	 * Hooks the generic caching iterator to this vertex: lookup reuses an existing wrapper, and
	 * cacheElement caches an unseen base edge as UNMODIFIED at both ends.
	 */
	private class CachingEdgeIterator extends CachingIterator<RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>, CachedRDFEdge> {

		CachingEdgeIterator(final Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> theIter) {
			super(theIter);
		}

		@Override
		CachedRDFEdge lookup(final RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> theEdge) {
			return lookupCachedEdge(theEdge);
		}

		@Override
		CachedRDFEdge cacheElement(final RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> theEdge) {
			return cacheEdge(theEdge, State.UNMODIFIED);
		}
	}
}
