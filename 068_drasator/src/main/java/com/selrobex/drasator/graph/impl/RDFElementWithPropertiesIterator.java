/*
 * Assembles graph elements from a stream of query result rows, where adjacent rows with the same
 * element id form one element and each row may add one property. computeNext calls the subclass
 * hooks in order: startElement, then addProperty, then endElement once the id changes or the rows
 * run out. The subclass decides the properties type M and how elements are built.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.graph.ids.Ids;
import com.google.common.collect.AbstractIterator;

import java.util.Iterator;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.query.BindingSet;

public abstract class RDFElementWithPropertiesIterator<P extends RDFProperty, E extends RDFElement<P>,M> extends AbstractIterator<E> {

	protected final RDFPropertyGraph<?, ?, ?, ?> mGraph;
	protected final Iterator<BindingSet> mBindingIterator;
	protected final String mIdVar;
	protected final String mLabelVar;
	protected final String mPropertyKeyVar;
	protected final String mPropertyValueVar;
	
	protected Resource mCurrentId = null;
	protected String mCurrentLabel;
	protected M mCurrentProperties = null;
	
	RDFElementWithPropertiesIterator(RDFPropertyGraph<?, ?, ?, ?> theGraph, Iterator<BindingSet> theBindingIter, String theIdVar, String theLabelVar, String thePropertyKeyVar, String thePropertyValueVar) {
		this.mGraph = theGraph;
		this.mBindingIterator = theBindingIter;
		this.mIdVar = theIdVar;
		this.mLabelVar = theLabelVar;
		this.mPropertyKeyVar = thePropertyKeyVar;
		this.mPropertyValueVar = thePropertyValueVar;
	}
	
	@Override
	protected E computeNext() {
		
		while (mBindingIterator.hasNext()) {

			final BindingSet aBindings = mBindingIterator.next();

			final Resource aId = Ids.resource((Resource) aBindings.getValue(mIdVar));
			E aNext = null;

			// Only adjacent rows are merged, so rows must arrive grouped by id. Example: the rows
			// (e1,k1), (e1,k2), (e2,k3) yield e1 with k1 and k2 on the first call, e2 with k3 on
			// the second call, and then end of data.
			if (mCurrentId == null || !aId.equals(mCurrentId)) {

				if (mCurrentId != null) {
					aNext = endElement(mCurrentId, mCurrentLabel, mCurrentProperties);
				}

				assert aBindings.hasBinding(mLabelVar);
				final String aLabel = aBindings.getValue(mLabelVar).stringValue();

				mCurrentId = aId;
				mCurrentLabel = aLabel;
				startElement(aId, aLabel, aBindings);
			}

			// This row's property goes to the new element before the finished element is returned,
			// so the property is not lost. A null key, as for an element with no properties, adds
			// nothing.
			final IRI aKey = (IRI) aBindings.getValue(mPropertyKeyVar);
			final Literal aValue = (Literal) aBindings.getValue(mPropertyValueVar);

			if (aKey != null) {
				addProperty(aKey, aValue);
			}

			if (aNext != null) {
				return aNext;
			}
		}

		if (mCurrentId != null) {
			final Resource aId = mCurrentId;
			// Clearing the id before returning makes the next call reach endOfData instead of
			// emitting this element again.
			mCurrentId = null;
			return endElement(aId, mCurrentLabel, mCurrentProperties);

		}

		return (E) endOfData();
	}

	protected abstract void startElement(Resource theId, String theLabel, BindingSet theBindings); 
	protected abstract void addProperty(IRI theKey, Literal theValue);
	protected abstract P createProperty(IRI theKey, Literal theValue);
	protected abstract E endElement(Resource theId, String theLabel, M theProperties);

}
