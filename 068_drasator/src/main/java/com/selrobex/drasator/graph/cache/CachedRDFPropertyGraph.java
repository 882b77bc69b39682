package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.graph.impl.RDFProperty;
import com.selrobex.drasator.graph.impl.RDFPropertyGraph;
import com.selrobex.drasator.graph.impl.RDFVertex;
import com.selrobex.drasator.graph.impl.RDFVertexProperty;

import java.util.Iterator;

import com.drasator.stark.Resource;

/**
 * A property graph that caches vertices, edges and properties, tracks their cache state and
 * listens for vertex changes.
 */
public interface CachedRDFPropertyGraph
       extends RDFPropertyGraph<CachedRDFProperty<RDFProperty>, CachedRDFVertexProperty, CachedRDFVertex, CachedRDFEdge>,
               CacheChangeListener<CachedRDFVertex>, Cached{
    /**
     * Returns the cached vertex for the id or for the base vertex.
     */
    CachedRDFVertex cacheVertex(Resource theId);

    CachedRDFVertex cacheVertex(RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> theVertex);

    /**
     *
     * @return iterable over vertices created by {@code create}. These will remain in the Iterable even if subsequently
     * removed
     */
    Iterable<CachedRDFVertex> uncommittedVertices();

    /**
     *
     *
     * @param theFilterRemoved If true, previously removed vertices are ignored. If false, removed
     *                         vertices are returned.
     *
     * @return iterable over the retrieved vertices.
     */
    Iterable<CachedRDFVertex> cachedVertices(boolean theFilterRemoved);

    CachedRDFVertex lookupCachedVertex(Resource theId);

    Iterator<CachedRDFProperty<RDFProperty>> cachedProperties(boolean theFilterRemoved);

    void addCachedVertex(CachedRDFVertex theVertex);

    void removeCachedVertex(CachedRDFVertex theVertex);

    void removeCachedProperty(CachedRDFProperty<RDFProperty> theProperty);

    void open();

    void close();

    default boolean isClosed() {
        // Closed exactly when the graph's state is CLOSED.
        return getState() == State.CLOSED;
    }

}
