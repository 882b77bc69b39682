/*
 * Pairs a query dataset with one of its scopes and answers graph questions for that scope by
 * passing the scope to the dataset.
 */
package com.selrobex.drasator.plan;

import com.drasator.stark.Resource;

import java.util.Set;

public class ScopedDataset {

	private final QueryDataset mQueryDataset;
	private final QueryDataset.Scope mScope;

	public ScopedDataset(final QueryDataset theQueryDataset, final QueryDataset.Scope theScope) {
		this.mQueryDataset = theQueryDataset;
		this.mScope = theScope;
	}

	public QueryDataset getQueryDataset() {
		return mQueryDataset;
	}

	public QueryDataset.Scope getScope() {
		return mScope;
	}

	public Set<Resource> getActiveGraph() {
		// The dataset computes the graph on each call; nothing is cached here.
		return mQueryDataset.getActiveGraph(mScope);
	}

	/**
	 * The ids of the scope's graphs in the given dictionary, as the dataset's translator gives them.
	 */
	public long[] translate(final com.selrobex.drasator.index.dictionary.MappingDictionary theDictionary) {
		return mQueryDataset.getTranslator().translate(mQueryDataset, mScope, theDictionary);
	}

}
