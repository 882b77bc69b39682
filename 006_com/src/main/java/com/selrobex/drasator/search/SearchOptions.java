package com.selrobex.drasator.search;

import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.google.inject.Singleton;

/**
 * <p>Database options related to search functionality in Drasator Lucene. All such options start with "search."
 * </p>
 */
@Singleton
public final class SearchOptions implements MetaPropertyProvider {

    /**
     * Option holding the validity state of the search index
     */
    private static final String OPTION_SEARCH_INDEX_STATE = "search.index.state";

    /**
     * Option used to specify the re-index mode, one of:
     * <ul>
     *     <li>{@code sync} - re-index synchronously and in the transaction;</li>
     *     <li>{@code async} - re-index asynchronously and independently from the transaction.</li>
     * </ul>
     */
    private static final String OPTION_SEARCH_REINDEX_MODE = "search.reindex.mode";

    /**
     * Validity state of the search index; defaults to dirty
     */
    public static final ConfigProperty<SearchIndexValidState> SEARCH_INDEX_STATE =
            MetaProperty.<SearchIndexValidState>config(OPTION_SEARCH_INDEX_STATE, SearchIndexValidState.DIRTY)
                        .database()
                        .writableWhileOnline()
                        .build();

    /**
     * Value for {@link #OPTION_SEARCH_REINDEX_MODE}
     */
    public static final String SEARCH_REINDEX_IN_TX = "sync";

    /**
     * Value for {@link #OPTION_SEARCH_REINDEX_MODE}
     */
    public static final String SEARCH_REINDEX_OUTSIDE_TX = "async";

    /**
     * Option to control whether to update the index synchronously in the transaction or asynchronously outside of transaction.
     */
    public static final ConfigProperty<String> SEARCH_REINDEX_MODE =
            MetaProperty.config(OPTION_SEARCH_REINDEX_MODE,  SEARCH_REINDEX_IN_TX)
                        .database()
                        .creatable()
                        .readable()
                        .writable()
                        .build();

}
