/*
 * Declares the cached vertex that CachedRDFPropertyGraphImpl works with: a wrapper around a base
 * vertex that also holds the cached edges whose source it is, along with its cached vertex
 * properties. It listens for modifications of those properties and edges, and the graph calls it
 * to look up, cache and list edges.
 */
package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.graph.impl.RDFEdge;
import com.selrobex.drasator.graph.impl.RDFProperty;
import com.selrobex.drasator.graph.impl.RDFPropertyGraph;
import com.selrobex.drasator.graph.impl.RDFVertex;
import com.selrobex.drasator.graph.impl.RDFVertexProperty;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

public interface CachedRDFVertex
        extends RDFVertex<CachedRDFProperty<RDFProperty>, CachedRDFVertexProperty>,
                CachedRDFElement<RDFVertexProperty<RDFProperty>, CachedRDFVertexProperty>,
                CachedVertexPropertyModificationListener,
                CachedEdgeModificationListener {

    @Override
    public RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> getElement();

    public Iterator<CachedRDFEdge> cachedEdges(final RDFEdge.Direction theDirection,
                                               final Set<String> theLabels,
                                               final boolean theFilterRemoved);

    /**
     * The graph calls this on each vertex with Direction.OUT and an empty label list to collect
     * all new edges.
     */
    public Iterator<CachedRDFEdge> newEdges(final RDFEdge.Direction theDirection,
                                            final Collection<String> theLabels);

    public CachedRDFVertexProperty lookupCachedProperty(final IRI theKey, final Literal theValue);

    public CachedRDFEdge lookupCachedEdge(final RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> theEdge);

    /**
     * The graph calls this on the edge's source vertex after caching that vertex, passing the
     * edge's state.
     */
    public CachedRDFEdge cacheEdge(final RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> theEdge, final State theState);

    public void addCachedEdge(final CachedRDFEdge theEdge);

    public void removeCachedEdge(final CachedRDFEdge theEdge);

    public void addCachedVertexProperty(final CachedRDFVertexProperty theProperty);

    public CachedRDFPropertyGraph getCachedGraph();

    @Override
    public CachedRDFVertex actualize(final RDFPropertyGraph<?, ?, ?, ?> theGraph);
}
