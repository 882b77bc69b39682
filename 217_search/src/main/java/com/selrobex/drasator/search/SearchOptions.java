/*
 * Declares the search module's database-stored configuration properties. Each one is built from a
 * key and a default value through the MetaProperty.config builder, and is exposed as a public
 * ConfigProperty constant.
 */
package com.selrobex.drasator.search;

import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.google.inject.Singleton;

@Singleton
public final class SearchOptions implements MetaPropertyProvider {

	/**
	 * Most keys are private and reached through the ConfigProperty constants below, while the
	 * wildcard and default-limit keys are public.
	 */
	private static final String PROPERTY_SEARCH_INDEX_STATE = "search.index.state";
	private static final String PROPERTY_SEARCH_REINDEX_MODE = "search.reindex.mode";
	private static final String PROPERTY_SEARCHABLE = "search.enabled";
	private static final String PROPERTY_WALDO_INDEXING_PERFORM_DESCRIBE = "search.describe.during.indexing";
	public static final String PROPERTY_LEADING_WILDCARD_SEARCH_ENABLED = "search.wildcard.search.enabled";
	public static final String PROPERTY_DEFAULT_LIMIT = "search.default.limit";


	/**
	 * Starts as DIRTY, and unlike the other properties its builder chain has no creatable() or
	 * readable() step.
	 */
	public static final ConfigProperty<SearchIndexValidState> SEARCH_INDEX_STATE = MetaProperty.config(PROPERTY_SEARCH_INDEX_STATE, SearchIndexValidState.DIRTY)
		.database()
		.writableWhileOnline()
		.build();

	public static final String SEARCH_REINDEX_IN_TX = "sync";
	public static final String SEARCH_REINDEX_OUTSIDE_TX = "async";
	/**
	 * Defaults to SEARCH_REINDEX_IN_TX, the "sync" value.
	 */
	public static final ConfigProperty<String> SEARCH_REINDEX_MODE = MetaProperty.config(PROPERTY_SEARCH_REINDEX_MODE, SEARCH_REINDEX_IN_TX)
		.database()
		.creatable()
		.readable()
		.writable()
		.build();

	/**
	 * Search is off by default and uses writable() rather than writableWhileOnline().
	 */
	public static final ConfigProperty<Boolean> SEARCHABLE = MetaProperty.config(PROPERTY_SEARCHABLE, false)
		.database()
		.readable()
		.creatable()
		.writable()
		//only modifiable while DB is offline
		.build();

	/**
	 * Leading wildcards are disabled by default.
	 */
	public static final ConfigProperty<Boolean> LEADING_WILDCARD_SEARCH_ENABLED = MetaProperty.config(PROPERTY_LEADING_WILDCARD_SEARCH_ENABLED, false)
		.database()
		.creatable()
		.readable()
		.writableWhileOnline()
		.build();

	/**
	 * A default limit of 100 applies until this property is changed.
	 */
	public static final ConfigProperty<Integer> SEARCH_DEFAULT_LIMIT = MetaProperty.config(PROPERTY_DEFAULT_LIMIT, 100)
		.database()
		.creatable()
		.readable()
		.writableWhileOnline()
		.build();

}
