/*
 * Turns rows of query bindings into vertices that carry their properties already loaded. The hooks
 * overridden here assemble each vertex. startElement replaces mCurrentProperties with an empty
 * multimap. addProperty wraps each key and value as a vertex property of the current id and adds
 * it to that multimap. endElement hands the id, label and collected multimap to the RDFVertexImpl
 * constructor that caches preloaded properties. addProperty writes into mCurrentProperties, so it
 * relies on startElement having run first for the element.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.graph.collections.GuavaMultimap;
import com.selrobex.drasator.graph.collections.Multimap;
import com.google.common.collect.ArrayListMultimap;

import java.util.Iterator;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.query.BindingSet;

/**
 * Wraps an iterator over bindings, exposing an iterator over RDFVertex where
 * each vertex contains all its properties.
 */
public class RDFVertexWithPropertiesIterator extends RDFElementWithPropertiesIterator<RDFVertexProperty<RDFProperty>,
                                                                                   RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>,
                                                                                   Multimap<IRI, RDFVertexProperty<RDFProperty>>> {

    RDFVertexWithPropertiesIterator(RDFPropertyGraph<?,?,?,?> theGraph,
                                    Iterator<BindingSet> theBindingIter,
                                    String theIdVar, String theLabelVar,
                                    String thePropertyKeyVar, String thePropertyValueVar) {
        super(theGraph, theBindingIter, theIdVar, theLabelVar, thePropertyKeyVar, thePropertyValueVar);
    }

    @Override
    protected RDFVertexProperty<RDFProperty> createProperty(IRI theKey, Literal theValue) {
        // mCurrentId is the id of the vertex being assembled. The property's own id is therefore
        // derived from that vertex id, the key and the value.
        return new RDFVertexPropertyImpl(mCurrentId, theKey, theValue, mGraph);
    }

    @Override
    protected RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>> endElement(Resource theId, String theLabel,
                                                                                Multimap<IRI, RDFVertexProperty<RDFProperty>> theProperties) {
        return new RDFVertexImpl(theId, theLabel, theProperties, mGraph);
    }

    static Iterator<RDFVertex<RDFProperty, RDFVertexProperty<RDFProperty>>> getInstance(RDFPropertyGraph<?,?,?,?> theGraph,
                                                                                       Iterator<BindingSet> theBindingIter,
                                                                                       String theIdVar, String theLabelVar,
                                                                                       String thePropertyKeyVar,
                                                                                       String thePropertyValueVar) {
        return new RDFVertexWithPropertiesIterator(theGraph, theBindingIter, theIdVar, theLabelVar,
                                                   thePropertyKeyVar, thePropertyValueVar);
    }

    /**
     * The label and bindings are not used here; only the property store is reset.
     */
    @Override
    protected void startElement(Resource theId, String theLabel, BindingSet theBindings) {
        // A new ArrayListMultimap per element keeps properties from leaking between vertices. It
        // holds several values under one key, in insertion order, and keeps duplicate pairs.
        mCurrentProperties = new GuavaMultimap<>(ArrayListMultimap.<IRI, RDFVertexProperty<RDFProperty>>create());
    }

    @Override
    protected void addProperty(IRI theKey, Literal theValue) {
        mCurrentProperties.put(theKey, createProperty(theKey, theValue));
    }
}
