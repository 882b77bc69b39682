/*
 * Wraps a base RDF edge and its two cached endpoint vertices, and inherits property caching and
 * state tracking from the element base class. actualize rebinds a detached edge to a graph: the
 * source is actualized first, then any edge it already caches for the same base edge is reused,
 * and otherwise this edge is attached, copied if either endpoint object changed. remove and
 * setModified reach the vertices: a NEW edge is dropped from both, and other edges go through the
 * source.
 */
package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.impl.RDFEdge;
import com.selrobex.drasator.graph.impl.RDFProperty;
import com.selrobex.drasator.graph.impl.RDFPropertyGraph;
import com.selrobex.drasator.graph.impl.RDFVertexProperty;
import com.selrobex.drasator.graph.impl.SimpleRDFProperty;

import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

class CachedRDFEdgeImpl
    extends CachedRDFElementImpl<RDFProperty, CachedRDFProperty<RDFProperty>>
    implements CachedRDFEdge {

    private final CachedRDFVertex mCachedSource;
    private final CachedRDFVertex mCachedDestination;

    CachedRDFEdgeImpl(RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> theEdge,
                      CachedRDFVertex theSource, CachedRDFVertex theDestination,
                      State theState) {
        super(theEdge, theState);
        mCachedSource = theSource;
        mCachedDestination = theDestination;
    }

    /**
     * The base container is the edge given to the constructor, so this cast recovers it with its
     * edge type.
     */
    private RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> getBaseEdge() {
        return (RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>)mBaseContainer;
    }

    @Override
    public RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> getElement() {
        return getBaseEdge();
    }

    @Override
    public CachedRDFEdge actualize(RDFPropertyGraph<?, ?, ?, ?> theGraph) {
        // Only detached edges need rebinding; an attached edge is returned as it is.
        if (!isDetached()) return this;
        CachedRDFPropertyGraph aGraph = (CachedRDFPropertyGraph)theGraph;
        CachedRDFVertex aSource = source().actualize(aGraph);

        // Asking the actualized source first avoids a second cached copy of the same base edge.
        CachedRDFEdge aCurrent = aSource.lookupCachedEdge(getBaseEdge());
        if (aCurrent == null) {
            aCurrent = attach(aGraph, aSource);
            return aCurrent;
        }
        else if (!aCurrent.isUnmodified()) {
            return aCurrent;
        }
        else {
            return aCurrent;
        }
    }

    private CachedRDFEdge attach(CachedRDFPropertyGraph theGraph, CachedRDFVertex theActualizedSource) {
        CachedRDFEdge aEdge = this;
        setUnmodified();
        CachedRDFVertex aDestination = destination().actualize(theGraph);
        // Identity comparison: if actualization returned different vertex objects for either end,
        // this instance still points at the old ones, so a new edge over the same base edge is
        // built with the actualized endpoints.
        if (theActualizedSource != source() || aDestination != destination()) {
            aEdge =
               new CachedRDFEdgeImpl(getBaseEdge(),
                                          theActualizedSource,
                                          aDestination,
                                          State.UNMODIFIED);
            // It is up to the parent whether to accept the actualized edge, so we'll forget about the
            // detached one.
            theActualizedSource.removeCachedEdge(aEdge);
            aDestination.removeCachedEdge(aEdge);
        }

        // Both endpoints register the edge so it can be found from either side.
        theActualizedSource.addCachedEdge(aEdge);
        aDestination.addCachedEdge(aEdge);
        return aEdge;
    }

    @Override
    public IRI predicateIri() {
        return getBaseEdge().predicateIri();
    }

    @Override
    public CachedRDFVertex source() {
        return mCachedSource;
    }

    @Override
    public CachedRDFVertex destination() {
        return mCachedDestination;
    }

    @Override
    CachedRDFProperty<RDFProperty> createCachedProperty(RDFProperty theProperty, Cached.State theState) {
        return new CachedRDFPropertyImpl<RDFProperty>(theProperty, theState);
    }

    @Override
    RDFProperty createNewBaseProperty(IRI theKey, Literal theValue) {
        return new SimpleRDFProperty(theKey, theValue);
    }


    @Override
    public void remove()
            throws
            DrasatorException {
        if (isRemoved()) return;
        // A NEW edge has nothing stored in the base graph, so it is just dropped from both
        // vertices' caches; any other edge is reported to the source only.
        if (mState == State.NEW) {
            // Don't notify the vertices. Just drop this edge from them.
            source().removeCachedEdge(this);
            destination().removeCachedEdge(this);
        }
        else {
            source().notifyRemoved(this);
        }
        setRemoved();
    }

    @Override
    public void setModified() {
        // A NEW edge keeps its state and does not touch its vertices.
        if(isNew()) {
            return;
        }
        if (source().isUnmodified()) {
            // This marks source as MODIFIED, and also performs similar operation to this method
            // (i.e., propagates modified state to linked vertex, which should trigger destination vertex
            // to be marked modified, and so forth.
            source().notifyModified(this);
        }
        // After the source has been told, the base rule applies: UNMODIFIED becomes MODIFIED, and
        // any other state goes through assertModifiable.
        super.setModified();
    }

    @Override
    public String toString() {
        StringBuilder aBuilder = new StringBuilder();
        aBuilder.append("Cached edge[").append(mState).append("]:").append(getLabel()).append(" ID=").append(getId());
        aBuilder.append("\nSrc:").append(source().getId());
        aBuilder.append("\nDest:").append(destination().getId());
        return aBuilder.toString();
    }
}
