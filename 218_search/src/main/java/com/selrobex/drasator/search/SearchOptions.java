/*
 * Declares the database options that configure full-text (lexical) and semantic search as public
 * static ConfigProperty constants, backed by string keys. Each constant is built by one
 * MetaProperty.config builder chain. The chain gives the key and default value, marks the option
 * as a database option, sets access flags such as readable, creatable, writable and
 * writableWhileOnline, and usually sets a category, label and description. The class is a final
 * Guice singleton with no instance fields, so every value lives in the static constants.
 * Declaration order matters where one option's description reads another option constant during
 * static initialization.
 */
package com.selrobex.drasator.search;

import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.OptionsCategory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Singleton;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.vocabs.RDF;

import java.util.Collection;

/**
 *
 * Search Options
 *
 */
@Singleton
public final class SearchOptions implements MetaPropertyProvider {

    /**
     * This key is used only by the deprecated SEARCH_INDEX_DIRTY. That option holds a Boolean,
     * while SEARCH_INDEX_STATE holds a SearchIndexState under a different key, so a value stored
     * under one key is not read through the other constant.
     */
    @Deprecated
    private static final String PROPERTY_SEARCH_INDEX_STATE_OLD = "search.index.dirty";
    /**
     * Every PROPERTY_ string here is a compile-time constant, so other classes that reference it
     * get the text inlined at their own compile time; changing a key requires recompiling those
     * callers as well as this class.
     */
    public static final String PROPERTY_SEARCH_INDEX_STATE = "search.index.state";
	/**
	 * Private, so code outside this class can reach this option only through SEARCH_REINDEX_IN_TX.
	 * The key wording ("reindex.tx") differs from the constant name, so search for both when
	 * renaming.
	 */
	private static final String PROPERTY_SEARCH_REINDEX = "search.reindex.tx";
    /**
     * Private key behind SEARCHABLE; the constant name and the key ("search.enabled") differ in
     * wording.
     */
    private static final String PROPERTY_SEARCHABLE = "search.enabled";
    public static final String PROPERTY_SEARCH_SEMANTIC_MODEL = "search.semantic.model";
    /**
     * Key of SEARCH_SEMANTIC. The SEARCH_SEMANTIC_CONTEXTS_FILTER description names that option
     * when it says the filter has no effect without semantic search.
     */
    public static final String PROPERTY_SEARCH_SEMANTIC_ENABLED = "search.semantic.enabled";
    public static final String PROPERTY_SEARCH_LEXICAL = "search.lexical.enabled";
    /**
     * Key of LEADING_WILDCARD_SEARCH_ENABLED; the key reads "wildcard.search" rather than
     * "leading", so match it exactly when looking it up.
     */
    public static final String PROPERTY_LEADING_WILDCARD_SEARCH_ENABLED = "search.wildcard.search.enabled";
    /**
     * Key of SEARCH_PAGE_SIZE, whose value is read as an Integer.
     */
    public static final String PROPERTY_SEARCH_PAGE_SIZE = "search.page.size";
    public static final String PROPERTY_DEFAULT_QUERY_OPERATOR = "search.default.query.operator";
    /**
     * Key of INDEX_DATATYPES; it is singular ("datatypes" as one word, no plural constant name),
     * so keep the constant and the key in step when editing.
     */
    public static final String PROPERTY_INDEX_DATATYPE = "search.index.datatypes";
    public static final String PROPERTY_WORD_BREAK_CHARS = "search.index.wordbreak.chars";
    public static final String PROPERTY_INDEX_STOPWORDS = "search.index.stopwords";
    public static final String PROPERTY_TOKEN_FILTERS = "search.index.token.filters";
    /**
     * The excluded and included property lists have separate keys. The INCLUDED option's
     * description says the excluded list wins when both are set.
     */
    public static final String PROPERTY_INDEX_PROPERTIES_EXCLUDED = "search.index.properties.excluded";
    /**
     * Key of SEARCH_CONTEXTS_FILTER. That option's description embeds
     * PROPERTY_SEARCH_CONTEXTS_EXCLUDED, so renaming either key changes the text users see.
     */
    public static final String PROPERTY_SEARCH_CONTEXTS_FILTER = "search.index.contexts.filter";
    /**
     * This key is the single include-or-exclude switch named in the descriptions of both the
     * lexical and the semantic context filters.
     */
    public static final String PROPERTY_SEARCH_CONTEXTS_EXCLUDED = "search.index.contexts.excluded";
    public static final String PROPERTY_SEARCH_SEMANTIC_CONTEXTS_FILTER = "search.semantic.index.contexts.filter";
    public static final String PROPERTY_INDEX_PROPERTIES_INCLUDED = "search.index.properties.included";
    public static final String PROPERTY_INDEX_COMPUTE_NORM = "search.index.compute.norm";
    /**
     * Unlike every other key in this class, this one starts with "optimize." instead of "search.",
     * so a lookup by the "search." prefix would not find it.
     */
    public static final String PROPERTY_OPTIMIZE = "optimize.search";
    public static final String PROPERTY_USE_VACUUMING = "search.index.vacuum";
    public static final String PROPERTY_REINDEX_CACHE_SIZE = "search.reindex.cache.size";
    public static final String PROPERTY_SEARCH_INDEX_BATCH_SIZE = "search.index.batch.size";
    /**
     * Default value of SEARCH_SEMANTIC_MODEL, which the model option's description treats as a
     * request for the built-in model.
     */
    public static final String DEFAULT_VECTOR_MODEL = "";

