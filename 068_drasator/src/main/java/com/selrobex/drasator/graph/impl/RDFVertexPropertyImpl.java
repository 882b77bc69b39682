package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.util.PropertyGraphTools;
import com.google.common.base.Preconditions;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;

/**
 *
 * A Vertex property is a key-value attached to an specific vertex and represents a single point in the graph.
 * Each value is an entity whose ID is derived from the vertex id, the property key and the property value.
 * Having the vertexId and property id we can reify the element:
 *
 * Graph:
 *
 *    :vertexId
 *      rdf:label :label ;
 *      :prop_1 :value_1 ;
 *      :prop_2 :value_2 .
 *
 *  The following triples are added when save is called:
 *
 *      _:prop_id
 *        rdf:subject :vertexId ;
 *        rdf:predicate :prop_1 ;
 *        rdf:object "value_1" .
 *
 */
public final class RDFVertexPropertyImpl extends RDFElementImpl<RDFProperty> implements RDFVertexProperty<RDFProperty> {

    private Resource mVertexId;
    private IRI mPropKey;
    private Literal mValue;

    RDFVertexPropertyImpl(Resource theRDFVertexId, IRI theKey, Literal theValue, RDFPropertyGraph<?,?,?,?> theGraph) {
        // The property's own id is computed from the vertex id, key and value rather than passed
        // in by the caller.
        this(PropertyGraphTools.statementId(theRDFVertexId, theKey, theValue),
             theRDFVertexId, theKey, theValue, theGraph);
    }

    private RDFVertexPropertyImpl(Resource thePropertyIRI, Resource theRDFVertexIRI, IRI theKey, Literal theValue, RDFPropertyGraph<?,?,?,?> theGraph) {
        // The element label is the schema key for theKey. Properties of this property are kept
        // under the property id, not the vertex id.
        super(thePropertyIRI, theGraph, theGraph.schema().getKey(theKey), new InGraphRDFPropertyContainer(thePropertyIRI, theGraph));
        mVertexId = theRDFVertexIRI;
        mPropKey = theKey;
        mValue = theValue;
    }

    @Override
    public Resource vertex() {
        return mVertexId;
    }

    @Override
    public IRI key() {
        return mPropKey;
    }

    @Override
    public Literal value() {
        return mValue;
    }

    @Override
    public void save() throws DrasatorException {
        // Fails with IllegalStateException before anything is written if no vertex id was given.
        Preconditions.checkState(mVertexId != null, "A vertex should be provided as context");
        DrasatorPrimitives.addVertexProperty(this);
    }

    @Override
    public void remove() throws DrasatorException {
        Preconditions.checkState(mVertexId != null, "A vertex should be provided as context");
        // Base-class removal runs first; then the vertex's key/value statement itself is removed
        // from the graph.
        super.remove();
        DrasatorPrimitives.removeProperty(mRDFGraph, mVertexId, key(), value());
    }

    @Override
    public String toString() {
        return String.format("[%s=%s]", key().stringValue(), value());
    }

    public static RDFVertexProperty<RDFProperty> newInstance(RDFVertex<?,?> theVertex, IRI theKey, Literal theValue) {
        // Id and graph are both taken from theVertex, so the property is bound to that vertex's
        // graph.
        return new RDFVertexPropertyImpl(theVertex.getId(),
                                         theKey,
                                         theValue,
                                         theVertex.getGraph());
    }
}
