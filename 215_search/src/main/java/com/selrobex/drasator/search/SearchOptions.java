/*
 * Declares the search-related database configuration properties as shared constants. Each is built
 * through the MetaProperty builder from a string key and a default value, scoped with database(),
 * given access flags and finished with build(). The class is a Guice singleton that holds only
 * these static constants, so callers use the properties directly rather than through an instance.
 */
package com.selrobex.drasator.search;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Singleton;

import java.util.Collection;

import org.openrdf.model.IRI;

@Singleton
public final class SearchOptions implements MetaPropertyProvider {

    // metadata keys
    private static final String PROPERTY_SEARCH_INDEX_STATE = "search.index.state";
    private static final String PROPERTY_SEARCH_REINDEX = "search.reindex.tx";
    private static final String PROPERTY_SEARCHABLE = "search.enabled";
	private static final String PROPERTY_WALDO_INDEXING_PERFORM_DESCRIBE = "search.describe.during.indexing";

    public static final String PROPERTY_LEADING_WILDCARD_SEARCH_ENABLED = "search.wildcard.search.enabled";

    public static final String PROPERTY_DEFAULT_LIMIT = "search.default.limit";

    public static final String PROPERTY_INDEX_DATATYPE = "search.index.datatypes";

	/**
	 * The index state defaults to DIRTY rather than CLEAN, and its builder sets no creatable or
	 * readable flag, only writableWhileOnline().
	 */
	public static final ConfigProperty<SearchIndexValidState> SEARCH_INDEX_STATE = MetaProperty.
			config(PROPERTY_SEARCH_INDEX_STATE, SearchIndexValidState.DIRTY).
			database().
			writableWhileOnline().
			build();

	/**
	 * Reindexing within a transaction defaults to true and, unlike the online-writable flags, uses
	 * plain writable().
	 */
	public static final ConfigProperty<Boolean> SEARCH_REINDEX_IN_TX = MetaProperty.
            config(PROPERTY_SEARCH_REINDEX, true).
            database().
            creatable().
            readable().
            writable().
            build();

    /**
     * Search is off by default, so a database stays unsearchable unless this is set to true.
     */
    public static final ConfigProperty<Boolean> SEARCHABLE = MetaProperty.
            config(PROPERTY_SEARCHABLE, false).
            database().
            readable().
            creatable().
            writable().
            build();

    public static final ConfigProperty<Boolean> LEADING_WILDCARD_SEARCH_ENABLED = MetaProperty.
            config(PROPERTY_LEADING_WILDCARD_SEARCH_ENABLED, false).
            database().
            creatable().
            readable().
            writableWhileOnline().
            build();

    /**
     * The default limit starts at -1 and can be changed while the database is online.
     */
    public static final ConfigProperty<Integer> SEARCH_DEFAULT_LIMIT = MetaProperty.
            config(PROPERTY_DEFAULT_LIMIT, -1).
            database().
            creatable().
            readable().
            writableWhileOnline().
            build();

    /**
     * Indexed datatypes default to an immutable set of the plain string and language-tagged string
     * IRIs. Here config also takes IRI.class as the element type, and no writable step is called
     * on the builder.
     */
    public static final ConfigProperty<Collection<IRI>> INDEX_DATATYPES = MetaProperty.
            config(PROPERTY_INDEX_DATATYPE, IRI.class, ImmutableSet.of(DrasatorValueFactory.Datatype.STRING.iri(), DrasatorValueFactory.RDF.LANG_STRING)).
            database().
            readable().
            creatable().
            build();
}