    /**
	 * @deprecated use {@link #SEARCH_INDEX_STATE}
	 */
	@Deprecated
    public static final ConfigProperty<Boolean> SEARCH_INDEX_DIRTY =
            MetaProperty.config(PROPERTY_SEARCH_INDEX_STATE_OLD, true)
            .database()
            .writableWhileOnline()
            .writableWhileOnline()
            .build();

    /**
     * The default is SearchIndexState.Dirty, so a database with no stored state reports an index
     * that, per the label, must be recomputed before queries use it. Unlike most options here, the
     * chain sets no creatable flag, and it has no separate description because the whole
     * explanation sits in the label.
     */
    public static final ConfigProperty<SearchIndexState> SEARCH_INDEX_STATE =
    		MetaProperty.config(PROPERTY_SEARCH_INDEX_STATE, SearchIndexState.Dirty)
    		.database()
    		.readable()
    		.writableWhileOnline()
    		.category(OptionsCategory.FULL_TEXT_SEARCH)
    		.label("The internal state of the full-text index: 'Dirty' means it should be recomputed before it can be used by queries. Drasator will do it automatically on startup or if optimize is called on the database. 'Clean' means the index is ready for use and contains all and only text literals which are present in the graph. 'Phantoms' means the index can be used but may contain text literals previously removed from the graph. This is not an issue as long as SPARQL queries always join full-text predicates with triple patterns which match quads in the graph.")
    		.build();

    /**
     * The default is true, so literals added in a transaction are indexed unless this is turned
     * off. Per the description, turning it off leaves search results incomplete until the index is
     * rebuilt. The chain sets both writable and writableWhileOnline.
     */
    public static final ConfigProperty<Boolean> SEARCH_REINDEX_IN_TX =
            MetaProperty.config(PROPERTY_SEARCH_REINDEX, true)
            .database()
            .creatable()
            .readable()
            .writable()
            .writableWhileOnline()
            .category(OptionsCategory.FULL_TEXT_SEARCH)
            .label("Index Tx Literals")
            .description("Whether literals added during a transaction are automatically indexed. If this flag is set to 'false', then full-text search queries will return incomplete results until the index is rebuilt.")
	        .build();

