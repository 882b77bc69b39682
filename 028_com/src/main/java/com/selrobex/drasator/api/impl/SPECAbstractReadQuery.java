/*
 * Extends the query base with limit, offset and timeout, each -1 until a setter stores a value.
 * explain() and subclasses' execute() read them through the getters. The setters store any value
 * without checks and return this, so calls can be chained. toString renders the query with its
 * offset, limit, bindings and dataset, but not the timeout.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.api.ReadQuery;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.SPECClient;

import org.openrdf.query.Dataset;

/**
 * <p>Abstract class for {@link com.selrobex.drasator.api.ReadQuery} implementations</p>
 */
abstract class SPECAbstractReadQuery<T> extends SPECAbstractQuery<T> implements ReadQuery<T> {

	/**
	 * The offset for the query, or -1 if not given
	 */
	private long mOffset = -1;

	/**
	 * The number of results to obtain, or -1 if not given
	 */
	private long mLimit = -1;

	/**
	 * The timeout for the query, or -1 if not set
	 */
	private long mTimeout = -1;

	SPECAbstractReadQuery(final SPECConnection theOrvilleConnection, final SPECClient theClient, final SPECMessageContext theContext, final String theQueryStr, final String theBase) {
		super(theOrvilleConnection, theClient, theContext, theQueryStr, theBase);
	}

	/**
	 * Same check as the parent: a closed connection fails with IllegalStateException.
	 */
	@Override
	protected void assertOpen() {
		if (! mConn.isOpen()) {
			throw new IllegalStateException("Cannot perform operations on an closed connection");
		}
	}

	@Override
	protected long getOffset() {
		return mOffset;
	}

	@Override
	protected long getLimit() {
		return mLimit;
	}

	protected long getTimeout() {
		return mTimeout;
	}

	@Override
	public ReadQuery<T> dataset(final Dataset theDataset) {
		return (ReadQuery<T>)super.dataset(theDataset);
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
		// The timeout is not part of this text.
		return SPARQLUtil.getString(mQuery, mOffset, mLimit, mBindings, getDataset());
	}

}
