/*
 * Stands in as a meta-graph that holds only a connection provider, a schema and an id. The id is
 * built by the schema from the local name of the graph id passed to the constructor. Every vertex,
 * edge and property operation throws UnsupportedOperationException, while vertexCount reports zero
 * and getMetaGraph returns null, so code walking up through meta-graphs must stop on null.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.ConnectionProvider;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;

import java.util.Iterator;
import java.util.Set;

/**
 * Dummy meta-graph instance; it has no meta-graph of its own and supports no vertices, edges or properties.
 *
 */
final class MetaGraph implements BaseRDFPropertyGraph {

    /**
     * Not final because setProvider can replace it after construction.
     */
    private ConnectionProvider mConnectionProvider;
    private final IRI mGraphId;
    private final PropertyGraphSchema mGraphSchema;

    public MetaGraph(ConnectionProvider theConnProvider, PropertyGraphSchema theGraphSchema, IRI theGraphId) {
        mConnectionProvider = theConnProvider;
        this.mGraphSchema = theGraphSchema;
        // Only the local name of theGraphId reaches the schema; its namespace is dropped here.
        this.mGraphId = mGraphSchema.newMetaGraphIRI(theGraphId.localName());
    }

    @Override
    public PropertyGraphSchema schema() {
        return mGraphSchema;
    }


    @Override
    public Iterator<RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>> vertices() {
        // Like every other element operation in this class, this throws instead of returning an
        // empty iterator.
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
        // Reports zero instead of throwing, so code that only counts vertices keeps working even
        // though vertices() fails.
        return 0;
    }

    @Override
    public BaseRDFPropertyGraph getMetaGraph() {
        // There is no meta-graph above this one; callers get null and must not recurse further.
        return null;
    }

    @Override
    public ConnectionProvider getProvider() {
        return mConnectionProvider;
    }

    @Override
    public void setProvider(ConnectionProvider theProvider) {
        // Replaces the provider seen by later getProvider calls; the id and schema stay as set in
        // the constructor.
        mConnectionProvider = theProvider;
    }

    @Override
    public IRI getId() {
        return mGraphId;
    }

    @Override
    public RDFProperty addProperty(IRI theKey, Literal theVal) throws DrasatorException {
        // Property writes and reads throw UnsupportedOperationException, an unchecked exception,
        // not the declared DrasatorException.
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
