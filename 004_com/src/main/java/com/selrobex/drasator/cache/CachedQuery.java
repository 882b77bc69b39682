/*
 * Specializes a cached dataset to the text of a query whose results are cached.
 */
package com.selrobex.drasator.cache;

import com.google.common.base.Preconditions;
import com.drasator.stark.IRI;

public abstract class CachedQuery extends CachedDataset {

	private final String query;
	
	CachedQuery(final IRI cacheName, final String database, final String refreshScript, final CacheTarget target, final String query) {
		super(cacheName, database, refreshScript, target);

		Preconditions.checkNotNull(query);

		this.query = query;
	}

	public String getQuery() {
		return query;
	}
}
