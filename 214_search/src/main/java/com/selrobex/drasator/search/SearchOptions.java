/*
 * Declares every full-text search setting of a database as a static ConfigProperty constant, each
 * built through MetaProperty's fluent builder from a string key, a typed default and a chain of
 * access flags plus category, label and description text. The string keys are separate constants
 * so that other code, and the descriptions themselves, can refer to an option by name; several
 * descriptions concatenate another option's key so the text follows that constant. Most
 * user-facing options share FTS_CATEGORY, while the internal SEARCH_INDEX_DIRTY and OPTIMIZE
 * entries carry no category or label. The class is a Guice singleton implementing
 * MetaPropertyProvider.
 */
package com.selrobex.drasator.search;

import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Singleton;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.vocabs.RDF;

import java.util.Collection;

/**
 * Available database search options
 *
 * Any property with "search." prefix in their value is a full-text search property
 */
@Singleton
public final class SearchOptions implements MetaPropertyProvider {
    /**
     * Key of the deprecated boolean dirty flag; it is private and used only to build
     * SEARCH_INDEX_DIRTY, which has been superseded by the three-valued SEARCH_INDEX_STATE.
     */
    @Deprecated
    private static final String PROPERTY_SEARCH_INDEX_STATE_OLD= "search.index.dirty";
    
    /**
     * Key of the SEARCH_INDEX_STATE option, whose values are the SearchIndexState constants Clean,
     * Dirty and Phantoms.
     */
    public static final String PROPERTY_SEARCH_INDEX_STATE = "search.index.state";
    /**
     * Private key; code elsewhere reaches this setting through SEARCH_REINDEX_IN_TX rather than by
     * name.
     */
    private static final String PROPERTY_SEARCH_REINDEX = "search.reindex.tx";
    /**
     * Private key; callers use the SEARCHABLE property.
     */
    private static final String PROPERTY_SEARCHABLE = "search.enabled";
    public static final String PROPERTY_LEADING_WILDCARD_SEARCH_ENABLED = "search.wildcard.search.enabled";

    /**
     * Key of SEARCH_PAGE_SIZE, the number of hits held in memory per page when iterating full-text
     * results.
     */
    public static final String PROPERTY_SEARCH_PAGE_SIZE = "search.page.size";

    public static final String PROPERTY_DEFAULT_QUERY_OPERATOR = "search.default.query.operator";
    
    /**
     * Key of INDEX_DATATYPES; the singular name maps to a collection-valued option.
     */
    public static final String PROPERTY_INDEX_DATATYPE = "search.index.datatypes";

    /**
     * The three analysis keys below (word breaks, stopwords, token filters) configure how literals
     * are tokenised before indexing.
     */
    public static final String PROPERTY_WORD_BREAK_CHARS = "search.index.wordbreak.chars";
    public static final String PROPERTY_INDEX_STOPWORDS = "search.index.stopwords";
    public static final String PROPERTY_TOKEN_FILTERS = "search.index.token.filters";

    /**
     * Keys for the property and named-graph filters that decide which literals reach the index.
     */
    public static final String PROPERTY_INDEX_PROPERTIES_EXCLUDED = "search.index.properties.excluded";
    public static final String PROPERTY_SEARCH_CONTEXTS_FILTER = "search.index.contexts.filter";
    public static final String PROPERTY_SEARCH_CONTEXTS_EXCLUDED = "search.index.contexts.excluded";

    public static final String PROPERTY_INDEX_PROPERTIES_INCLUDED = "search.index.properties.included";

    /**
     * Key of INDEX_COMPUTE_NORM, which controls whether value-length norms are stored.
     */
    public static final String PROPERTY_INDEX_COMPUTE_NORM = "search.index.compute.norm";

    /**
     * The one key here that starts with "optimize." instead of "search.".
     */
    public static final String PROPERTY_OPTIMIZE = "optimize.search";
    /**
     * Key of USE_VACUUMING, which chooses between vacuuming and a full rebuild during
     * optimisation.
     */
    public static final String PROPERTY_USE_VACUUMING = "search.index.vacuum";
    /**
     * Key of REINDEX_CACHE_SIZE, the literal cache used during reindexing.
     */
    public static final String PROPERTY_REINDEX_CACHE_SIZE = "search.reindex.cache.size";

    /**
     * Shared category string attached to every user-facing option below so they are grouped
     * together.
     */
    public static final String FTS_CATEGORY = "Full-Text Search";
    
