package com.selrobex.drasator.search;

import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.google.inject.Singleton;

/**
 * Properties relevant to search.
 */
@Singleton
public final class SearchOptions implements MetaPropertyProvider {

	/**
	 * Option name to determine if the search index has been validated for this database.
	 */
	private static final String OPTION_SEARCH_INDEX_STATE = "search.index.state";

	/**
	 * Option name to configure how re-indexing of the search index is handled.
	 */
	private static final String OPTION_SEARCH_REINDEX_MODE = "search.reindex.mode";

	/**
	 * Search index status.
	 * <p>
	 * By default, the index is marked as dirty.
	 */
	public static final ConfigProperty<SearchIndexValidState> SEARCH_INDEX_STATE = MetaProperty.config(OPTION_SEARCH_INDEX_STATE, SearchIndexValidState.DIRTY)
																					.database()
		                                                                            .writableWhileOnline()
		                                                                            .build();
	/**
	 * Re-indexing is performed as part of the transaction.
	 */
	public static final String SEARCH_REINDEX_IN_TX = "sync";

	/**
	 * Re-indexing is performed separately from the transaction.
	 */
	public static final String SEARCH_REINDEX_OUTSIDE_TX = "async";

	/**
	 * Re-indexing mode, either {@link #SEARCH_REINDEX_IN_TX} (default) or {@link #SEARCH_REINDEX_OUTSIDE_TX}.
	 */
	public static final ConfigProperty<String> SEARCH_REINDEX_MODE = MetaProperty.config(OPTION_SEARCH_REINDEX_MODE, SEARCH_REINDEX_IN_TX)
		.database()
		.creatable()
		.readable()
		.writable()
		.build();
}
