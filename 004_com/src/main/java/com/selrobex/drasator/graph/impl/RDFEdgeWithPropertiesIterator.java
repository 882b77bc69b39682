/*
 * Builds RDFEdge objects from query result rows, one edge per run of consecutive rows sharing an
 * edge id. The base iterator drives the walk: startElement reads source, destination and predicate
 * from the first row of a run, addProperty records each row's key and value, and endElement builds
 * the edge when the id changes or the rows end. The per-edge fields are overwritten at every new
 * run, so an edge must be finished before the next run starts.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.graph.ids.Ids;
import com.google.common.collect.Maps;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public final class RDFEdgeWithPropertiesIterator extends RDFElementWithPropertiesIterator<RDFProperty, RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>, Map<IRI, RDFProperty>> {

	/**
	 * Binding variable names for the source, destination and predicate parts of each row, fixed at
	 * construction and read by startElement.
	 */
	private final String mSourceIdVar;

	private final String mSourceLabelVar;

	private final String mDestinationIdVar;

	private final String mDestinationLabelVar;

	private final String mEdgePropertyVar;

	private Resource mCurrentSrcId;
	private String mCurrentSrcLabel;

	private Resource mCurrentDestinationId;
	private String mCurrentDestinationLabel;

	private IRI mCurrentEdgeProperty;

	private RDFEdgeWithPropertiesIterator(RDFPropertyGraph<?, ?, ?, ?> theGraph, Iterator<BindingSet> theBindingIter,
										  String theIdVar, String theLabelVar,
										  String theSourceIdVar, String theSourceLabelVar,
										  String theEdgePropertyVar,
										  String theDestinationIdVar, String theDestinationLabelVar,
										  String thePropertyKeyVar,
										  String thePropertyValueVar) {
		super(theGraph, theBindingIter, theIdVar, theLabelVar, thePropertyKeyVar, thePropertyValueVar);
		mSourceIdVar = theSourceIdVar;
		mSourceLabelVar = theSourceLabelVar;
		mEdgePropertyVar = theEdgePropertyVar;
		mDestinationIdVar = theDestinationIdVar;
		mDestinationLabelVar = theDestinationLabelVar;
	}

	@Override
	protected void startElement(Resource theId, String theLabel, BindingSet theBindings) {
		// Each edge gets a fresh map, so the map already handed to the previous edge's endElement
		// is not changed by later rows.
		mCurrentProperties = Maps.newHashMap();

		mCurrentSrcId = Ids.resource(theBindings.resource(mSourceIdVar).orElse(null));
		// Both label variables must be bound in the first row of each run, because Optional.get
		// throws NoSuchElementException when they are empty.
		mCurrentSrcLabel = theBindings.value(mSourceLabelVar).map(Value::lex).get();

		mCurrentDestinationId = Ids.resource(theBindings.resource(mDestinationIdVar).orElse(null));
		mCurrentDestinationLabel =  theBindings.value(mDestinationLabelVar).map(Value::lex).get();

		// If the predicate variable gives no IRI, the edge is built with a null predicate.
		mCurrentEdgeProperty = theBindings.iri(mEdgePropertyVar).orElse(null);
	}

	@Override
	protected RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>> endElement(Resource theId, String theLabel, Map<IRI, RDFProperty> theProperties) {
		// This constructor puts the collected map in a CachedPropertyContainer in front of an
		// InGraphRDFPropertyContainer. Source and destination vertices are created anew for each
		// edge from only their id and label.
		return  new RDFEdgeImpl(theId,
								RDFVertexImpl.newInstance(mCurrentSrcId, mCurrentSrcLabel, mGraph),
								mCurrentEdgeProperty,
								RDFVertexImpl.newInstance(mCurrentDestinationId, mCurrentDestinationLabel, mGraph),
								theLabel,
								theProperties,
								mGraph);
	}

	static Iterator<RDFEdge<RDFProperty, RDFVertexProperty<RDFProperty>>> getInstance(RDFPropertyGraph<?, ?, ?, ?> theGraph, Iterator<BindingSet> theBindingIter,
																					  String theIdVar, String theLabelVar,
																					  String theSourceIdVar, String theSourceLabelVar,
																					  String theEdgePropertyVar,
																					  String theDestinationIdVar, String theDestinationLabelVar, String thePropertyKeyVar, String thePropertyValueVar) {

		// Need to worry about empty iterators
		if (!theBindingIter.hasNext()) {
			return Collections.emptyIterator();
		}
		else {
			return new RDFEdgeWithPropertiesIterator(theGraph, theBindingIter, theIdVar, theLabelVar, theSourceIdVar, theSourceLabelVar, theEdgePropertyVar, theDestinationIdVar, theDestinationLabelVar, thePropertyKeyVar, thePropertyValueVar);
		}
	}

	@Override
	protected RDFProperty createProperty(IRI theKey, Literal theValue) {
		return new SimpleRDFProperty(theKey, theValue);
	}

	@Override
	protected void addProperty(IRI theKey, Literal theValue) {
		// The map is keyed by IRI, so when rows (k, "1") and then (k, "2") arrive for one edge, k
		// ends up holding "2".
		mCurrentProperties.put(theKey, createProperty(theKey, theValue));
	}
}
