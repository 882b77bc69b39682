/*
 * Adapts an RDF-backed vertex to the TinkerPop Vertex interface. Property reads and writes go to
 * the graph's computer view when one is set. Otherwise keys are mapped to IRIs through the graph
 * schema and resolved on the base vertex, and each result is wrapped as a DrasatorVertexProperty.
 * Edges and neighbouring vertices come lazily from the base vertex's edge iterators, with the
 * TinkerPop Direction mapped to RDFEdge.Direction. Store writes open a read-write transaction
 * first, and checked store exceptions are rethrown unchecked.
 */
package com.selrobex.drasator.gremlin.structure;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.impl.RDFEdge;
import com.selrobex.drasator.graph.impl.RDFVertex;
import com.selrobex.drasator.graph.impl.RDFVertexProperty;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;
import org.apache.tinkerpop.gremlin.structure.util.wrapped.WrappedVertex;
import com.drasator.stark.IRI;

public class DrasatorVertex extends DrasatorElement<RDFVertex<?, ?>> implements Vertex, WrappedVertex<RDFVertex<?, ?>> {

    /**
     * Null starting value for the edge result in addEdge.
     */
    public static final Edge UNKNOWN_EDGE = null;

    public DrasatorVertex(DrasatorGraph theGraph, RDFVertex<?,?> theVertex) {
        super(theGraph, theVertex);
    }

    @Override
    public Object id() {
        return getBaseVertex().getId();
    }

    @Override
    public String label() {
        return getBaseVertex().getLabel();
    }

    @Override
    public <V> VertexProperty<V> property(String key) {
        assertNotRemoved();

        // With a computer view set, reads are answered from its in-memory properties and the store
        // is not touched. A single lookup cannot choose between several values for one key, so two
        // or more values throw.
        if (mGraph.getComputerView() != null) {
            List<VertexProperty<?>> aPropListInMem = mGraph.getComputerView().getProperty(this, key);
            if (aPropListInMem.size() == 0) {
                return VertexProperty.empty();
            }
            else if (aPropListInMem.size() == 1) {
                return (VertexProperty<V>) aPropListInMem.get(0);
            }
            else {
                throw Vertex.Exceptions.multiplePropertiesExistForProvidedKey(key);
            }
        }

        // The store is queried by IRI only, so the TinkerPop key string is first translated
        // through the graph schema.
        IRI aPropIRI = mGraph.schema().toIRI(key);
        try {
            @SuppressWarnings("unchecked")
            RDFVertexProperty<?> aProp = getBaseVertex().property(aPropIRI);
            // A null from the base vertex means the key is absent; TinkerPop callers expect the
            // empty property rather than null.
            if (aProp == null) {
                return VertexProperty.empty();
            }
            else {
                return new DrasatorVertexProperty<>(this, aProp);
            }
        } catch (DrasatorException e) {
            throw new RuntimeDrasatorException("Error while fetching property", e);
        }
    }

    @Override
    public <V> Iterator<VertexProperty<V>> properties(String... propertyKeys) {

        assertNotRemoved();

        if (mGraph.getComputerView() != null) {
            // The view returns wildcard-typed properties, so the cast has to pass through
            // Iterator<?> to reach the caller's V.
            return (Iterator<VertexProperty<V>>) (Iterator<?>) mGraph
                    .getComputerView().getProperties(this, propertyKeys)
                    .stream().iterator();
        }

        // Without a computer view the store-backed lookup is used; _properties itself never
        // consults the view.
        return _properties(propertyKeys);
    }

    <V> Iterator<VertexProperty<V>> _properties(String ... propertyKeys) {

        assertNotRemoved();

        // Collecting IRIs in a set collapses repeated keys, so properties("name", "name") asks the
        // store for one IRI.
        ImmutableSet.Builder<IRI> aIRISet = ImmutableSet.builder();
        for (String aPropKey : propertyKeys) {
            aIRISet.add(mGraph.schema().toIRI(aPropKey));
        }

        try {
            Set<IRI> aKeySet = aIRISet.build();
            // An empty key set means every property, matching TinkerPop's properties() with no
            // arguments.
            Iterator<? extends RDFVertexProperty<?>> aRDFPropIter = (aKeySet.size() == 0)
                    ? getBaseVertex().propertyIterator()
                    : getBaseVertex().propertyIterator(aKeySet);

            // The transform is lazy, and each wrapper is built as the caller advances. The catch
            // below covers only exceptions raised while the iterator is being created.
            return Iterators.transform(aRDFPropIter,
                    aRDFProp -> new DrasatorVertexProperty<>(DrasatorVertex.this, aRDFProp)
            );
        } catch (DrasatorException e) {
            throw new RuntimeDrasatorException("Error fetching vertex properties", e);
        }
    }

