/*
 * Stores a directed graph as two maps from each vertex to its edge set, one of outgoing edges
 * (held by the superclass) and one of incoming edges; every vertex is a key in both, so each edge
 * sits in its start's outgoing set and its end's incoming set. The root set is a cache: additions
 * keep it current, while any removal sets it to null so that getRoots rebuilds it by scanning the
 * incoming map.
 */
package com.selrobex.common.graph;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p>Implementation of a DirectedGraph.</p>
 */
public class DirectedGraphImpl<V, E> extends AbstractGraph<V, E> implements DirectedGraph<V, E> {

	/**  The map of incoming vertices. **/
	protected final Map<V, Collection<Edge<V, E>>> mInvVertexMap;

    /** the set of root nodes in the graph; null when it has to be recomputed. */
    protected Set<V> mRoots = null;

	public DirectedGraphImpl() {
		this(new HashMap<V, Collection<Edge<V, E>>>(), new HashMap<V, Collection<Edge<V, E>>>());
        // Only this constructor tracks roots from the start; a graph built from given maps, such
        // as a copy, finds its roots on the first getRoots call.
        mRoots = new HashSet<V>();
	}

	public DirectedGraphImpl(final Map<V, Collection<Edge<V, E>>> theOutMap, final Map<V, Collection<Edge<V, E>>> theInMap) {
		super(theOutMap);
		mInvVertexMap = theInMap;
	}

    @Override
    public DirectedGraphImpl<V, E> copy() {
        return new DirectedGraphImpl<>(copyVertexMap(getVertexMap()), copyVertexMap(mInvVertexMap));
    }

    private static <V, E> Map<V, Collection<Edge<V, E>>> copyVertexMap(Map<V, Collection<Edge<V, E>>> map) {
        HashMap<V, Collection<Edge<V, E>>> newMap = new HashMap<>(map.size());
        // Each edge collection becomes a new HashSet holding the same edge objects, so adding or
        // removing edges on the copy leaves the source graph's sets unchanged.
        map.forEach((k, v) -> newMap.put(k, Sets.<Edge<V,E>>newHashSet(v)));
        return newMap;
    }

    /**{@inheritDoc} */
	@Override
    public boolean isDirected() { return true; }

	/**{@inheritDoc} */
    @Override
    public Edge<V, E> addEdge(final E theLabel, final V theStart, final V theEnd) {
        Edge<V, E> e;

        // The containsKey test comes first because findEdge reads the start's edge sets, which are
        // null for an unknown vertex. An edge with the same start, end and label is returned
        // instead of being stored twice.
        if (getVertexMap().containsKey(theStart)
                && (null != (e = findEdge(theStart, theEnd, theLabel)))) {
            return e;
        }

        e = new EdgeImpl<>(theLabel, theStart, theEnd);
        addVertex(theStart);
        addVertex(theEnd);

        getOutgoingEdges(theStart).add(e);
        getIncomingEdges(theEnd).add(e);
        // it was an end of an edge so it can't be a root then.
        if (mRoots != null) {
            // The end is taken out of the roots after both vertices were added, so a self-loop a→a
            // leaves a as no root.
            mRoots.remove(theEnd);
        }

        return e;

    }

    /**{@inheritDoc} */
    @Override
    public Iterable<Edge<V, E>> getIncidentEdges(final V theVertex) {
        return Iterables.concat(getOutgoingEdges(theVertex), getIncomingEdges(theVertex));
    }

    /**{@inheritDoc} */
    @Override
    public Collection<Edge<V, E>> getIncomingEdges(final V theVertex) {
        // Null for a vertex not in the graph, as with getOutgoingEdges.
        return mInvVertexMap.get(theVertex);
    }

