/*
 * Base for iterators that fold query rows into graph elements. Subclasses supply the hooks and the
 * property holder type M. computeNext calls startElement on the first row of each id, addProperty
 * on every row whose key is bound, and endElement when the id changes or the input ends, so rows
 * must arrive grouped by id.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.drasator.graph.ids.Ids;
import com.google.common.collect.AbstractIterator;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;

import java.util.Iterator;

/**
 * Groups consecutive bindings with the same element id into a single element carrying the bound properties.
 */
public abstract class RDFElementWithPropertiesIterator<P extends RDFProperty, E extends RDFElement<P>, M> extends AbstractIterator<E> {

	protected final RDFPropertyGraph<?, ?, ?, ?> mGraph;

	protected final Iterator<BindingSet> mBindingIterator;

	protected final String mIdVar;

	protected final String mLabelVar;

	protected final String mPropertyKeyVar;

	protected final String mPropertyValueVar;

	/**
	 * Holds null before the first row and again after the last element is handed out, which is
	 * what makes the following call end the iteration.
	 */
	protected Resource mCurrentId = null;
	protected String mCurrentLabel;

	protected M mCurrentProperties = null;

	RDFElementWithPropertiesIterator(RDFPropertyGraph<?, ?, ?, ?> theGraph, Iterator<BindingSet> theBindingIter, String theIdVar, String theLabelVar, String thePropertyKeyVar,
									 String thePropertyValueVar) {
		mGraph = theGraph;
		mBindingIterator = theBindingIter;
		mIdVar = theIdVar;
		mLabelVar = theLabelVar;
		mPropertyKeyVar = thePropertyKeyVar;
		mPropertyValueVar = thePropertyValueVar;
	}

	@Override
	protected E computeNext() {

		while (mBindingIterator.hasNext()) {
			BindingSet aBindings = mBindingIterator.next();
			Resource aId = Ids.resource(aBindings.resource(mIdVar).orElse(null));
			E aNext = null;
			// For rows (a,k1), (a,k2), (b,k3): the third row finishes a with {k1,k2}, starts b and
			// adds k3, then a is returned. The next call finds no rows and returns b.
			if (mCurrentId == null || !aId.equals(mCurrentId)) {
				if (mCurrentId != null) {
					aNext = endElement(mCurrentId, mCurrentLabel, mCurrentProperties);
				}
				assert(aBindings.binds(mLabelVar));
				String aLabel = aBindings.value(mLabelVar).map(Value::lex).get();

				mCurrentId = aId;
				mCurrentLabel = aLabel;
				// startElement runs before this row's property is added, so it must prepare
				// mCurrentProperties for the new element.
				startElement(aId, aLabel, aBindings);
			}

			IRI aKey = aBindings.iri(mPropertyKeyVar).orElse(null);
			Literal aValue = aBindings.literal(mPropertyValueVar).orElse(null);
			if (aKey != null) {
				addProperty(aKey, aValue);
			}

			// The finished element is returned only after the new row's property is stored, so
			// that row is not lost.
			if (aNext != null) {
				return aNext;
			}
		}

		if (mCurrentId != null) {
			Resource aId = mCurrentId;
			mCurrentId = null;
			return endElement(aId, mCurrentLabel, mCurrentProperties);
		}

		return endOfData();
	}

	protected abstract void startElement(Resource theId, String theLabel, BindingSet theBindings);

	protected abstract void addProperty(IRI theKey, Literal theValue);

	protected abstract P createProperty(IRI theKey, Literal theValue);

	protected abstract E endElement(Resource theId, String theLabel, M theProperties);
}
