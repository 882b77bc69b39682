/*
 * Holds the shared search settings as mutable fields that the fluent setters fill in and the
 * subclass hook _search reads. search checks that a query string was set before delegating, so a
 * caller configures the instance first and calls search last.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.search.SearchResults;
import com.selrobex.drasator.api.search.Searcher;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Resource;

import java.util.Set;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public abstract class AbstractSearcher implements Searcher {

	protected int mOffset = 0;
	protected int mLimit = 50;
	protected double mThreshold = -1;

	protected String mQuery = null;

	protected Set<Resource> mContexts = ImmutableSet.of();
    protected boolean mSemantic = false;

	/**
	 * search calls this only after confirming mQuery is non-null. Implementations read the
	 * protected fields as they stand at that moment.
	 */
	protected abstract SearchResults _search() throws DrasatorException;

	@Override
	public Searcher in(Resource... theGraphs) {
		// Replaces any earlier set rather than adding to it, and repeated graphs collapse into one
		// entry.
		this.mContexts = ImmutableSet.copyOf(theGraphs);
		return this;
	}

	@Override
	public final SearchResults search() throws DrasatorException {
		checkNotNull(mQuery, "Must provide a search string");

		return _search();
	}
	
	@Override
	public Searcher query(String theQuery) {
		checkNotNull(theQuery, "Search string cannot be null");
		this.mQuery = theQuery;
		return this;
	}

	@Override
	public Searcher threshold(double theThreshold) {
        // -1 means "no threshold" and leaves the current value untouched
        if (theThreshold != -1) {
            // Negative values other than -1, such as -0.5, fail here. Once a threshold is set,
            // passing -1 cannot restore the unset state.
            checkArgument(theThreshold >= 0, "Threshold must be greater than or equal to zero.");

            this.mThreshold = theThreshold;
        }
		return this;
	}

	@Override
	public Searcher limit(int theLimit) {
		checkArgument(theLimit >= 0, "Limit must be greater than or equal to zero.");
		this.mLimit = theLimit;
		return this;
	}

	@Override
	public Searcher offset(int theOffset) {
		checkArgument(theOffset >= 0, "Offset must be greater than or equal to zero.");
		this.mOffset = theOffset;
		return this;
	}

    @Override
    public Searcher semantic(boolean theSemantic) {
        mSemantic = theSemantic;
        return this;
    }
}
