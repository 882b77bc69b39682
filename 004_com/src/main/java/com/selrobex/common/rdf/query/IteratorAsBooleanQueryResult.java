/*
 * Reduces a Boolean iterator to a single answer. The first call yields true as soon as any element
 * is true, or false if none is, including for an empty iterator, and every later call ends the
 * data.
 */
package com.selrobex.common.rdf.query;

import com.selrobex.common.base.CloseableIterator;
import com.google.common.collect.AbstractIterator;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.Iterator;

/**
 * <p>Adapter class that turns an {@link Iterator} over a collection of boolean values into a {@link BooleanQueryResult}.</p>
 * 
 */
public final class IteratorAsBooleanQueryResult extends AbstractIterator<Boolean> implements BooleanQueryResult {

	private final Iterator<Boolean> mIterator;
	private boolean mConsumed = false;

	public IteratorAsBooleanQueryResult(final Iterator<Boolean> theIterator) {
		mIterator = theIterator;
	}

	@Override
	public void close() throws QueryExecutionFailure {
		try {
			if (mIterator instanceof CloseableIterator) {
				((CloseableIterator<?>) mIterator).close();
			}
		}
		catch (Exception e) {
			throw new QueryExecutionFailure(e);
		}
	}

	@Override
	public Boolean computeNext() {
		if (!mConsumed) {
			mConsumed = true;
			try {
				while (mIterator.hasNext()) {
					// A null element fails unboxing here and is reported as QueryExecutionFailure.
					if (mIterator.next()) {
						return true;
					}
				}
				return false;
			}
			catch (Exception e) {
				throw new QueryExecutionFailure(e);
			}
		}
		else {
			return endOfData();
		}
	}
}
