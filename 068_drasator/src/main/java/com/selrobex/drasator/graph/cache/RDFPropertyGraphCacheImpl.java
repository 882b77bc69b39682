/*
 * Writes a transaction's cached graph back to the base graph in one fixed order: graph properties
 * first, then each uncommitted vertex with its properties and outgoing edges. Elements in state
 * NEW are saved on the base graph and their properties are added directly. MODIFIED elements send
 * each property through the PropertySetter. REMOVED elements are deleted from the base graph and
 * then dropped from the cache. However flush ends, it reports back to the transaction cache
 * manager through endFlush, and queries run on the base graph provider's connection.
 */
package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.graph.impl.BaseRDFPropertyGraph;
import com.selrobex.drasator.graph.impl.RDFEdge;
import com.selrobex.drasator.graph.impl.RDFElement;
import com.selrobex.drasator.graph.impl.RDFProperty;
import com.selrobex.drasator.graph.impl.RDFVertex;
import com.selrobex.drasator.graph.impl.RDFVertexProperty;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Cached wrapper for <code>RDFPropertyGraph</code>
 */
public class RDFPropertyGraphCacheImpl implements RDFPropertyGraphCache {
    /**
     * The cached graph
     */
    private final CachedRDFPropertyGraph mCachedGraph;
    /**
     * The wrapped graph
     */
    private final BaseRDFPropertyGraph mBaseGraph;
    /**
     * Transaction cache implementation
     */
    private final TransationCacheManager mCacheManager;

    /**
     * Creates a new instance
     * @param theCachedGraph the cached graph
     * @param theBaseGraph the base graph
     * @param theManager the cache manager of the transaction
     *
     * */
    public RDFPropertyGraphCacheImpl(final CachedRDFPropertyGraph theCachedGraph,
                                     final BaseRDFPropertyGraph theBaseGraph,
                                     final TransationCacheManager theManager) {
        // The manager is kept only so that flush can call endFlush on it when it finishes.
        mCachedGraph = theCachedGraph;
        mBaseGraph = theBaseGraph;
        mCacheManager = theManager;
    }

    @Override
    public CachedRDFPropertyGraph getGraph() {
        return mCachedGraph;
    }

    @Override
    public Iterator<? extends CachedRDFElement<?, ?>> cachedElements() {
        // Built lazily: each cached vertex expands to itself, then its cached properties, then its
        // outgoing cached edges. Taking only OUT edges lists each edge once, under its source
        // vertex.
        Iterator<Iterator<? extends CachedRDFElement<?, ?>>> aIterators =
                Iterators.transform(mCachedGraph.cachedVertices(false).iterator(),
                                    aVertex -> {
                                        Iterator<? extends CachedRDFElement<?, ?>> aSingleton = Iterators.singletonIterator(aVertex);
                                        Iterator<? extends CachedRDFElement<?, ?>> aProperties = aVertex.cachedProperties(false);
                                        Iterator<? extends CachedRDFElement<?, ?>> aOutEdges =
                                                aVertex.cachedEdges(RDFEdge.Direction.OUT, Collections.emptySet(), false);

                                        return Iterators.concat(aSingleton, aProperties, aOutEdges);
                                    });
        return Iterators.concat(aIterators);
    }

    @Override
    public void flush(final Connection theFlushConnection, final PropertySetter theSetter) throws DrasatorException {
        // Exceptions of any kind, unchecked ones included, are wrapped in one DrasatorException.
        try {
            flushGraphProperties(theSetter);
            // Removed vertices are collected and dropped only after the loop, so the vertex
            // collection is not changed while it is being iterated.
            List<CachedRDFVertex> aToRemove = Lists.newArrayList();
            for (CachedRDFVertex aCachedVertex : mCachedGraph.uncommittedVertices()) {
                flushVertex(aCachedVertex, theSetter);
                if (aCachedVertex.getState() == Cached.State.REMOVED) {
                    aToRemove.add(aCachedVertex);
                }
            }
            aToRemove.forEach(mCachedGraph::removeCachedVertex);
        } catch (Exception e) {
            throw new DrasatorException("Exception during flushing the cache", e);
        } finally {
            // Runs on success and on failure alike, so the manager always takes this cache out of
            // its flushing set and later registrations stop replaying it.
            mCacheManager.endFlush(this);
        }
    }

