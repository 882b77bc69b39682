/*
 * Wraps a base vertex property for one cached vertex and delegates key, value and owning resource
 * to the base. State changes are reported to that vertex before they are applied. Its own
 * sub-properties are SimpleRDFProperty values wrapped in CachedRDFPropertyImpl. actualize matches
 * by key and value against the vertex's cached properties, and attach re-binds the vertex before
 * registering the property on it.
 */
package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.graph.cache.Cached.State;
import com.selrobex.drasator.graph.impl.RDFProperty;
import com.selrobex.drasator.graph.impl.RDFPropertyGraph;
import com.selrobex.drasator.graph.impl.RDFVertexProperty;
import com.selrobex.drasator.graph.impl.SimpleRDFProperty;

import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;

class CachedRDFVertexPropertyImpl extends CachedRDFElementImpl<RDFProperty, CachedRDFProperty<RDFProperty>> implements CachedRDFVertexProperty {

	/**
	 * Owning cached vertex, which receives this property's notifications and its registration on
	 * attach.
	 */
	private final CachedRDFVertex mVertex;

	CachedRDFVertexPropertyImpl(final CachedRDFVertex theVertex, final RDFVertexProperty<RDFProperty> theProperty, final State theState) {
		super(theProperty, theState);
		mVertex = theVertex;
	}

	/**
	 * Casts the superclass's base container back to the vertex property given to the constructor.
	 */
	private RDFVertexProperty<RDFProperty> getBaseProperty() {
		return (RDFVertexProperty) mBaseContainer;
	}

	@Override
	public RDFVertexProperty<RDFProperty> getProperty() {
		return getBaseProperty();
	}

	@Override
	public IRI key() {
		return getBaseProperty().key();
	}

	@Override
	public Literal value() {
		return getBaseProperty().value();
	}

	@Override
	public Resource vertex() {
		return getBaseProperty().vertex();
	}

	@Override
	CachedRDFProperty<RDFProperty> createCachedProperty(final RDFProperty theProperty, final State theState) {
		return new CachedRDFPropertyImpl<>(theProperty, theState);
	}

	@Override
	RDFProperty createNewBaseProperty(final IRI theKey, final Literal theValue) {
		return new SimpleRDFProperty(theKey, theValue);
	}

	@Override
	public CachedRDFVertexProperty actualize(final RDFPropertyGraph<?, ?, ?, ?> theGraph) {

		CachedRDFPropertyGraph aGraph = (CachedRDFPropertyGraph) theGraph;

		// Matching is by key and equal value within the owning vertex, not by id; when a match
		// exists, either branch returns it.
		CachedRDFVertexProperty aCurrent = mVertex.lookupCachedProperty(key(), value());

		if(aCurrent == null) {
			attach(aGraph);
			return this;
		}
		else {
			if(aCurrent.isUnmodified()) {
				return aCurrent;
			}
			else {
				// At this point, the current value has the same key/value pair but hasn't been synchronized yet
				// we can still return it because the caller will eventually pick up the changes from
				// this instance, or want to delete the element.
				return aCurrent;
			}
		}
	}

	private void attach(final CachedRDFPropertyGraph theGraph) {

		// Order: mark unmodified, re-bind the owning vertex to the graph, then add this property
		// to that vertex.
		setUnmodified();
		mVertex.actualize(theGraph);
		mVertex.addCachedVertexProperty(this);

	}

	@Override
	public void setRemoved() {
		// The vertex is notified before the state changes, so it sees whether this property was
		// unmodified.
		mVertex.notifyRemoved(this);

		super.setRemoved();
	}

	@Override
	public void setModified() {
		// A NEW property stays NEW and the vertex is not notified.
		if(isNew()) {
			return;
		}

		mVertex.notifyModified(this);

		super.setModified();
	}

	@Override
	public String toString() {
		return String.format("%s => %s [%s]", key(), value(), getState());
	}
}
