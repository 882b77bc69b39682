/*
 * Gremlin edge wrapper around an RDF edge. Id, label and endpoints are read through getBaseEdge(),
 * which re-resolves the stored RDF edge against the graph's current base graph on every call.
 * Endpoints come back as fresh vertex wrappers, and property reads and writes come from the shared
 * element base class.
 */
package com.selrobex.drasator.gremlin.structure;

import com.selrobex.drasator.graph.impl.RDFEdge;

import java.util.Iterator;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;
import org.apache.tinkerpop.gremlin.structure.util.wrapped.WrappedEdge;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;

public final class DrasatorEdge extends DrasatorElement<RDFEdge<?, ?>> implements Edge, WrappedEdge<RDFEdge<?, ?>> {
    public DrasatorEdge(final DrasatorGraph theGraph, final RDFEdge<?, ?> theBaseEdge) {
        super(theGraph, theBaseEdge);
    }

    @Override
    public Object id() {
        return getBaseEdge().getId();
    }

    @Override
    public String label() {
        return getBaseEdge().getLabel();
    }

    /**
     * Passes true for theRemovePrevious, so the base element is asked to drop earlier values of
     * the key before the new one is stored.
     */
    @Override
    public <V> Property<V> property(final String key, final V value) {
        return this.property(key, value, true);
    }

    @Override
    public Iterator<Vertex> vertices(final Direction direction) {
        // BOTH, the only remaining direction, yields the out vertex first and then the in vertex.
        switch (direction) {
            case OUT:
                return IteratorUtils.<Vertex>of(outVertex());
            case IN:
                return IteratorUtils.<Vertex>of(inVertex());
            default:
                return IteratorUtils.<Vertex>of(outVertex(), inVertex());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <V> Iterator<Property<V>> properties(String... propertyKeys) {
        // The double cast reinterprets the base class's wildcard iterator as
        // Iterator<Property<V>>; the elements are DrasatorProperty instances either way.
        return (Iterator<Property<V>>) (Iterator<?>) super.properties(propertyKeys);
    }

    @Override
    public RDFEdge<?, ?> getBaseEdge() {
        // Unlike DrasatorElement.getBaseElement(), the actualized edge is not stored back, so each
        // call resolves it again.
        return mBaseElement.actualize(mGraph.getBaseGraph());
    }

    @Override
    public String toString() {
        return StringFactory.edgeString(this);
    }

    /**
     * Builds a new wrapper on each call; it equals earlier ones through id-based equals, not
     * through identity.
     */
    @Override
    public Vertex outVertex() {
        return new DrasatorVertex(mGraph, getBaseEdge().source());
    }

    @Override
    public Vertex inVertex() {
        return new DrasatorVertex(mGraph, getBaseEdge().destination());
    }

    public static final class Features extends DrasatorElement.Features implements Graph.Features.EdgeFeatures {
        private final Graph.Features.EdgePropertyFeatures edgePropertyFeatures = new DrasatorEdgePropertyFeatures();

        @Override
        public Graph.Features.EdgePropertyFeatures properties() {
            return edgePropertyFeatures;
        }
    }

    public static class DrasatorEdgePropertyFeatures extends DrasatorProperty.DrasatorPropertyFeatures implements Graph.Features.EdgePropertyFeatures {
    }
}
