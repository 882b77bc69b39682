/*
 * Turns query result rows into edges, one edge per run of adjacent rows that share an edge id,
 * with each row adding at most one property. The base class does the grouping. This subclass reads
 * the endpoints and predicate from the first row of each edge in startElement and collects
 * properties into a fresh map. In endElement it builds an RDFEdgeImpl whose cached properties are
 * that map. The variable names passed to the constructor tell which binding holds each column.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.graph.ids.Ids;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.query.BindingSet;

public final class RDFEdgeWithPropertiesIterator extends RDFElementWithPropertiesIterator<RDFProperty, RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>, Map<IRI, RDFProperty>> {
	private final String mSourceIdVar;
	private final String mSourceLabelVar;
	private final String mDestinationIdVar;
	private final String mDestinationLabelVar;
	private final String mEdgePropertyVar;
	
	/**
	 * State for the edge being assembled: startElement sets it, and endElement reads it once the
	 * next id or the end of the rows is reached.
	 */
	private Resource mCurrentSrcId;
	private String mCurrentSrcLabel;
	private Resource mCurrentDestinationId;
	private String mCurrentDestinationLabel;
	private IRI mCurrentEdgeProperty;
	
	private RDFEdgeWithPropertiesIterator(final RDFPropertyGraph<?, ?, ?, ?> theGraph, final Iterator<BindingSet> theBindingIter, final String theIdVar, final String theLabelVar, final String theSourceIdVar, final String theSourceLabelVar, final String theEdgePropertyVar, final String theDestinationIdVar, final String theDestinationLabelVar, final String thePropertyKeyVar, final String thePropertyValueVar) {
		super(theGraph, theBindingIter, theIdVar, theLabelVar, thePropertyKeyVar, thePropertyValueVar);
		this.mSourceIdVar = theSourceIdVar;
		this.mSourceLabelVar = theSourceLabelVar;
		this.mEdgePropertyVar = theEdgePropertyVar;
		this.mDestinationIdVar = theDestinationIdVar;
		this.mDestinationLabelVar = theDestinationLabelVar;
	}
	
	@Override
	protected void startElement(Resource theId, String theLabel, BindingSet theBindings) {
		// A new map is made for each edge because the map already handed to endElement for the
		// previous edge must not receive this edge's properties.
		mCurrentProperties = Maps.newHashMap();
		mCurrentSrcId = Ids.resource((Resource) theBindings.getValue(mSourceIdVar));
		// The source and destination labels must be bound on each edge's first row; later rows
		// with the same id are not read for these values.
		mCurrentSrcLabel = theBindings.getValue(mSourceLabelVar).stringValue();
		mCurrentDestinationId = Ids.resource((Resource) theBindings.getValue(mDestinationIdVar)); 
		mCurrentDestinationLabel = theBindings.getValue(mDestinationLabelVar).stringValue(); 
		mCurrentEdgeProperty = (IRI) theBindings.getValue(mEdgePropertyVar);
	}
	
	@Override
	protected RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> endElement(Resource theId, String theLabel, Map<IRI, RDFProperty> theProperties) {
		// The endpoint vertices are new instances built from the stored ids and labels, so each
		// edge carries its own vertex objects.
		return new RDFEdgeImpl(theId, RDFVertexImpl.newInstance(mCurrentSrcId, mCurrentSrcLabel, mGraph), mCurrentEdgeProperty, RDFVertexImpl.newInstance(mCurrentDestinationId, mCurrentDestinationLabel, mGraph), theLabel, theProperties, mGraph);
	}
	
	static Iterator<RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> getInstance(final RDFPropertyGraph<?, ?, ?, ?> theGraph, final Iterator<BindingSet> theBindingIter, final String theIdVar, final String theLabelVar, final String theSourceIdVar, final String theSourceLabelVar, final String theEdgePropertyVar, final String theDestinationIdVar, final String theDestinationLabelVar, final String thePropertyKeyVar, final String thePropertyValueVar) {
		// With no rows at all, the shared empty iterator is returned and no instance is built.
		if (!theBindingIter.hasNext()) {
			return Collections.emptyIterator();
		}
		return new RDFEdgeWithPropertiesIterator(theGraph, theBindingIter, theIdVar, theLabelVar, theSourceIdVar, theSourceLabelVar, theEdgePropertyVar, theDestinationIdVar, theDestinationLabelVar, thePropertyKeyVar, thePropertyValueVar);
	}
	
	@Override
	protected RDFProperty createProperty(IRI theKey,  Literal theValue) {
		return new SimpleRDFProperty(theKey, theValue);
	}
	
	@Override
	protected void addProperty(IRI theKey, Literal theValue) {
		// A later value for a key already in the map replaces the earlier one, so each edge keeps
		// one value per key.
		mCurrentProperties.put(theKey, createProperty(theKey, theValue));
	}
}