    /**
     * Search is off by default (false). This option and the lexical, semantic and model options
     * are the only ones in the class that add nonsecure() to their chain.
     */
    public static final ConfigProperty<Boolean> SEARCHABLE =
            MetaProperty.config(PROPERTY_SEARCHABLE, false)
                        .database()
                        .readable()
                        .creatable()
                        .writable()
                        .category(OptionsCategory.FULL_TEXT_SEARCH)
                        .label("Enable Search")
                        .description("Enables the full-text (unstructured) search index for the database; important for Text Search applications.")
                        .nonsecure()
                        .build();
    
    /**
     * Defaults to true, but the description presents lexical search as the default full-text
     * implementation under the master switch SEARCHABLE, which itself defaults to false.
     */
    public static final ConfigProperty<Boolean> SEARCH_LEXICAL =
            MetaProperty.config(PROPERTY_SEARCH_LEXICAL, true)
                        .database()
                        .readable()
                        .creatable()
                        .writable()
                        .category(OptionsCategory.FULL_TEXT_SEARCH)
                        .label("Enable Lexical Search")
                        .description("Enables lexical search (default implementation of full-text search).")
                        .nonsecure()
                        .build();
    
    /**
     * Defaults to false. SEARCH_SEMANTIC_CONTEXTS_FILTER concatenates this constant into its
     * description during static initialization, so this declaration must stay above that one.
     */
    public static final ConfigProperty<Boolean> SEARCH_SEMANTIC =
            MetaProperty.config(PROPERTY_SEARCH_SEMANTIC_ENABLED, false)
                        .database()
                        .readable()
                        .creatable()
                        .writable()
                        .category(OptionsCategory.FULL_TEXT_SEARCH)
                        .label("Enable Semantic Search")
                        .description("Enables semantic search.")
                        .nonsecure()
                        .build();
    
    /**
     * The default is DEFAULT_VECTOR_MODEL, which the description ties to the model shipped with
     * Drasator.
     */
    public static final ConfigProperty<String> SEARCH_SEMANTIC_MODEL =
            MetaProperty.config(PROPERTY_SEARCH_SEMANTIC_MODEL, DEFAULT_VECTOR_MODEL)
                        .database()
                        .readable()
                        .creatable()
                        .writable()
                        .category(OptionsCategory.FULL_TEXT_SEARCH)
                        .label("Semantic search language model")
                        .description("URL to a language model that will be used to generate embeddings vectors " +
                                     "and store them in Lucene index. The default value is an empty string which means " +
                                     "the default semantic model shipped with Drasator will be used.")
                        .nonsecure()
                        .build();
    
    /**
     * Off by default and marked writableWhileOnline, so it can be changed without taking the
     * database offline.
     */
    public static final ConfigProperty<Boolean> LEADING_WILDCARD_SEARCH_ENABLED =
            MetaProperty.config(PROPERTY_LEADING_WILDCARD_SEARCH_ENABLED, false)
                        .database()
                        .creatable()
                        .readable()
                        .writableWhileOnline()
                        .category(OptionsCategory.FULL_TEXT_SEARCH)
                        .label("Leading Wildcard Search")
                        .description("Enable support to query the Lucene full-text search index with leading wildcards.")
                        .build();

    /**
     * Default of 100000 results per page. The description warns that a whole page is held in
     * memory, so lowering this value trades memory for more page fetches when iterating index
     * results.
     */
    public static final ConfigProperty<Integer> SEARCH_PAGE_SIZE =
		    MetaProperty.config(PROPERTY_SEARCH_PAGE_SIZE, 100000)
		                .database()
		                .creatable()
		                .readable()
						.writableWhileOnline()
		                .category(OptionsCategory.FULL_TEXT_SEARCH)
						.label("Default Page Size")
		                .description("Specify the page size used for iteration over results from the full-text " +
                                     "index. A page is held in memory, so this count should NOT be large.")
		                .build();

