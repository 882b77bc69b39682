/*
 * Represents a vertex stored in an RDF property graph. It keeps its properties in a property
 * container, while persisting the vertex and finding its edges are delegated to
 * DrasatorPrimitives. The constructors chain from the simplest to the most complete. A vertex
 * built only from an id gets DEFAULT_LABEL and a container that reads properties from the graph by
 * that id. Preloaded properties are wrapped in a CachedPropertyContainer, backed by an in-graph
 * container for the same id. addEdge builds the edge from the graph schema's edge property for the
 * label and saves it right away.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.MutablePropertyContainer;
import com.selrobex.drasator.graph.collections.Multimap;
import com.selrobex.drasator.graph.memory.CachedPropertyContainer;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;

import java.util.Iterator;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;

/**
 *
 * A Vertex contains an Id and arbitrary key-values:
 *
 * [id]:
 *  - property_1
 *  - property_2
 *  ..
 *
 *  For example: If the id is person1 a resulting RDFVertex in turtle format would look like:
 *  :person1
 *    a :vertex ;
 *    :label "person" ;
 *    :foreName "James" ;
 *    sp:edge [
 *    ] ;
 */

public final class RDFVertexImpl extends RDFElementImpl<RDFVertexProperty<RDFProperty>>
                                 implements RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> {

    /**
     * Uses the label "vertex" from RDFVertex.DEFAULT_LABEL when no label is given.
     */
    RDFVertexImpl(Resource theId, RDFPropertyGraph<?, ?, ?, ?> theRDFGraph) {
        this(theId, DEFAULT_LABEL, theRDFGraph);
    }

    RDFVertexImpl(Resource theId, String theLabel, RDFPropertyGraph<?,?,?,?> theRDFGraph) {
        // No properties are preloaded here, so the container looks them up in the graph under
        // theId.
        this(theId, theLabel, new InGraphRDFVertexPropertyContainer(theId, theRDFGraph), theRDFGraph);
    }

    /**
     * Used when the properties were already collected, as RDFVertexWithPropertiesIterator does.
     * The multimap is combined with an in-graph container for the same id.
     */
    RDFVertexImpl(Resource theId, String theLabel, Multimap<IRI, RDFVertexProperty<RDFProperty>> theProperties, RDFPropertyGraph<?,?,?,?> theRDFGraph) {
        super(theId, theRDFGraph, theLabel,
              new CachedPropertyContainer<>(theProperties, new InGraphRDFVertexPropertyContainer(theId, theRDFGraph)));
    }

    /**
     * The caller's container is used as given, with no caching or in-graph wrapper added.
     */
    RDFVertexImpl(Resource theUriId, String theLabel,
                  MutablePropertyContainer<IRI, Literal, RDFVertexProperty<RDFProperty>> theProperties,
                  RDFPropertyGraph<?,?,?,?> theRDFGraph) {
        super(theUriId, theRDFGraph, theLabel, theProperties);
    }

    @Override
    public void save() throws DrasatorException {
        // Writing the vertex is left entirely to DrasatorPrimitives; nothing else is persisted
        // here.
        DrasatorPrimitives.addVertex(this);
    }

    @Override
    public Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> edges(RDFEdge.Direction theDir) {
        return DrasatorPrimitives.edges(this, theDir);
    }

    @Override
    public Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> edgesByLabel(RDFEdge.Direction theDirection, String... theLabel) {
        Iterator<? extends RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> edgesIter = DrasatorPrimitives.edges(this,
                                                                                                                    theDirection,
                                                                                                                    theLabel);
        // Null entries in the primitive's result are dropped, so callers only ever see real edges.
        return Iterators.filter(edgesIter, Predicates.notNull());
    }

    @Override
    public <D extends RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>> RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> addEdge(D theDest, String theLabel) throws DrasatorException {
        // theDest must be an RDFVertexImpl, or the cast throws ClassCastException. The schema maps
        // the label to the edge's property.
        RDFEdgeImpl anEdge = RDFEdgeImpl.newInstance(this,
                                                     mRDFGraph.schema().newEdgeProp(theLabel),
                                                     (RDFVertexImpl)theDest,
                                                     theLabel,
                                                     mRDFGraph);
        // The edge is written to the graph before it is returned, so the caller does not need to
        // call save.
        anEdge.save();
        return anEdge;
    }

    public static RDFVertexImpl newInstance(Resource theId, RDFPropertyGraph<?,?,?,?> theGraph) {
        return new RDFVertexImpl(theId, theGraph);
    }

    public static RDFVertexImpl newInstance(Resource theId, String theLabel, RDFPropertyGraph<?,?,?,?> theGraph) {
        return new RDFVertexImpl(theId, theLabel, theGraph);
    }
}