    /**
     * Built with temporary() and no category or label, unlike every other option here; its default
     * of true means an unset flag reads as dirty.
     */
    @Deprecated
    public static final ConfigProperty<Boolean> SEARCH_INDEX_DIRTY =
        MetaProperty.config(PROPERTY_SEARCH_INDEX_STATE_OLD, true)
                    .database().temporary()
                    .build();
    
    /**
     * Internal state of the full-text index. When it is 'Clean' the index
     * contains all and only the text literals present in the graph.
     */
    public static final ConfigProperty<SearchIndexState> SEARCH_INDEX_STATE =
            MetaProperty.config(PROPERTY_SEARCH_INDEX_STATE, SearchIndexState.Dirty)
                    .database().readable().writableWhileOnline()
                    .category(FTS_CATEGORY)
                    .label("The internal state of the full-text index: 'Dirty' means it should be recomputed before it can be used by queries. Drasator will do it automatically on startup or if optimize is called on the database. 'Clean' means the index is ready for use and contains all and only text literals which are present in the graph. 'Phantoms' means the index can be used but may contain text literals previously removed from the graph. This is not an issue as long as SPARQL queries always join full-text predicates with triple patterns which match quads in the graph.")
                    .build();

    /**
     * Whether Drasator incrementally add strings to the search index
     * on update (true) or suspend indexing entirely until
     * full-reindex is called (false). The default is true.
     */
    public static final ConfigProperty<Boolean> SEARCH_REINDEX_IN_TX =
        MetaProperty.config(PROPERTY_SEARCH_REINDEX, true)
                    .database().creatable().readable().writable().writableWhileOnline()
                    .category(FTS_CATEGORY)
                    .label("Index Tx Literals")
                    .description("Whether literals added during a transaction are automatically indexed. If this flag is set to 'false', then full-text search queries will return incomplete results until the index is rebuilt.")
                  .build();

    /**
     * Defaults to false, so a database has no full-text index unless this is set. It has
     * creatable() and writable() but not writableWhileOnline(), and it is the only option here
     * marked nonsecure().
     */
    public static final ConfigProperty<Boolean> SEARCHABLE =
            MetaProperty.config(PROPERTY_SEARCHABLE, false)
                    .database().readable().creatable().writable()
                    .category(FTS_CATEGORY)
                    .label("Enable Search")
                    .description("Enables the full-text (unstructured) search index for the database; important for Semantic Search applications.")
                    .nonsecure()
                    .build();

    /**
     * Off by default; leading wildcards let a query start with a wildcard character.
     */
    public static final ConfigProperty<Boolean> LEADING_WILDCARD_SEARCH_ENABLED =
            MetaProperty.config(PROPERTY_LEADING_WILDCARD_SEARCH_ENABLED, false)
                         .database().creatable().readable().writableWhileOnline()
                         .category(FTS_CATEGORY)
                         .label("Leading Wildcard Search")
                         .description("Enable support to query the Lucene full-text search index with leading wildcards.")
                         .build();

    /**
     * Default of 100_000 hits per page; each page is held in memory, so the description warns
     * against raising it much.
     */
    public static final ConfigProperty<Integer> SEARCH_PAGE_SIZE =
            MetaProperty.config(PROPERTY_SEARCH_PAGE_SIZE, 100_000)
                         .database().creatable().readable().writableWhileOnline()
                         .category(FTS_CATEGORY)
                         .label("Default Page Size")
                         .description("Specify the page size used for iteration over results from the full-text index. A page is held in memory, so this count should NOT be large.")
                         .build();

    /**
     * Deprecated and keyed by an inline literal with no name constant. The default of -1 means no
     * limit, and the limit applies only to hits taken from the index, not to rows of the enclosing
     * query.
     */
    @Deprecated
    public static final ConfigProperty<Integer> SEARCH_DEFAULT_LIMIT =
            MetaProperty.config("search.default.limit", -1)
                         .database().creatable().readable().writableWhileOnline()
                         .category(FTS_CATEGORY)
                         .label("Default Limit")
                         .description("Specify the default limit on the number of results returned from a full-text search (-1 returns all results). This only limits the number of results returned from the Lucene full-text index, not from its containing query.")
                         .build();