    @Override
    public <V> VertexProperty<V> property(String key, V value) {
        // Plain two-argument writes default to single cardinality.
        return property(VertexProperty.Cardinality.single, key, value);
    }

    public <V> VertexProperty<V> property(String key, V value, Object... keyValues) {
        return property(VertexProperty.Cardinality.single, key, value, keyValues);
    }

    @Override
    public <V> VertexProperty<V> property(VertexProperty.Cardinality cardinality, String key, V value, Object... keyValues) {
        assertNotRemoved();

        // An invalid key or value is rejected before anything is staged or written.
        ElementHelper.validateProperty(key, value);

        // Property ids are generated by the store, so a T.id among the meta-property pairs is
        // refused.
        if (ElementHelper.getIdValue(keyValues).isPresent()) {
            throw VertexProperty.Exceptions.userSuppliedIdsNotSupported();
        }

        // TinkerPop applies the cardinality rules here. A present result is an existing property
        // that already satisfies the request, and it is returned without a write.
        Optional<VertexProperty<V>> optVertexProp = ElementHelper.stageVertexProperty(this, cardinality, key, value, keyValues);
        if (optVertexProp.isPresent()) {
            return optVertexProp.get();
        }

        if (mGraph.getComputerView() != null) {
            VertexProperty<V> aVertexProp = (VertexProperty) mGraph.getComputerView().addProperty(this, key, value);
            ElementHelper.attachProperties(aVertexProp, keyValues);
            return aVertexProp;
        }

        // The IRI is resolved before the transaction opens; readWrite makes sure a transaction is
        // active for the store write.
        IRI keyIri = mGraph.schema().toIRI(key);

        mGraph.tx().readWrite();

        try {
            @SuppressWarnings("unchecked")
            RDFVertexProperty<?> aProperty =
                    getBaseVertex().addProperty(keyIri, PropertyGraphSchema.toLiteral(value));

            @SuppressWarnings("unchecked")
            VertexProperty<V> aVertexProp = new DrasatorVertexProperty<V>(this, aProperty);

            // Meta-properties are attached once the property exists. For example, property("name",
            // "x", "since", 2010) adds "since" to the new "name" property.
            ElementHelper.attachProperties(aVertexProp, keyValues);

            return aVertexProp;
        } catch (DrasatorException e) {
            throw new RuntimeDrasatorException("Error trying to create a vertex property", e);
        }
    }

    @Override
    public Iterator<Edge> edges(Direction direction, String... edgeLabels) {

        // No labels means every edge in the direction; otherwise the base vertex filters by the
        // given labels.
        if(edgeLabels.length == 0) {
            return Iterators.transform(getBaseVertex().edges(mapDirection(direction)),
                                       aBaseEdge -> new DrasatorEdge(mGraph, aBaseEdge));
        }

        return Iterators.transform(getBaseVertex().edgesByLabel(mapDirection(direction), edgeLabels),
                                   aBaseEdge -> new DrasatorEdge(mGraph, aBaseEdge));
    }

    private static RDFEdge.Direction mapDirection(Direction theDirection) {
        // Only IN and OUT have their own case, so BOTH falls to the default.
        switch (theDirection) {
            case IN:
                return RDFEdge.Direction.IN;
            case OUT:
                return RDFEdge.Direction.OUT;
            default:
                return RDFEdge.Direction.BOTH;
        }
    }

