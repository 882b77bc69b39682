/*
 * Lazily initialised Guava iterator: the first request for an element runs the subclass's init()
 * once, each element then comes from doComputeNext(), and a null from it ends iteration through
 * finish(), which marks end of data. Query failures are logged and then rethrown.
 */
package com.selrobex.drasator.graph.util;

import com.selrobex.drasator.DrasatorException;
import com.google.common.collect.AbstractIterator;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InitableIterator<V> extends AbstractIterator<V> implements Iterator<V> {

	private static final Logger LOGGER = LoggerFactory.getLogger(InitableIterator.class);

	protected boolean mInitialized = false;

	@Override
	protected final V computeNext() {
		// Guava calls computeNext() from hasNext() or next(), so init() runs on first use rather
		// than at construction.
		if (!mInitialized) {
			init();
			mInitialized = true;
		}

		V aNext;
		try {
			aNext = doComputeNext();
		} catch (QueryExecutionFailure e) {
			LOGGER.error("Error trying to iterate over query results", e);
			throw e;
		}

		// If the next value is null at this point, then we completely ran through
		// the results and should call finish
		if (aNext == null) {
			finish();
			return null;
		} else {
			return aNext;
		}
	}

	protected V finish() throws DrasatorException, QueryExecutionFailure {
		return endOfData();
	}

	protected abstract void init() throws DrasatorException;

	protected abstract V doComputeNext() throws QueryExecutionFailure;

}