    /**
     * Two overloads of flushVertexProperties are picked by the second argument: the base vertex
     * for a vertex that was just saved, the setter for an existing vertex.
     */
    protected void flushVertex(final CachedRDFVertex theCachedVertex, final PropertySetter theSetter) throws DrasatorException {
        switch (theCachedVertex.getState()) {
            case NEW:
                final RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> aRDFVertex = theCachedVertex.getElement();
                // The base vertex must exist before properties or edges can be attached to it.
                aRDFVertex.save(); // add needs explicit save
                // since the base vertex is just created, no need to deal with editing
                flushVertexProperties(theCachedVertex, aRDFVertex);
                flushEdges(theCachedVertex, theSetter);
                theCachedVertex.flushed();
                break;
            case MODIFIED:
                // existing base vertex -> properties go through the setter
                flushVertexProperties(theCachedVertex, theSetter);
                flushEdges(theCachedVertex, theSetter);
                theCachedVertex.flushed();
                break;
            case REMOVED:
                // Only the base vertex is deleted here; flush drops the cached vertex afterwards.
                theCachedVertex.getElement().remove();
                break;
            // no need to change UNMODIFIED vertices
        }
        // Reached for every state, UNMODIFIED and REMOVED included.
        theCachedVertex.flushed();
    }

    protected void flushEdges(final CachedRDFVertex theSource,
                              final PropertySetter theSetter) throws DrasatorException {
        // Only outgoing edges are walked, so each edge is flushed from its source vertex. Removed
        // edges are dropped from the cache after the loop to avoid changing the edge collection
        // while iterating it.
        Iterator<CachedRDFEdge> aEdgeIter =
                theSource.cachedEdges(RDFEdge.Direction.OUT,
                                      Collections.emptySet(),
                                      false);
        List<CachedRDFEdge> aToRemove = Lists.newArrayList();
        while (aEdgeIter.hasNext()) {
            CachedRDFEdge aEdge = aEdgeIter.next();
            flushEdge(aEdge, theSetter);
            if (aEdge.getState() == Cached.State.REMOVED) {
                aToRemove.add(aEdge);
            }
        }

        aToRemove.forEach(theSource::removeCachedEdge);
    }

    protected void flushEdge(final CachedRDFEdge theCachedEdge,
                             final PropertySetter theSetter) throws DrasatorException {
        // Same pattern as flushVertex: NEW saves the base edge and adds its properties directly,
        // MODIFIED goes through the setter, REMOVED deletes the base edge, and UNMODIFIED is left
        // untouched.
        switch (theCachedEdge.getState()) {
            case NEW:
                final RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> aNewEdge = theCachedEdge.getElement();
                aNewEdge.save();
                flushElementProperties(theCachedEdge, aNewEdge);
                theCachedEdge.flushed();
                break;
            case MODIFIED:
                flushElementProperties(theCachedEdge, theSetter);
                theCachedEdge.flushed();
                break;
            case REMOVED:
                theCachedEdge.getElement().remove();
                break;
            // no need to change UNMODIFIED edges
        }
    }


    /**
     * Path for an existing vertex. Each vertex property is passed to the setter, then that
     * property's own properties are flushed through the setter as well, because a vertex property
     * is itself a cached element.
     */
    protected void flushVertexProperties(final CachedRDFVertex theVertex, PropertySetter theSetter) throws DrasatorException {
        RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> aBaseVertex = theVertex.getElement();
        Iterator<CachedRDFVertexProperty> aCachedProperties = theVertex.cachedProperties(false);
        List<CachedRDFVertexProperty> aToRemove = Lists.newArrayList();
        while (aCachedProperties.hasNext()) {
            final CachedRDFVertexProperty aCachedProperty = aCachedProperties.next();
            theSetter.setProperty(aBaseVertex, aCachedProperty);
            flushElementProperties(aCachedProperty, theSetter);
            aCachedProperty.flushed();
            // The REMOVED check runs after flushed() has been called, and those properties are
            // dropped from the cache once the loop has ended.
            if (aCachedProperty.getState() == Cached.State.REMOVED) {
                aToRemove.add(aCachedProperty);
            }
        }
        aToRemove.forEach(theVertex::removeCachedProperty);
    }

