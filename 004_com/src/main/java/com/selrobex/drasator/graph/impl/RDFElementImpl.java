/*
 * Base class for graph elements that holds the id, graph and label, and forwards every property
 * operation to the container a subclass passes in. Persistence of removal goes through
 * DrasatorPrimitives. Identity depends only on the id.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.MutablePropertyContainer;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;

public abstract class RDFElementImpl<P extends RDFProperty> extends ForwardingMutablePropertyContainer<IRI, Literal, P>
		implements RDFElement<P> {

	/** ID of this element */
	protected final Resource mId;

	/** The graph containing this element */
	protected final RDFPropertyGraph<?, ?, ?, ?> mRDFGraph;

	/** An optional label for this element */
	private final String mLabel;

	/**
	 * Constructor
	 *
	 * @param theElementId the unique id of the element
	 * @param theRDFGraph  the graph that contains the element
	 */
	public RDFElementImpl(Resource theElementId,
						  RDFPropertyGraph<?, ?, ?, ?> theRDFGraph,
						  String theLabel,
						  MutablePropertyContainer<IRI, Literal, P> theProperties) {
		// All inherited property reads and writes go to this container, so its kind decides where
		// properties live.
		super(theProperties);
		mId = theElementId;
		mRDFGraph = theRDFGraph;
		mLabel = theLabel;
	}

	/**
	 * @return the graph that contains this element
	 */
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
	public P setProperty(IRI theKey, Literal theValue, boolean theRemovePrevious) throws DrasatorException {
		// With true, removeProperty runs before addProperty, so the key is left with only the new
		// value. With false, addProperty is the only call.
		if (theRemovePrevious) {
			removeProperty(theKey);
		}

		return addProperty(theKey, theValue);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the id is hashed, which keeps hashCode consistent with equals. A null id gives 31 *
		// 1 + 0 = 31.
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return Boolean.TRUE;
		if (obj == null)
			return Boolean.FALSE;
		// Any two RDFElementImpl instances with equal ids are equal, whatever their subclass,
		// label, graph or properties.
		if (!(obj instanceof RDFElementImpl))
			return Boolean.FALSE;

		RDFElementImpl other = (RDFElementImpl) obj;
		if (getId() == null) {
			if (other.getId() != null)
				return Boolean.FALSE;
		}
		else if (!getId().equals(other.getId()))
			return Boolean.FALSE;

		return Boolean.TRUE;
	}
}