    /**
     * The default "OR" is given both to config() and to systemDefaultValue(), so changing it means
     * editing both; possibleValues restricts input to "AND" and "OR".
     */
    public static final ConfigProperty<String> SEARCH_DEFAULT_QUERY_OPERATOR =
            MetaProperty.config(PROPERTY_DEFAULT_QUERY_OPERATOR, "OR")
                         .database().creatable().readable().writableWhileOnline()
                         .category(FTS_CATEGORY)
                         .label("Default Lucene operator")
                         .possibleValues(ImmutableList.of("AND", "OR"))
                         .systemDefaultValue("OR")
                         .description("Specify the Lucene operator (AND/OR) to use implicitly when searching")
                         .build();
    
    /**
     * Collection options pass IRI.class as element type and an empty ImmutableSet as default, so
     * by default no property is excluded.
     */
    public static final ConfigProperty<Collection<IRI>> INDEX_PROPERTIES_EXCLUDED =
            MetaProperty.config(PROPERTY_INDEX_PROPERTIES_EXCLUDED, IRI.class, ImmutableSet.of())
                         .database().readable().creatable().writable()
                         .category(FTS_CATEGORY)
                         .label("Excluded Properties in Index")
                         .description("Option to specify the excluded properties for literals not to be indexed in Lucene. Literals with these properties cannot be evaluated for indexing.")
                         .build();

    /**
     * Its description embeds the excluded-properties key by concatenation, stating that a set
     * exclusion list makes this inclusion list ineffective.
     */
    public static final ConfigProperty<Collection<IRI>> INDEX_PROPERTIES_INCLUDED =
            MetaProperty.config(PROPERTY_INDEX_PROPERTIES_INCLUDED, IRI.class, ImmutableSet.of())
                         .database().readable().creatable().writable()
                         .category(FTS_CATEGORY)
                         .label("Included Properties in Index")
                         .description("Option to specify the only properties for literals to be indexed in Lucene. Please note that if"
                                      + " " + PROPERTY_INDEX_PROPERTIES_EXCLUDED + " option is set, this option will have no effect.")
                         .build();

    /**
     * Works together with SEARCH_CONTEXTS_EXCLUDED: this set lists named-graph contexts, and that
     * flag decides whether they are excluded or the only ones included. With the defaults, an
     * empty set and true, the set is read as exclusions and excludes nothing.
     */
    public static final ConfigProperty<Collection<IRI>> SEARCH_CONTEXTS_FILTER =
            MetaProperty.config(PROPERTY_SEARCH_CONTEXTS_FILTER, IRI.class,
                                ImmutableSet.of())
                         .database().readable().creatable().writable()
                         .category(FTS_CATEGORY)
                         .label("The Collection of Contexts in Named Graphs to be Excluded or Included")
                         .description("Option to specify the collection of contexts in named graphs to be excluded or included"
                                      + " for literals to be indexed depending on "
                                      + "SearchOptions.SEARCH_CONTEXTS_EXCLUDED option.")
                         .build();

    /**
     * Defaults to true, so SEARCH_CONTEXTS_FILTER is treated as an exclusion list unless this is
     * set to false.
     */
    public static final ConfigProperty<Boolean> SEARCH_CONTEXTS_EXCLUDED =
            MetaProperty.config(PROPERTY_SEARCH_CONTEXTS_EXCLUDED, true)
                         .database().readable().creatable().writable()
                         .category(FTS_CATEGORY)
                         .label("Exclude or Include Search Contexts Set")
                         .description("Option to specify if the collection of contexts in named graphs is going to be leveraged as"
                                      + " either excluded or included for literals to be indexed.")
                         .build();
    
    /**
     * Defaults to the string datatype IRI plus RDF language-tagged strings, so literals of any
     * other datatype, such as numbers, stay out of the index unless added here.
     */
    public static final ConfigProperty<Collection<IRI>> INDEX_DATATYPES =
            MetaProperty.config(PROPERTY_INDEX_DATATYPE, IRI.class,
                                ImmutableSet.of(Datatype.STRING.iri(), RDF.LANG_STRING))
                         .database().readable().writable().creatable()
                         .category(FTS_CATEGORY)
                         .label("Index Datatypes")
                         .description("Option to specify the datatypes for which to index literals in Lucene. Literals with other datatypes will not be accessible via full-text search.")
                         .build();

    /**
     * Value Length Normalization options
     */
    public static final ConfigProperty<Boolean> INDEX_COMPUTE_NORM =
            MetaProperty.config(PROPERTY_INDEX_COMPUTE_NORM, false)
                        .database().readable().writable().creatable()
                        .category(FTS_CATEGORY)
                        .label("Index Value Lengths (norms)")
                        .description("Option to specify that value lengths (norms) should be computed and indexed. This is required for document length to influence scoring rank.")
                        .build();