    /**
     * Path for a freshly saved vertex. A REMOVED property was never written to the base graph, so
     * it is only dropped from the cache. Every other property is added with addProperty, and the
     * returned base property then receives the cached property's own properties.
     */
    protected void flushVertexProperties(final CachedRDFVertex theVertex,
                                         final RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theNewVertex) throws DrasatorException {
        Iterator<CachedRDFVertexProperty> aCachedProperties = theVertex.cachedProperties(false);
        List<CachedRDFVertexProperty> aToRemove = Lists.newArrayList();
        while (aCachedProperties.hasNext()) {
            final CachedRDFVertexProperty aCachedProperty = aCachedProperties.next();
            if (aCachedProperty.getState() == Cached.State.REMOVED) {
                aToRemove.add(aCachedProperty);
                continue;
            }
            final RDFVertexProperty<RDFProperty> aNewProperty = theNewVertex.addProperty(aCachedProperty.getProperty().key(),
                                                                                         aCachedProperty.getProperty().value());
            flushElementProperties(aCachedProperty, aNewProperty);
            aCachedProperty.flushed();
        }
        aToRemove.forEach(theVertex::removeCachedProperty);
    }

    /**
     * Used after a base element has just been created: every cached property is added with
     * addProperty and marked flushed, with no check of its state.
     */
    protected <P extends RDFProperty> void flushElementProperties(final CachedRDFElement<P, CachedRDFProperty<P>> theElement,
                                                                  final RDFElement<P> theNewBaseElement) throws DrasatorException {
        Iterator<? extends CachedRDFProperty<P>> aCachedProperties = theElement.cachedProperties(false);
        while (aCachedProperties.hasNext()) {
            final CachedRDFProperty<P> aCachedProperty = aCachedProperties.next();
            theNewBaseElement.addProperty(aCachedProperty.key(),
                                          aCachedProperty.value());
            aCachedProperty.flushed();
        }
    }

    /**
     * Unlike the direct overload, REMOVED properties are not marked flushed. They are passed to
     * the setter, which removes them, and are then dropped from the cache.
     */
    protected <P extends RDFProperty> void flushElementProperties(final CachedRDFElement<P, CachedRDFProperty<P>> theElement,
                                                                  final PropertySetter theSetter) throws DrasatorException {
        RDFElement<P> aBaseElement = theElement.getElement();
        Iterator<? extends CachedRDFProperty<P>> aCachedProperties = theElement.cachedProperties(false);
        List<CachedRDFProperty<P>> aToRemove = Lists.newArrayList();
        while (aCachedProperties.hasNext()) {
            final CachedRDFProperty<P> aCachedProperty = aCachedProperties.next();
            // REMOVED properties go through the setter, which removes them from the base element.
            // They are then dropped from the cache after the loop.
            if (aCachedProperty.getState() == Cached.State.REMOVED) {
                theSetter.setProperty(aBaseElement, aCachedProperty);
                aToRemove.add(aCachedProperty);
                continue;
            }
            theSetter.setProperty(aBaseElement, aCachedProperty);
            aCachedProperty.flushed();
        }
        aToRemove.forEach(theElement::removeCachedProperty);
    }

    /**
     * Graph properties are flushed before any vertex. The setter's graph overload handles NEW,
     * MODIFIED and REMOVED, and REMOVED entries are dropped from the cache after the loop.
     */
    protected void flushGraphProperties(PropertySetter theSetter) throws DrasatorException {
        Iterator<CachedRDFProperty<RDFProperty>> aCachedProperties = mCachedGraph.cachedProperties(false);
        List<CachedRDFProperty<RDFProperty>> aToRemove = Lists.newArrayList();
        while (aCachedProperties.hasNext()) {
            final CachedRDFProperty<RDFProperty> aCachedProperty = aCachedProperties.next();
            // As for element properties, REMOVED graph properties go through the setter, which
            // removes them from the base graph.
            theSetter.setProperty(mBaseGraph, aCachedProperty);
            aCachedProperty.flushed();
            if (aCachedProperty.getState() == Cached.State.REMOVED) {
                aToRemove.add(aCachedProperty);
            }
        }
        aToRemove.forEach(mCachedGraph::removeCachedProperty);
    }

    @Override
    public void close() {
        mCachedGraph.close();
    }

    @Override
    public boolean isEmpty() {
        // Graph properties are checked first, and the lazy element iterator is only built if there
        // are none.
        return !mCachedGraph.cachedProperties(false).hasNext() &&
               !cachedElements().hasNext();
    }

    @Override
    public void open() {
        // The cache counts as closed only while the cached graph is in state CLOSED; in any other
        // state open does nothing.
        if (isClosed()) {
            mCachedGraph.open();
        }
    }

    @Override
    public boolean isClosed() {
        return mCachedGraph.getState() == Cached.State.CLOSED;
    }

    @Override
    public Connection connection() {
        // The connection comes from the base graph's provider, so flush queries run on the same
        // connection as the cached graph's base.
        return mBaseGraph.getProvider().connection();
    }
}
