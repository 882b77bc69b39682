/*
 * A single key and literal value on a vertex, whose element id is computed from the vertex id, key
 * and value. The property's own nested properties sit in an InGraphRDFPropertyContainer under that
 * computed id. Saving and removing go through DrasatorPrimitives, and both first check that a
 * vertex id is set.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.util.PropertyGraphTools;
import com.google.common.base.Preconditions;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;

public final class RDFVertexPropertyImpl extends RDFElementImpl<RDFProperty>
		implements RDFVertexProperty<RDFProperty> {

	private Resource mVertexId;
	private IRI mPropKey;
	private Literal mValue;


	RDFVertexPropertyImpl(final Resource theRDFVertexId, final IRI theKey, final Literal theValue, final RDFPropertyGraph<?, ?, ?, ?> theGraph) {
		// Callers never pass an id; it is derived by PropertyGraphTools.statementId from the three
		// parts.
		this(PropertyGraphTools.statementId(theRDFVertexId, theKey, theValue), theRDFVertexId, theKey, theValue, theGraph);
	}

	private RDFVertexPropertyImpl(final Resource thePropertyIRI, final Resource theRDFVertexIRI, final IRI theKey, final Literal theValue, final RDFPropertyGraph<?, ?, ?, ?> theGraph) {
		// The schema's key for theKey is passed in the slot where a vertex passes its label.
		super(thePropertyIRI, theGraph, theGraph.schema().getKey(theKey),new InGraphRDFPropertyContainer(thePropertyIRI, theGraph));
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
		// A null vertex id fails with IllegalStateException before anything is written.
		Preconditions.checkState(mVertexId != null, "A vertex should be provided as context");
		DrasatorPrimitives.addVertexProperty(this);
	}

	@Override
	public void remove() throws  DrasatorException {
		Preconditions.checkState(mVertexId != null, "A vertex should be provided as context");
		// The base remove runs first, then the vertex's key and value statement is removed from
		// the graph.
		super.remove();
		DrasatorPrimitives.removeProperty(mRDFGraph, mVertexId, key(), value());
	}

	@Override
	public String toString() {
		return String.format("[%s=%s]", key().toString(), value());
	}

	/**
	 * The vertex id and graph both come from theVertex.
	 */
	public static RDFVertexProperty<RDFProperty> newInstance(final RDFVertex<?, ?> theVertex, final IRI theKey, final Literal theValue) {
		return new RDFVertexPropertyImpl(theVertex.getId(), theKey, theValue, theVertex.getGraph());
	}

}