    /**
     * The key is an inline literal rather than a PROPERTY_ constant. The default of -1 means, per
     * the description, that all index results are returned, and the limit applies only to results
     * from the full-text index, not to the enclosing query.
     */
    @Deprecated
    public static final ConfigProperty<Integer> SEARCH_DEFAULT_LIMIT =
            MetaProperty.config("search.default.limit", -1)
                    .database()
                    .creatable()
                    .readable()
                    .writableWhileOnline()
                    .category(OptionsCategory.FULL_TEXT_SEARCH)
                    .label("Default Limit")
                    .description("Specify the default limit on the number of results returned from a full-text search (-1 returns all results). This only limits the number of results " +
                            "returned from the Lucene full-text index, not from its containing query.")
                    .build();

    /**
     * Defaults to 0d. Per the description, matches scoring at least S times this value are kept,
     * where S is the top score. For example, with a top score of 4.0 and a threshold of 0.5 the
     * cutoff is 2.0, so a 2.5 match is kept and a 1.5 match is dropped. Queries can override it
     * with fts:relativeThreshold.
     */
    public static final ConfigProperty<Double> RELATIVE_THRESHOLD =
            MetaProperty.config("search.relative.threshold", 0d)
                    .database()
                    .creatable()
                    .readable()
                    .writable()
                    .category(OptionsCategory.FULL_TEXT_SEARCH)
                    .label("Default Relative Threshold")
                    .description("Specify the default relative threshold for full-text search. " +
                            "The value should be a floating number between 0.0 and 1.0  to indicate all matching literals should be returned. " +
                            "A relative threshold of 0.0 means only the full-text matches with highest score will be returned. " +
                            "In general, if the top score for a query is {@code S} then only the matches with score higher than or equal " +
                            "to `S * relativeThreshold` will be returned. The relative threshold value can be overridden " +
                            "in the full-text search query with the `fts:relativeThreshold` parameter.")
                    .build();

    /**
     * Defaults to 0.8 and, per the description, replaces RELATIVE_THRESHOLD for entity label
     * lookups. With a top score of 10.0 the cutoff is 8.0. The description calls
     * RELATIVE_THRESHOLD.getName() during static initialization, so this constant must stay
     * declared after RELATIVE_THRESHOLD.
     */
    public static final ConfigProperty<Double> LABEL_RELATIVE_THRESHOLD =
            MetaProperty.config("search.label.relative.threshold", 0.8d)
                    .database()
                    .creatable()
                    .readable()
                    .writable()
                    .category(OptionsCategory.FULL_TEXT_SEARCH)
                    .label("Label Relative Threshold")
                    .description("Specify the relative threshold used for the Entity Label Service. " +
                            "The Entity Label Service uses full-text search to find the entities with a given label. " +
                            "This is the relative threshold value that will be used in these cases overriding the default relative threshold. " +
                            "See the description for the option " + RELATIVE_THRESHOLD.getName() + " for more details.")
                    .build();

    /**
     * Stored as a String rather than an enum. The chain lists "AND" and "OR" as possible values
     * and gives "OR" as both the config default and the systemDefaultValue, so changing the
     * default means editing both places.
     */
    public static final ConfigProperty<String> SEARCH_DEFAULT_QUERY_OPERATOR =
            MetaProperty.config(PROPERTY_DEFAULT_QUERY_OPERATOR, "OR")
                        .database()
                        .creatable()
                        .readable()
                        .writable()
                        .category(OptionsCategory.FULL_TEXT_SEARCH)
                        .label("Default Lucene operator")
                        .possibleValues(ImmutableList.of("AND", "OR"))
                        .systemDefaultValue("OR")
                        .description("Specify the Lucene operator (AND/OR) to use when the search query has multiple keywords")
                        .build();

