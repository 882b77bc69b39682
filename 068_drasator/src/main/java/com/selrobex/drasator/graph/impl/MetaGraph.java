/*
 * Stands in as the metadata graph of a property graph and carries only an identifier, the schema
 * and a connection provider. Every vertex, edge and property operation throws
 * UnsupportedOperationException. vertexCount reports zero and getMetaGraph returns null, so a
 * caller walking from a graph to its meta-graph stops here. The identifier is derived once at
 * construction from the owning graph's local name.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.ConnectionProvider;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;

import java.util.Iterator;
import java.util.Set;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;

final class MetaGraph implements BaseRDFPropertyGraph {

    /**
     * A connection provider
     */
    private ConnectionProvider mConnectionProvider;

    /**
     * Holds the derived IRI computed in the constructor, not the IRI passed in; getId returns this
     * derived value.
     */
    private final IRI mGraphId;
    private final PropertyGraphSchema mGraphSchema;

    public MetaGraph(ConnectionProvider theConnProvider, PropertyGraphSchema theGraphSchema, IRI theGraphId) {
        mConnectionProvider = theConnProvider;
        mGraphSchema = theGraphSchema;
        // Reads mGraphSchema, so the schema must be assigned on the line before; a null schema or
        // graph id throws NullPointerException here.
        mGraphId = mGraphSchema.newMetaGraphIRI(theGraphId.getLocalName());
    }

    @Override
    public PropertyGraphSchema schema() {
        return mGraphSchema;
    }

    @Override
    public Iterator<RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>> vertices() {
        throw new UnsupportedOperationException("Meta-graph does not support vertices.");
    }

    @Override
    public Iterator<RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>> vertices(Set<Resource> theIRIs) {
        throw new UnsupportedOperationException("Meta-graph does not support vertices.");
    }

    @Override
    public Iterator<RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> edges() {
        throw new UnsupportedOperationException("Meta-graph does not support edges.");
    }

    @Override
    public Iterator<RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> edges(Set<Resource> theIRIs) {
        throw new UnsupportedOperationException("Meta-graph does not support edges.");
    }

    @Override
    public RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> addVertex(Resource theId, String theLabel) throws DrasatorException {
        throw new UnsupportedOperationException("Meta-graph does not support vertices.");
    }

    @Override
    public RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> addVertex(String theLabel) throws DrasatorException {
        throw new UnsupportedOperationException("Meta-graph does not support vertices.");
    }

    @Override
    public long vertexCount() {
        // Returns zero instead of throwing, unlike vertices(), so code that only counts can treat
        // a meta-graph as empty.
        return 0;
    }

    @Override
    public BaseRDFPropertyGraph getMetaGraph() {
        // There is no meta-graph above this one, so callers must check for null before using the
        // result.
        return null;
    }

    @Override
    public ConnectionProvider getProvider() {
        return mConnectionProvider;
    }

    @Override
    public void setProvider(ConnectionProvider theProvider) {
        // Replaces the provider that getProvider hands out from then on.
        this.mConnectionProvider = theProvider;
    }

    @Override
    public IRI getId() {
        return mGraphId;
    }

    @Override
    public RDFProperty addProperty(IRI theKey, Literal theVal) throws DrasatorException {
        // This and each other property method below throws the same way before touching any store.
        throw new UnsupportedOperationException("Meta-graph does not support properties.");
    }

    @Override
    public void removeProperty(IRI theKey) throws DrasatorException {
        throw new UnsupportedOperationException("Meta-graph does not support properties.");
    }

    @Override
    public RDFProperty property(IRI theKey) throws DrasatorException {
        throw new UnsupportedOperationException("Meta-graph does not support properties.");
    }

    @Override
    public Iterator<RDFProperty> propertyIterator(Set<IRI> theKeys) {
        throw new UnsupportedOperationException("Meta-graph does not support properties.");
    }

    @Override
    public Iterator<RDFProperty> propertyIterator() {
        throw new UnsupportedOperationException("Meta-graph does not support properties.");
    }

    @Override
    public void removeProperty(IRI theKey, Literal theValue) throws DrasatorException {
        throw new UnsupportedOperationException("Meta-graph does not support properties.");
    }
}
