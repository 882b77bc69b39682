/*
 * Concrete vertex that hands saving and edge lookup to DrasatorPrimitives and keeps its properties
 * in a container picked by the constructor used. The constructors chain down to the base element:
 * an id alone gets DEFAULT_LABEL, and an id with a label gets an InGraphRDFVertexPropertyContainer
 * for that id and graph. A preloaded multimap is paired with such a graph container through a
 * CachedPropertyContainer, and the last constructor accepts any mutable container. Adding an edge
 * builds and saves it at once, so a returned edge has already gone through save.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.MutablePropertyContainer;
import com.selrobex.drasator.graph.collections.Multimap;
import com.selrobex.drasator.graph.memory.CachedPropertyContainer;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;

import java.util.Iterator;

public final class RDFVertexImpl extends RDFElementImpl<RDFVertexProperty<RDFProperty>> implements RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>{

    RDFVertexImpl(final Resource theId, final RDFPropertyGraph<?, ?, ?, ?> theRDFGraph) {
        this(theId, DEFAULT_LABEL, theRDFGraph);
    }

    RDFVertexImpl(final Resource theId, final String theLabel, final RDFPropertyGraph<?, ?, ?, ?> theRDFGraph) {
        this(theId, theLabel, new InGraphRDFVertexPropertyContainer(theId, theRDFGraph), theRDFGraph);
    }

    /**
     * This is the form RDFVertexWithPropertiesIterator uses, passing the properties it already
     * gathered from query bindings. The graph-backed container is still built for the same id
     * alongside them.
     */
    RDFVertexImpl(final Resource theId, final String theLabel, final Multimap<IRI, RDFVertexProperty<RDFProperty>> theRDFVertexProperties, final RDFPropertyGraph<?, ?, ?, ?> theRDFGraph) {
        super(theId, theRDFGraph, theLabel, new CachedPropertyContainer<>(theRDFVertexProperties, new InGraphRDFVertexPropertyContainer(theId, theRDFGraph)));
    }

    /**
     * Takes a ready-made property container as is, with no wrapping.
     */
    RDFVertexImpl(final Resource theUriId, final String theLabel, final MutablePropertyContainer<IRI, Literal, RDFVertexProperty<RDFProperty>> theVertexPropOps, final RDFPropertyGraph<?, ?, ?, ?> theRDFGraph) {
        super(theUriId, theRDFGraph, theLabel, theVertexPropOps);
    }

    @Override
    public void save() throws DrasatorException {
        // Persisting is delegated whole to DrasatorPrimitives.addVertex with this vertex.
        DrasatorPrimitives.addVertex(this);
    }

    @Override
    public Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> edges(final RDFEdge.Direction theDirection) {
        return DrasatorPrimitives.edges(this, theDirection);
    }

    @Override
    public Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> edgesByLabel(final RDFEdge.Direction theDirection, final String... theLabel) {
        Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> edgesIter = DrasatorPrimitives.edges(this, theDirection, theLabel);
        // Null entries from DrasatorPrimitives.edges are dropped here, so callers never see a null
        // edge. edges() applies no such filter.
        return Iterators.filter(edgesIter, Predicates.notNull());
    }

    @Override
    public <D extends RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>> RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> addEdge(final D theDest, final String theLabel) throws DrasatorException {
        // The edge's own property comes from the graph schema for theLabel. The cast means theDest
        // must be an RDFVertexImpl, or a ClassCastException is thrown before any edge exists.
        final RDFEdgeImpl anEdge = RDFEdgeImpl.newInstance(this, mRDFGraph.schema().newEdgeProp(theLabel), (RDFVertexImpl) theDest, theLabel, mRDFGraph);
        // The edge is saved before it is returned. If save throws DrasatorException, no edge is
        // returned.
        anEdge.save();
        return anEdge;
    }

    /**
     * The constructors are package-private, so code outside this package creates vertices through
     * these factories.
     */
    public static RDFVertexImpl newInstance(final Resource theId, final RDFPropertyGraph<?, ?, ?, ?> theGraph) {
        return new RDFVertexImpl(theId, theGraph);
    }

    public static RDFVertexImpl newInstance(final Resource theId, final String theLabel, final RDFPropertyGraph<?, ?, ?, ?> theGraph) {
        return new RDFVertexImpl(theId, theLabel, theGraph);
    }
}