    /**
     * A collection of IRIs with an empty immutable default, meaning no property is excluded. Per
     * the INCLUDED option's description, when this list is set the included list has no effect.
     */
    public static final ConfigProperty<Collection<IRI>> INDEX_PROPERTIES_EXCLUDED =
            MetaProperty.config(PROPERTY_INDEX_PROPERTIES_EXCLUDED, IRI.class, ImmutableSet.of())
                        .database()
                        .readable()
                        .creatable()
                        .writable()
                        .category(OptionsCategory.FULL_TEXT_SEARCH)
                        .label("Excluded Properties in Index")
                        .description("Option to specify the excluded properties for literals not to be indexed in Lucene. " +
                                "Literals with these properties cannot be evaluated for indexing.")
                        .build();

    /**
     * Empty by default. Per the description, a non-empty list limits indexing to literals of the
     * listed properties, unless the excluded list is also set, in which case this list is ignored.
     */
    public static final ConfigProperty<Collection<IRI>> INDEX_PROPERTIES_INCLUDED =
            MetaProperty.config(PROPERTY_INDEX_PROPERTIES_INCLUDED, IRI.class, ImmutableSet.of())
                        .database()
                        .readable()
                        .creatable()
                        .writable()
                        .category(OptionsCategory.FULL_TEXT_SEARCH)
                        .label("Included Properties in Index")
                        .description("Option to specify the only properties for literals to be indexed in Lucene. " +
                                "Please note that if search.index.properties.excluded option is set, " +
                                "this option will have no effect.")
                        .build();

    /**
     * Works together with SEARCH_CONTEXTS_EXCLUDED. With the filter {g1} and exclusion true,
     * literals in g1 are left out of the lexical index; with exclusion false, only literals in g1
     * are indexed. The description concatenates the SEARCHABLE constant itself, which must
     * therefore be declared above this one.
     */
    public static final ConfigProperty<Collection<IRI>> SEARCH_CONTEXTS_FILTER =
            MetaProperty.config(PROPERTY_SEARCH_CONTEXTS_FILTER, IRI.class, ImmutableSet.of())
                        .database()
                        .readable()
                        .creatable()
                        .writable()
                        .category(OptionsCategory.FULL_TEXT_SEARCH)
                        .label("Lexical Search Named Graphs Filter")
                        .description("Option to specify the collection of named graphs to be excluded or included " +
        		                "for lexical search indexing. If " + PROPERTY_SEARCH_CONTEXTS_EXCLUDED + " " +
                                "is set to true, the literals in the named graphs specified by this option will be " +
                                "excluded from the lexical search index. Otherwise only the literals from the " +
        		                "specified named graphs will be indexed. " +
                                "This option has no effect if " + SEARCHABLE + " is not enabled.")
                        .build();

    /**
     * Defaults to Boolean.TRUE, so the named graphs in a filter are excluded unless this is set to
     * false. Per the descriptions, this single flag governs both the lexical and the semantic
     * context filters, so flipping it changes the meaning of both.
     */
    public static final ConfigProperty<Boolean> SEARCH_CONTEXTS_EXCLUDED =
            MetaProperty.config(PROPERTY_SEARCH_CONTEXTS_EXCLUDED, Boolean.TRUE)
                        .database()
                        .readable()
                        .creatable()
                        .writable()
                        .category(OptionsCategory.FULL_TEXT_SEARCH)
                        .label("Exclude or Include Search Contexts Set")
                        .description("Option to specify if the collection of contexts in named graphs is going" +
                                " to be leveraged as either excluded or included for literals to be indexed.")
                        .build();