    /**{@inheritDoc} */
    @Override
    public boolean addVertex(final V theVertex) {
        if (!getVertexMap().containsKey(theVertex)) {
            getVertexMap().put(theVertex, new HashSet<>());

            mInvVertexMap.put(theVertex, new HashSet<>());

            // we have a new node and it doesn't have any incoming edges yet so
            // it is a root
            if (mRoots != null) {
                mRoots.add(theVertex);
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**{@inheritDoc} */
    @Override
    public Set<V> getAdjacentVertices(final V start) {
        Collection<Edge<V, E>> incidentEdges = getOutgoingEdges(start);
        if (incidentEdges != null) {
            Set<V> neighbors = new HashSet<>();
            for (Edge<V, E> incident : incidentEdges) {
                neighbors.add(incident.getEnd());
            }
            return neighbors;
        } else {
            return null;
        }
    }

    /**{@inheritDoc} */
    @Override
    public Set<V> getAdjacentIncomingVertices(V end) {
        Collection<Edge<V, E>> incidentEdges = getIncomingEdges(end);
        if (incidentEdges != null) {
            Set<V> neighbors = new HashSet<>();
            for (Edge<V, E> incident : incidentEdges) {
                neighbors.add(incident.getStart());
            }
            return neighbors;
        } else {
            return null;
        }
    }

    /**{@inheritDoc} */
	@Override
    public boolean removeVertex(final V v) {
        if (!getVertexMap().containsKey(v)) {
            return false;
        } else {
            // Edges are detached from the neighbours' sets before this vertex's entries go, so no
            // other vertex keeps an edge that points at it.
            for (Edge<V, E> incoming : getIncomingEdges(v)) {
                getOutgoingEdges(incoming.getStart()).remove(incoming);
            }
            for (Edge<V, E> outbound : getOutgoingEdges(v)) {
                getIncomingEdges(outbound.getEnd()).remove(outbound);
            }
            mInvVertexMap.remove(v);
            getVertexMap().remove(v);
            // cheat and be lazy for now
            mRoots = null;

            return true;
        }
    }

    /**{@inheritDoc} */
    @Override
    public boolean removeEdge(final Edge<V, E> theEdge) {
        boolean removed = getOutgoingEdges(theEdge.getStart()).remove(theEdge);
        // The non-short-circuit |= makes the incoming removal run even when the outgoing one
        // already succeeded.
        removed |= getIncomingEdges(theEdge.getEnd()).remove(theEdge);

        if (removed) {
            // cheat and be lazy for now
            mRoots = null;
        }

        return removed;
    }

    /**
     * Ignores labels and returns the first match; outgoing edges are scanned before incoming ones,
     * and the start test drops incoming edges except self-loops.
     */
    public Edge<V, E> findEdge(final V start, final V end) {
		for (Edge<V, E> incident : getIncidentEdges(start)) {
			if (incident.getEnd().equals(end) && incident.getStart().equals(start)) {
				return incident;
			}
		}
		return null;
	}

    @Override
    public Set<V> getRoots() {
        // Returns the cached set itself, so a caller that changes it changes what later calls
        // return until the next removal clears the cache.
        return mRoots != null
               ? mRoots
               : discoverRoots();
    }

    private Set<V> discoverRoots() {
        // Starts from every vertex and drops those with an incoming edge: edges a→b and b→c leave
        // {a}, while a cycle a→b→a leaves an empty set.
        mRoots = new HashSet<V>(getVertexMap().keySet());

        for (V vertex : getVertexMap().keySet()) {
            // if something has an incoming edge, then it isn't a root so lets remove it
            // from the list
            if (!getIncomingEdges(vertex).isEmpty()) {
                mRoots.remove(vertex);
            }
        }

        return mRoots;
    }


	/**{@inheritDoc} */
	@Override
    public Collection<Edge<V, E>> getOutgoingEdges(final V theVertex) {
		return getVertexMap().get(theVertex);
	}

    /**{@inheritDoc} */
    @Override
    public Edge<V, E> findEdge(final V theStart, final V theEnd, final E theLabel) {
        for (final Edge<V, E> aIncident : getIncidentEdges(theStart)) {
            if (aIncident.getEnd().equals(theEnd) && aIncident.getStart().equals(theStart)) {
                // A null label matches only a null label, so an unlabelled edge and a labelled one
                // between the same vertices stay distinct.
                if ((theLabel == null && aIncident.getLabel() == null)
                        || (theLabel != null && theLabel.equals(aIncident.getLabel()))) {
                    return aIncident;
                }
            }
        }

        return null;
    }
}
