/*
 * Provides the shared base for vertex and edge classes. It stores the id, graph and label, and it
 * forwards property calls to the supplied container through ForwardingMutablePropertyContainer.
 * Removal and equality both depend only on the id.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.MutablePropertyContainer;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;

/**
 * Common implementation for the Vertex/RDFEdge class.  This class is responsible for providing
 * update, delete, and related methods as these operations are very similar in the 
 * underlying Drasator implementation.
 */
public abstract class RDFElementImpl<P extends RDFProperty> extends ForwardingMutablePropertyContainer<IRI, Literal, P> implements RDFElement<P> {

	protected final Resource mId;
	protected final RDFPropertyGraph<?, ?, ?, ?> mRDFGraph;
	private final String mLabel;
	
	public RDFElementImpl(final Resource theElementId, RDFPropertyGraph<?, ?, ?, ?> theRDFGraph, String theLabel, MutablePropertyContainer<IRI, Literal, P> theProperties) {
		super(theProperties);
		mId = theElementId;
		mRDFGraph = theRDFGraph;
		mLabel = theLabel;
	}
	
	@Override
	public RDFPropertyGraph<?, ?, ?, ?> getGraph() {
		return mRDFGraph;
	}
	
	@Override
	public Resource getId() {
		return mId;
	}
	
	@Override
	public String getLabel() {
		return mLabel;
	}
	
	@Override
	public void remove() throws DrasatorException {
		DrasatorPrimitives.removeElement(this);
	}
	
	@Override
	public P setProperty(final IRI theKey, final Literal theVal, boolean theRemovePrevious) throws DrasatorException {
		// Because removal comes first, a set flag leaves the key holding only the new value; with
		// the flag clear, addProperty runs with the earlier values still in place.
		if (theRemovePrevious) {
			removeProperty(theKey);
		}
		return addProperty(theKey, theVal);
	}

	@Override
	public int hashCode() {
		// Only the id is hashed: a null id gives 31, and any other id gives 31 plus its hash code.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Any RDFElementImpl subclass qualifies, so a vertex and an edge with the same id are
		// equal; label and graph are not compared.
		if (!(obj instanceof RDFElementImpl))
			return false;
		RDFElementImpl other = (RDFElementImpl) obj;
		if (getId() == null) {
			if (other.getId() != null)
				return false;
		} else if (!getId().equals(other.getId()))
			return false;
		return true;
	}
	
}
