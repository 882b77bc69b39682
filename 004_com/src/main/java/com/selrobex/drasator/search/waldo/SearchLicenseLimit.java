/*
 * Reads the index limit and the query limit from the injected license once, at construction, and
 * returns those stored values unchanged through the two SearchLimit getters.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.metadata.InfoProperty;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * <p>A license_key based strategy for implementing the {@code SearchLimit} interface.</p>
 *
 */
@Singleton
final class SearchLicenseLimit implements SearchLimit {

	private static InfoProperty<Long> SEARCH_INDEX_LIMIT  = DrasatorLicense.property("search.index.limit", Long.class);
	private static InfoProperty<Integer> SEARCH_QUERY_LIMIT  = DrasatorLicense.property("search.query.limit", Integer.class);

	private final long mIndexLimit;
	private final int mQueryLimit;

	@Inject
	SearchLicenseLimit(DrasatorLicense theLicense) {
		// Both limits are read only here into final fields, so the getters keep returning these
		// first values for the life of this singleton.
		mIndexLimit = theLicense.getData(SEARCH_INDEX_LIMIT);
		mQueryLimit = theLicense.getData(SEARCH_QUERY_LIMIT);
	}

	@Override
	public long getIndexLimit() {
		return mIndexLimit;
	}

	@Override
	public int getQueryLimit() {
		return mQueryLimit;
	}
}