    /**
     * Has its own named-graph set, separate from the lexical one, but shares the
     * SEARCH_CONTEXTS_EXCLUDED flag. The description reads SEARCH_SEMANTIC during static
     * initialization, which is why that constant is declared above.
     */
    public static final ConfigProperty<Collection<IRI>> SEARCH_SEMANTIC_CONTEXTS_FILTER =
            MetaProperty.config(PROPERTY_SEARCH_SEMANTIC_CONTEXTS_FILTER, IRI.class, ImmutableSet.of())
                        .database()
                        .readable()
                        .creatable()
                        .writable()
                        .category(OptionsCategory.FULL_TEXT_SEARCH)
                        .label("Semantic Search Named Graphs Filter")
                        .description("Option to specify the collection of named graphs to be excluded or included " +
                                "for semantic search indexing. If " + PROPERTY_SEARCH_CONTEXTS_EXCLUDED + " " +
                                "is set to true, the literals in the named graphs specified by this option will be " +
                                "excluded from the semantic search index. Otherwise only the literals from the " +
                                "specified named graphs will be indexed. This option has no effect if semantic search" +
                                " is not enabled via the " + SEARCH_SEMANTIC + " option.")
                        .build();

    /**
     * By default only literals typed with Datatype.STRING's IRI or RDF.LANG_STRING are indexed.
     * Per the description, literals of any other datatype are unreachable through full-text search
     * unless their datatype is added here.
     */
    public static final ConfigProperty<Collection<IRI>> INDEX_DATATYPES =
            MetaProperty.config(PROPERTY_INDEX_DATATYPE, IRI.class, ImmutableSet.of(Datatype.STRING.iri(), RDF.LANG_STRING))
                        .database()
                        .readable()
                        .writable()
                        .creatable()
                        .category(OptionsCategory.FULL_TEXT_SEARCH)
                        .label("Index Datatypes")
                        .description("Option to specify the datatypes for which to index literals in Lucene. " +
                                "Literals with other datatypes will not be accessible via full-text search.")
                        .build();

    /**
     * Defaults to false. Per the description, norms must be computed for value length to affect
     * the scoring rank, so enabling this changes how matches are ordered.
     */
    public static final ConfigProperty<Boolean> INDEX_COMPUTE_NORM =
            MetaProperty.config(PROPERTY_INDEX_COMPUTE_NORM, false)
                        .database()
                        .readable()
                        .writable()
                        .creatable()
                        .category(OptionsCategory.FULL_TEXT_SEARCH)
                        .label("Index Value Lengths (norms)")
                        .description("Option to specify that value lengths (norms) should be computed and indexed. " +
                                "This is required for document length to influence scoring rank.")
                        .build();

    /**
     * Default true, with no category, label or description. Apart from SEARCH_INDEX_DIRTY, it is
     * the only option in the class built without them. Its key is "optimize.search".
     */
    public static final ConfigProperty<Boolean> OPTIMIZE =
            MetaProperty.config(PROPERTY_OPTIMIZE, true)
                        .database()
                        .creatable()
                        .readable()
                        .writableWhileOnline()
                        .build();

    /**
     * Defaults to false, which per the description means the index is rebuilt from scratch during
     * optimization. When true, removed literals are purged by vacuuming instead, except when
     * search.optimize=true is passed to 'db optimize' or the index is dirty.
     */
    public static final ConfigProperty<Boolean> USE_VACUUMING =
            MetaProperty.config(PROPERTY_USE_VACUUMING, false)
                        .database()
                        .creatable()
                        .readable()
                        .writableWhileOnline()
                        .category(OptionsCategory.FULL_TEXT_SEARCH)
                        .label("Use Vacuuming for Full-Text Index Optimization")
                        .description("This option controls how the full-text index is optimized as a part of database optimization. " +
                                "If set to true, Drasator will use the vacuuming technique to purge text literals which were previously " +
                                "been removed from the data also from the full-text index. The default value is false which means that " +
                                "the index will be rebuilt from scratch. This property is ignored in two cases: if search.optimize=true " +
                                "is explicitly supplied as an argument to 'db optimize' command, or if the index is in a dirty state i.e. " +
                                "it may lack some literals occurring in the data (this normally should not happen unless full-text " +
                                "index has not completed successfully).")
                        .build();

