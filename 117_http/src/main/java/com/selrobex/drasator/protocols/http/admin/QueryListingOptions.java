package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.QueryInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The running queries: {@code {"queries": [{"id": ..., "query": ..., ...}]}}, each as a {@link QueryInfoOptions}.
 */
public final class QueryListingOptions extends JsonOptionsObject {

	private List<QueryInfoOptions> queries;

	public QueryListingOptions(final Collection<QueryInfo> theQueries) {
		queries = new ArrayList<>();
		for (QueryInfo aQuery : theQueries) {
			queries.add(new QueryInfoOptions(aQuery));
		}
	}

	public List<QueryInfoOptions> getQueries() {
		return queries;
	}

	/**
	 * The queries of the listing; a missing listing gives none.
	 */
	public Collection<QueryInfo> toQueryInfos() {
		final List<QueryInfo> aInfos = new ArrayList<>();
		if (queries != null) {
			for (QueryInfoOptions aQuery : queries) {
				aInfos.add(aQuery.toQueryInfo());
			}
		}
		return aInfos;
	}
}
