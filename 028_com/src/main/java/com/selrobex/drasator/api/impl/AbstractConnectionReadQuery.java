package com.selrobex.drasator.api.impl;

import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.api.ReadQuery;

import com.drasator.stark.query.Dataset;

/**
 * Base class for read queries which are executed from a connection.
 * 
 */
abstract class AbstractConnectionReadQuery<T>
	extends AbstractConnectionQuery<T>
	implements ReadQuery<T> {

	/**
	 * Offset, limit and timeout start at -1 until set. The setters store any value without
	 * checking it.
	 */
	private long mOffset = -1;

	private long mLimit = -1;

	private long mTimeout = -1;


	AbstractConnectionReadQuery(final AbstractConnection theConnection, final String theQueryStr, final String theBase) {
		super(theConnection, theQueryStr, theBase);
	}

	@Override
	public long offset() {
		return mOffset;
	}

	@Override
	public long limit() {
		return mLimit;
	}

	@Override
	public long timeout() {
		return mTimeout;
	}

	@Override
	public ReadQuery<T> dataset(final Dataset theDataset) {
		return (ReadQuery<T>) super.dataset(theDataset);
	}

	@Override
	public ReadQuery<T> limit(final long theLimit) {
		mLimit = theLimit;

		return this;
	}

	@Override
	public ReadQuery<T> offset(final long theOffset) {
		mOffset = theOffset;

		return this;
	}

	@Override
	public ReadQuery<T> timeout(final long theTimeout) {
		mTimeout = theTimeout;

		return this;
	}

	@Override
	public String toString() {
		// The string form includes offset, limit, bindings and dataset, but not the timeout.
		return SPARQLUtil.getString(mQuery, mOffset, mLimit, mBindings, dataset());
	}
}