    @Override
    public Iterator<Vertex> vertices(final Direction direction, final String... edgeLabels) {
        mGraph.tx().readWrite();

        // just get all edges and return their vertices
        if (edgeLabels.length == 0) {
            // Each edge yields the endpoint that is not this vertex, wrapped lazily as next() is
            // called.
            return new Iterator<Vertex>() {
                Iterator<? extends RDFEdge<?, ?>> aEdgeIter = getBaseVertex().edges(mapDirection(direction));
                @Override
                public boolean hasNext() {
                    return aEdgeIter.hasNext();
                }

                @Override
                public Vertex next() {
                    return new DrasatorVertex(mGraph, getOtherVertex(aEdgeIter.next()));
                }
            };
        }
        else {
            // One lazy iterator per label, concatenated in label order. A label passed twice
            // yields its neighbours twice.
            Iterator<Iterator<Vertex>> aIterators =

                    Iterators.transform(Iterators.forArray(edgeLabels),
                                        aLabel -> verticesByLabel(direction, aLabel)
                    );

            return Iterators.concat(aIterators);
        }
    }

    private Iterator<Vertex> verticesByLabel(Direction direction, String theEdgeLabel) {

        Iterator<? extends RDFEdge<?, ?>> aEdges = getBaseVertex().edgesByLabel(mapDirection(direction), theEdgeLabel);

        return Iterators.transform(aEdges,
                                   aEdge -> (Vertex) new DrasatorVertex(mGraph, getOtherVertex(aEdge)));
    }



    @Override
    public Edge addEdge(String theLabel, Vertex inVertex, Object... keyValues) {
        // A null target fails before the removed check, so it is reported even on a removed
        // vertex.
        if (inVertex == null) {
            throw Graph.Exceptions.argumentCanNotBeNull("vertex");
        }

        if(mRemoved) {
            throw Element.Exceptions.elementAlreadyRemoved(Vertex.class, id());
        }

        ElementHelper.validateLabel(theLabel);

        // The key-value varargs are gathered into a map so T.id can be looked up directly.
        Map<Object, Object> aPropertyMap = DrasatorElementHelper.sanitizeProperties(keyValues);

        if (aPropertyMap.containsKey(T.id)) {
            throw Vertex.Exceptions.userSuppliedIdsNotSupported();
        }

        Edge aEdge = UNKNOWN_EDGE;
        try {
            aEdge = addEdgeWithProperties(theLabel, inVertex, aPropertyMap);
        } catch (Exception e) {
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones in RuntimeException.
            Throwables.propagate(e);
        }

        return aEdge;
    }

    /**
     * The target must be a DrasatorVertex, and any other Vertex fails the cast. Properties are
     * attached only after the edge exists in the store.
     */
    Edge addEdgeWithProperties(String theLabel, Vertex theInVertex, Map<Object, Object> thePros) throws DrasatorException {
        // The transaction opens before the store is touched. The raw RDFVertex casts below let
        // addEdge accept the wildcard-typed vertices.
        mGraph.tx().readWrite();
        RDFVertex aDestVertex = ((DrasatorVertex) theInVertex).getBaseVertex();
        RDFEdge<?, ? extends RDFVertexProperty<?>> rdfEdge = ((RDFVertex) getBaseVertex()).addEdge(aDestVertex, theLabel);
        DrasatorEdge aNewEdge = new DrasatorEdge((DrasatorGraph) graph(), rdfEdge);

        DrasatorElementHelper.attachProperties(aNewEdge, false, thePros);

        return aNewEdge;
    }

    /**
     * The source is compared with this base vertex. On a self-loop both ends match, so the
     * destination is returned, which is this vertex again.
     */
    private RDFVertex<?, ?> getOtherVertex(RDFEdge<?, ?> theEdge) {
        return theEdge.source().equals(getBaseVertex())
               ? theEdge.destination()
               : theEdge.source();
    }

    @Override
    public String toString() {
        return StringFactory.vertexString(this);
    }

    @Override
    public RDFVertex<?, ?> getBaseVertex() {
        // The stored element is re-actualized against the graph's current base graph on every
        // call, so callers always get a handle bound to that graph.
        return mBaseElement.actualize(mGraph.getBaseGraph());
    }

    /**
     * Meta-properties are advertised but multi-properties are not, which agrees with property(key)
     * throwing when a key has several values.
     */
    public static final class Features extends DrasatorElement.Features implements Graph.Features.VertexFeatures {
        private final Graph.Features.VertexPropertyFeatures vertexPropertyFeatures = new DrasatorVertexProperty.Features();

        @Override
        public Graph.Features.VertexPropertyFeatures properties() {
            return vertexPropertyFeatures;
        }

        @Override
        public boolean supportsMetaProperties() {
            return true;
        }

        @Override
        public boolean supportsMultiProperties() {
            return false;
        }

    }
}