    /**
     * The default is null, so the explicit String.class and the (String) null cast give the
     * builder a value type that a bare null could not supply. Per the description, whitespace also
     * breaks words in addition to these characters.
     */
    public static final ConfigProperty<String> WORD_BREAK_CHARS = MetaProperty.config(PROPERTY_WORD_BREAK_CHARS,
                                                                                      String.class,
                                                                                      (String) null)
	        .database()
	        .readable()
	        .writable()
	        .creatable()
	        .category(OptionsCategory.FULL_TEXT_SEARCH)
	        .label("Word Break Characters")
	        .description("A set of characters which are used to break words. " +
			            "Whitespace is also included")
	        .build();

    /**
     * An empty immutable set by default. Per the INDEX_TOKEN_FILTERS description, a StopFilter
     * listed there takes its words from this option, and this description says the strings become
     * a Lucene CharArraySet.
     */
    public static final ConfigProperty<Collection<String>> INDEX_STOPWORDS = MetaProperty.config(PROPERTY_INDEX_STOPWORDS,
                                                                                                 String.class,
                                                                                                 ImmutableSet.of())
                                                                                         .database()
                                                                                         .readable()
                                                                                         .writable()
                                                                                         .creatable()
                                                                                         .category(OptionsCategory.FULL_TEXT_SEARCH)
                                                                                         .label("Stop Words")
                                                                                         .description("Option to specify the list of the stopwords while indexing. " +
                                                                                                      "The list of string is to be converted to a CharArraySet data structure of Lucene.")
                                                                                         .build();

    /**
     * The default is an ImmutableList rather than a set because, per the description, filters run
     * in the order listed. Classes outside org.apache.lucene.analysis must be given with their
     * package.
     */
    public static final ConfigProperty<Collection<String>> INDEX_TOKEN_FILTERS = MetaProperty.config(PROPERTY_TOKEN_FILTERS,
                                                                                                 String.class,
                                                                                                 ImmutableList.of())
                                                                                         .database()
                                                                                         .readable()
                                                                                         .writable()
                                                                                         .creatable()
                                                                                         .category(OptionsCategory.FULL_TEXT_SEARCH)
                                                                                         .label("Token Filters")
                                                                                         .description("A sequence of token filter classes. Classes must be " +
                                                                                                      "implementations of org.apache.lucene.analysis.TokenFilter. " +
                                                                                                      "Filters will be applied in the order listed. Class names must be " +
                                                                                                      "qualified by package unless existing in the `org.apache.lucene.analysis` " +
                                                                                                      "package. The `StopFilter`, if specified, will used the value of the " +
                                                                                                      "`search.index.stopwords` property.")
                                                                                         .build();

    /**
     * Default of 1024 * 16 = 16384 literals, used per the description to check whether a literal
     * was already indexed during a reindex. It can be changed while the database is online.
     */
    public static final ConfigProperty<Integer> REINDEX_CACHE_SIZE = MetaProperty.config(PROPERTY_REINDEX_CACHE_SIZE, 1024 * 16)
                                                                          .database()
                                                                          .readable()
                                                                          .creatable()
                                                                          .writableWhileOnline()
                                                                          .category(OptionsCategory.FULL_TEXT_SEARCH)
                                                                          .label("Cache Size for Literals while Reindexing")
                                                                          .description("Option to specify the cache size of literals that is used for checking if a literal is indexed before.")
                                                                          .build();

    /**
     * Default of 1000 Lucene documents written per batch. Unlike REINDEX_CACHE_SIZE, it is marked
     * writable but not writableWhileOnline.
     */
    public static final ConfigProperty<Integer> SEARCH_INDEX_BATCH_SIZE = MetaProperty.config(PROPERTY_SEARCH_INDEX_BATCH_SIZE, 1000)
                                                                              .database()
                                                                              .readable()
                                                                              .creatable()
                                                                              .writable()
                                                                              .category(OptionsCategory.FULL_TEXT_SEARCH)
                                                                              .label("Batch size for search index")
                                                                              .description("Specifies the number of Lucene documents that are written to search index in one batch")
                                                                              .build();
}
