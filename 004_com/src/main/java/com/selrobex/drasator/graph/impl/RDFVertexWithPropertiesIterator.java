/*
 * Turns an iterator of query binding sets into vertices that already hold their properties,
 * filling hooks of RDFElementWithPropertiesIterator. startElement replaces mCurrentProperties with
 * a new empty multimap, and addProperty wraps each key and literal in an RDFVertexPropertyImpl and
 * puts it there. endElement builds an RDFVertexImpl from the id, label and a collected multimap,
 * which then serves as that vertex's cached properties. getInstance is the package's way to obtain
 * such an iterator.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.graph.collections.GuavaMultimap;
import com.selrobex.drasator.graph.collections.Multimap;
import com.google.common.collect.ArrayListMultimap;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.query.BindingSet;

import java.util.Iterator;

public class RDFVertexWithPropertiesIterator extends RDFElementWithPropertiesIterator<RDFVertexProperty<RDFProperty>, RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>, Multimap<IRI, RDFVertexProperty<RDFProperty>>> {

	RDFVertexWithPropertiesIterator(final RDFPropertyGraph<?, ?, ?, ?> theGraph, final Iterator<BindingSet> theBindingIter, final String theIdVar, final String theLabelVar, final String thePropertyKeyVar, final String thePropertyValueVar) {
		super(theGraph, theBindingIter, theIdVar, theLabelVar, thePropertyKeyVar, thePropertyValueVar);
	}

	protected RDFVertexProperty<RDFProperty> createProperty(final IRI theKey, final Literal theValue) {
		// mCurrentId ties the property to the element being assembled, so this must run after the
		// base iterator has set it for that element.
		return new RDFVertexPropertyImpl(mCurrentId, theKey, theValue, mGraph);
	}

	/**
	 * The four-argument constructor wraps the multimap in a CachedPropertyContainer.
	 */
	protected RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> endElement(final Resource theId, final String theLabel, final Multimap<IRI, RDFVertexProperty<RDFProperty>> theCurrentProperties) {
		return new RDFVertexImpl(theId, theLabel, theCurrentProperties, mGraph);
	}

	static Iterator<RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>> getInstance(final RDFPropertyGraph<?, ?, ?, ?> theGraph,
	                                                                                    final Iterator<BindingSet> theBindingIter,
	                                                                                    final String theIdVar, final String theLabelVar,
	                                                                                    final String thePropertyKeyVar,
	                                                                                    final String thePropertyValueVar) {
		return new RDFVertexWithPropertiesIterator(theGraph, theBindingIter, theIdVar, theLabelVar, thePropertyKeyVar, thePropertyValueVar);
	}

	@Override
	protected void startElement(final Resource theId, final String theLabel, final BindingSet theBindingSet) {
		// ArrayListMultimap keeps every value per key, including repeats. A key bound twice with
		// one value yields two properties under that key.
		mCurrentProperties = new GuavaMultimap<>(ArrayListMultimap.create());
	}

	protected void addProperty(final IRI theKey, final Literal theValue) {
		mCurrentProperties.put(theKey, createProperty(theKey, theValue));
	}
}