    /**
     * Carries only its key, a default of true and access flags, with no category, label or
     * description, so it is grouped apart from the labelled search options.
     */
    public static final ConfigProperty<Boolean> OPTIMIZE =
            MetaProperty.config(PROPERTY_OPTIMIZE, true)
                        .database().creatable().readable().writableWhileOnline()
                        .build();

   /**
    * Defaults to false, meaning optimisation rebuilds the index from scratch. The description
    * lists two cases in which this flag is ignored: an explicit search.optimize=true argument to
    * the optimize command, or a dirty index.
    */
   public static final ConfigProperty<Boolean> USE_VACUUMING =
            MetaProperty.config(PROPERTY_USE_VACUUMING, false)
                        .database().creatable().readable().writableWhileOnline()
                        .category(FTS_CATEGORY)
                        .label("Use Vacuuming for Full-Text Index Optimization")
                        .description("This option controls how the full-text index is optimized as a part of database optimization."
                                     + " If set to true, Drasator will use the vacuuming technique to purge text literals which were previously"
                                     + " been removed from the data also from the full-text index. The default value is false which means that"
                                     + " the index will be rebuilt from scratch. This property is ignored in two cases: if search.optimize=true"
                                     + " is explicitly supplied as an argument to 'db optimize' command, or if the index is in a dirty state i.e."
                                     + " it may lack some literals occurring in the data (this normally should not happen unless full-text index"
                                     + " has not completed successfully).")
                        .build();

    /**
     * The (String) cast gives the null default a static type so the call resolves to the
     * single-value overload returning ConfigProperty<String>; a bare null could fit the collection
     * overload used below too. Null means no extra word-break characters beyond whitespace.
     */
    public static final ConfigProperty<String> WORD_BREAK_CHARS =
            MetaProperty.config(PROPERTY_WORD_BREAK_CHARS, String.class, (String) null)
                         .database().readable().writable().creatable()
                         .category(FTS_CATEGORY)
                         .label("Word Break Characters")
                         .description("A set of characters which are used to break words. Whitespace is also included")
                         .build();

    /**
     * Empty by default; the description states that the strings are turned into a Lucene
     * CharArraySet when the index is built.
     */
    public static final ConfigProperty<Collection<String>> INDEX_STOPWORDS =
            MetaProperty.config(PROPERTY_INDEX_STOPWORDS, String.class, ImmutableSet.of())
                        .database().readable().writable().creatable()
                        .category(FTS_CATEGORY)
                        .label("Stop Words")
                        .description("Option to specify the list of the stopwords while indexing."
                                     + " The list of string is to be converted to a CharArraySet"
                                     + " data structure of Lucene.")
                        .build();

    /**
     * Order matters: filters are applied in the listed order. Short class names resolve against
     * the org.apache.lucene.analysis package, and a StopFilter takes its words from the stopwords
     * option.
     */
    public static final ConfigProperty<Collection<String>> INDEX_TOKEN_FILTERS =
            MetaProperty.config(PROPERTY_TOKEN_FILTERS, String.class, ImmutableSet.of())
                        .database().readable().writable().creatable()
                        .category(FTS_CATEGORY)
                        .label("Token Filters")
                        .description("A sequence of token filter classes. Classes must be implementations of "
                                     + "org.apache.lucene.analysis.TokenFilter. Filters will be applied in "
                                     + "the order listed. Class names must be qualified by package unless "
                                     + "existing in the `org.apache.lucene.analysis` package. The `StopFilter`, "
                                     + "if specified, will used the value of the `" + PROPERTY_INDEX_STOPWORDS + "` property.")
                        .build();
    
    /**
     * Default of 16_384 literals remembered while reindexing, used to check whether a literal has
     * already been indexed.
     */
    public static final ConfigProperty<Integer> REINDEX_CACHE_SIZE =
            MetaProperty.config(PROPERTY_REINDEX_CACHE_SIZE, 16_384)
                        .database().readable().creatable().writableWhileOnline()
                        .category(FTS_CATEGORY)
                        .label("Cache Size for Literals while Reindexing")
                        .description("Option to specify the cache size of literals that is used for checking if a literal is indexed before.")
                        .build();
}
