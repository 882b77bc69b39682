/*
 * Base for searchers that keeps the search text, offset, limit and score threshold, each set by a
 * chainable setter that checks its input. search() requires that a query string was set, then
 * hands over to the subclass's _search. That method works from these protected fields.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.search.SearchResults;
import com.selrobex.drasator.api.search.Searcher;
import com.google.common.base.Preconditions;

public abstract class AbstractSearcher implements Searcher {

	protected int mOffset = 0;

	/**
	 * Default page size when limit is never called. limit(0) is also accepted.
	 */
	protected int mLimit = 50;

	/**
	 * -1 means no threshold has been set.
	 */
	protected double mThreshold = -1;

	protected String mQuery = null;

	protected abstract SearchResults _search() throws DrasatorException;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final SearchResults search() throws DrasatorException {
		// If query was never called, this throws NullPointerException before _search runs.
		Preconditions.checkNotNull(mQuery, "Must provide a search string");

		return _search();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Searcher query(String theQuery) {
		Preconditions.checkNotNull(theQuery, "Search string cannot be null");
		mQuery = theQuery;
		return this;
	}

	@Override
	public Searcher threshold(double theThreshold) {
		// -1 is skipped, so it keeps any earlier threshold and does not reset it. For example,
		// threshold(0.5) stores 0.5, and threshold(-2) throws IllegalArgumentException.
		if (theThreshold != -1) {
			Preconditions.checkArgument(theThreshold >= 0, "Threshold must be greater than or equal to zero.");
			mThreshold = theThreshold;
		}

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Searcher limit(int theLimit) {
		Preconditions.checkArgument(theLimit >= 0, "Limit must be greater than or equal to zero.");
		mLimit = theLimit;
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Searcher offset(int theOffset) {
		Preconditions.checkArgument(theOffset >= 0, "Offset must be greater than or equal to zero.");
		mOffset = theOffset;
		return this;
	}
}
