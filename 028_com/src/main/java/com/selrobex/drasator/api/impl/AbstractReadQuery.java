package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.api.ReadQuery;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.query.Dataset;
import com.selrobex.drasator.DrasatorException;

import java.io.InputStream;

/**
 * Abstract implementation of Querys
 *
 */
public abstract class AbstractReadQuery<T> extends AbstractQuery<T> implements ReadQuery<T> {

	/**
	 * Result limit
	 */
	protected long mLimit = -1L;

	/**
	 * Starting offset into the result set
	 */
	protected long mOffset = -1L;

	/**
	 * The length of time to run a query
	 */
	protected long mTimeout = -1L;

	/**
	 * Limit, offset and timeout all start at -1. The setters store the given values without any
	 * range checks.
	 */
	public AbstractReadQuery(String theQueryStr, String theBaseURI) {
		super(theQueryStr, theBaseURI);
	}

    @Override
    public ReadQuery<T> dataset(final Dataset theDataset) {
        // Overridden only to narrow the return type to ReadQuery.
        super.dataset(theDataset);
        return this;
    }

	/**
	 * Define a new result limit.
	 *
	 * @param theLimit - maximum number of results
	 * @return this query with the limit set
	 */
	public ReadQuery<T> limit(long theLimit) {
		mLimit = theLimit;
		return this;
	}

	/**
	 * Define a new starting offset into the result set.
	 *
	 * @param theOffset - starting offset into the result set
	 * @return this query with the offset set
	 */
	public ReadQuery<T> offset(long theOffset) {
		mOffset = theOffset;
		return this;
	}

	/**
	 * Activate a timeout for the query.
	 *
	 * @param theTimeout - maximum query length
	 * @return this query with the timeout set
	 */
	public ReadQuery<T> timeout(long theTimeout) {
		mTimeout = theTimeout;
		return this;
	}

	/**
	 * Runs the query and returns its results written in the format (see {@link AbstractConnectionReadQuery#write}).
	 */
	@Override
	public InputStream execute(final FileFormat theFormat) throws DrasatorException {
		return AbstractConnectionReadQuery.write(execute(), theFormat);
	}
}
