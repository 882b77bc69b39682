package com.selrobex.common.rdf.query;

import java.util.NoSuchElementException;

import com.selrobex.common.base.CloseableIterator;

import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

/**
 * The rows of a select query result as a {@link CloseableIterator}; closing it closes the result.
 */
public final class TupleQueryResultIterator implements CloseableIterator<BindingSet> {

	private final SelectQueryResult mResult;

	public TupleQueryResultIterator(final SelectQueryResult theResult) {
		mResult = theResult;
	}

	@Override
	public boolean hasNext() {
		return mResult.hasNext();
	}

	@Override
	public BindingSet next() {
		if (!mResult.hasNext()) {
			throw new NoSuchElementException();
		}
		return mResult.next();
	}

	@Override
	public void close() {
		mResult.close();
	}
}
