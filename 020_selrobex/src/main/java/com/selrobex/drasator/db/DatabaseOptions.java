/*
 * Declares the database-level properties as static constants, each built once at class
 * initialization through a fluent config or info builder that records a key, a type or default,
 * flag calls, a category, a label and a description. A smaller part turns a database's metadata
 * into RDF parser settings. PARSER_OPTIONS pairs three database properties with parser options.
 * copyParserOptions copies those pairs, sets the language handler from LANGUAGE_NORMALIZATION, and
 * forwards each metadata property whose name starts with PARSER_OPTION_PREFIX. getParserOptions
 * and getParserConfig wrap that copy into a fresh Options or parser config, and the class itself
 * cannot be instantiated.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.rio.LowercaseBCP47LanguageHandler;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.drasator.QueryMemoryExceedsStrategy;
import com.selrobex.drasator.QueryPlanReuse;
import com.selrobex.drasator.index.EqualityReasoningLevel;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.ByteIO;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.OptionsCategory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;
import com.drasator.stark.io.LanguageHandler;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.language.BCP47LanguageHandler;
import com.drasator.stark.io.language.RFC3066LanguageHandler;
import com.drasator.stark.vocabs.RDFS;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static com.selrobex.drasator.metadata.MetaProperty.config;
import static com.selrobex.drasator.metadata.MetaProperty.configList;
import static com.selrobex.drasator.metadata.MetaProperty.info;

/**
 * <p>Container class for database-specific options.</p>
 * 
 *
 */
public final class DatabaseOptions implements MetaPropertyProvider {

	/**
	 * Key strings for the properties declared below. Each key is passed as the first argument to
	 * config or info and becomes that property's name, so renaming a key changes the name that
	 * callers, including copyParserOptions through getName(), see for the property.
	 */
	private static final String OPTION_NAME = "database.name"; 
	private static final String OPTION_CREATOR = "database.creator";
	private static final String OPTION_TYPE = "database.type";
	/**
	 * The two bulk-load stream keys work as a pair: OPTION_BULK_LOAD_STREAM_ARGS is also
	 * concatenated into the description text of BULK_LOAD_STREAM_FACTORY, so that description
	 * always names the current args key.
	 */
	private static final String OPTION_IGNORE_BULK_LOAD_FILE_ERRORS = "database.ignore.bulk.load.errors";
	private static final String OPTION_BULK_LOAD_STREAM_FACTORY = "database.bulk.load.stream.factory";
	private static final String OPTION_BULK_LOAD_STREAM_ARGS = "database.bulk.load.stream.args";
	private static final String OPTION_CREATE_TX = "database.transaction.create";
	private static final String OPTION_CREATION = "database.time.creation";
	private static final String OPTION_MODIFICATION = "database.time.modification";
	/**
	 * The transaction logging keys share the "transaction.logging" prefix, but each backs a
	 * separate property with its own default. For example, rotation size defaults to "500M" and
	 * use-rotated defaults to true.
	 */
	private static final String OPTION_TX_LOGGED = "transaction.logging";
	private static final String OPTION_TX_LOGS_SIZE = "transaction.logging.rotation.size";
	private static final String OPTION_TX_LOGS_REMOVE_OLD = "transaction.logging.rotation.remove";
	private static final String OPTION_TX_LOGS_KEEP_ROTATED_BACKUP_FILES = "transaction.logging.rotation.keep_backups";
  private static final String OPTION_TX_ISOLATION = "transaction.isolation";
	private static final String OPTION_TX_LOG_USE_ROTATED = "transaction.logging.use.rotated";
	private static final String OPTION_TX_LOG_CHUNK_SIZE = "transaction.logging.chunk.size";
	private static final String OPTION_TX_COMMIT_2P = "transaction.commit.twophase";
	
	/**
	 * Keys for the online flag and the virtual-graph options. The includes and excludes keys back
	 * two collection properties whose default is an empty set.
	 */
	private static final String OPTION_ONLINE = "database.online";
	private static final String OPTION_VIRTUAL_TRANSPARENCY = "virtual.transparency";
	private static final String OPTION_LOCAL_IRI_TEMPLATE_INCLUDES = "local.iri.template.includes";
	private static final String OPTION_LOCAL_IRI_TEMPLATE_EXCLUDES = "local.iri.template.excludes";

	private static final String OPTION_NAMESPACES = "database.namespaces";
	/**
	 * The timeout keys back Duration properties that are built from Duration.class with no builder
	 * default. Their fallback comes from systemDefaultValue instead.
	 */
	private static final String OPTION_QUERY_TIMEOUT = "query.timeout";
	private static final String OPTION_QUERY_UPDATE_TIMEOUT = "query.update.timeout";
	private static final String OPTION_CONNECTION_TIMEOUT = "database.connection.timeout";
	private static final String OPTION_ARCHETYPES = "database.archetypes";

	/**
	 * The strict-parsing and bnode-id keys name properties that PARSER_OPTIONS later maps onto
	 * parser options. As a result their values reach the RDF parser as well as the database
	 * metadata.
	 */
	private static final String OPTION_STRICT_PARSING = "strict.parsing";
	private static final String OPTION_PRESERVE_BNODE_IDS = "preserve.bnode.ids";
	private static final String OPTION_LANGUAGE_NORMALIZATION = "literal.language.normalization";
	private static final String OPTION_EXTENDED_COMPARISON = "literal.comparison.extended";
	private static final String OPTION_QUERY_ALL_GRAPHS = "query.all.graphs";
	private static final String OPTION_QUERY_PLAN_REUSE = "query.plan.reuse";
	private static final String OPTION_QUERY_UPDATE_GRAPH_DIFF = "query.update.graph.diff";
	private static final String OPTION_LUCENE_MMAP = "index.lucene.mmap";
	private static final String OPTION_QUERY_DESCRIBE_STRATEGY = "query.describe.strategy";
	/**
	 * The memory limit key backs a String property holding a byte count with a unit suffix. The
	 * exceeds-strategy key backs an enum property that says what happens once that limit is
	 * reached.
	 */
	private static final String OPTION_QUERY_MM_MEMORY_LIMIT = "query.memory.limit";
	private static final String OPTION_QUERY_MM_EXCEEDS_STRATEGY = "query.memory.exceeds.strategy";

	/**
	 * Public, unlike the other keys here, so other classes can refer to the query-log key string
	 * directly. QUERY_LOG_ENABLED below is built from it.
	 */
	public static final String OPTION_QUERY_LOG_ENABLED = "query.log.enabled";

	/**
	 * The sameAs key backs EQUALITY_REASONING, whose value type is EqualityReasoningLevel rather
	 * than a boolean, so it holds more than an on/off choice.
	 */
	private static final String OPTION_SAME_AS_INFERENCES = "reasoning.sameas";
	private static final String OPTION_CATALOG_SCHEMA_EXPORT = "reasoning.schema.catalog.export.enabled";
  private static final String OPTION_EDGE_PROPERTIES = "edge.properties";
  private static final String OPTION_NATIVE_METRICS_REPORTING_INTERVAL = "metrics.native.reportingInterval";
  
  /**
   * The service keys use a PROPERTY_ prefix instead of OPTION_ but play the same role: each is the
   * name given to one config property further down.
   */
  private static final String OPTION_QUERY_DICTIONARY_THRESHOLD = "query.dictionary.overflow.threshold";
  private static final String OPTION_GRAPH_ALIASES = "graph.aliases";
  private static final String PROPERTY_SPARQL_SERVICE_RESULT_LIMIT = "service.sparql.result.limit";
  private static final String PROPERTY_SERVICE_PREFETCH_THRESHOLD = "service.prefetch.threshold";
  private static final String PROPERTY_SPARQL_SERVICE_CREDENTIALS_PASSTHROUGH_REGEX = "service.sparql.credentials.passthrough.regex";
  
  /**
   * Backs LABEL_PROPERTIES, the one property in this class built with configList, which yields a
   * List rather than a Collection so that the order of its entries is kept.
   */
  private static final String PROPERTY_LABELS = "label.properties";

	/**
	 * Keys for the VOICEBOX_* properties. The optimize key backs a temporary property with no
	 * label or description, while the others back fully described properties.
	 */
	private static final String OPTION_VOICEBOX_ENABLED = "voicebox.enabled";
	private static final String OPTION_VOICEBOX_OPTIMIZE = "optimize.voicebox";
	private static final String OPTION_VOICEBOX_PREPROCESSORS = "voicebox.preprocessors";
	private static final String OPTION_VOICEBOX_EXAMPLE_QUESTIONS = "voicebox.example.questions";
	private static final String OPTION_VOICEBOX_SCHEMA_LIMIT = "voicebox.schema.size.limit";
	private static final String OPTION_QUERY_EQUALITY_IDENTITY = "query.term.equality.identity";

  /**
   * Carries no category, label or description, unlike most properties in this class. Its default
   * is the ten-second Duration parsed from "10s" while the class initializes.
   */
  public static final ConfigProperty<Duration> NATIVE_METRICS_REPORTING_INTERVAL =
    config(OPTION_NATIVE_METRICS_REPORTING_INTERVAL, Duration.valueOf("10s"))
      .database()
      .readable()
      .creatable()
      .writable()
      .build();

  /**
	 * Option for the level of owl:sameAs reasoning, see {@link EqualityReasoningLevel}.
	 */
	public static final ConfigProperty<EqualityReasoningLevel> EQUALITY_REASONING =
    config(OPTION_SAME_AS_INFERENCES, EqualityReasoningLevel.OFF)
			.database()
			.readable()
			.creatable()
			.writable()
      .category(OptionsCategory.REASONING)
			.label("SameAs")
			.description("Option to enable owl:sameAs reasoning. When this option is set to \"ON\", then the reflexive, symmetric, and transitive closure of owl:sameAs triples in the database are computed. When it is set to \"FULL\", then owl:sameAs inferences are computed based on schema axioms, such as functional properties. See the docs for more information.")
			.build();

	/**
  * Catalog Schema Option
  */
	public static final ConfigProperty<Boolean> CATALOG_SCHEMA_EXPORT = config(OPTION_CATALOG_SCHEMA_EXPORT,Boolean.TRUE)
			.database()
			.readable()
			.creatable()
			.writableWhileOnline()
			.category(OptionsCategory.REASONING)
			.label("Catalog Schema Export")
			.description("Specifies whether reasoning schemas of this database are copied to Data Catalog")
			.build();

	/**
	 * Controls whether reasoning will be applied when generating (automatic) schemas from OWL.
	 */
	public static final ConfigProperty<Boolean> AUTO_SCHEMA_REASONING = config("auto.schema.reasoning", false)
           .database()
           .readable()
           .writableWhileOnline()
           .creatable()
           .category(OptionsCategory.REASONING)
           .label("Auto Schema Reasoning")
           .description("Enables reasoning when automatically generating schemas from OWL. " +
                        "This setting will affect automatic schema generation for GraphQL (if graphql.auto.schema is enabled) " +
                        "and BI/SQL (if sql.schema.auto is enabled).")
           .build();


	/**
	 * Configuration option for whether or not parsing of data should be done strictly, or not.
	 */
	public static final ConfigProperty<Boolean> STRICT_PARSING = config(OPTION_STRICT_PARSING, true)
			.database()
			.index()
			.readable()
			.creatable()
			.category(OptionsCategory.DATABASE)
			.label("Strict Parsing")
			.description("Controls whether Drasator parses RDF strictly (true, the default) or loosely (false). Setting this to \"false\" will allow, for example, integer literals with leading zeros.")
			.nonsecure()
			.build();
	
	/**
	 * Configuration option for whether or not query evaluation will use extended literal comparison operators.
	 */
	public static final ConfigProperty<Boolean> EXTENDED_COMPARISON = config(OPTION_EXTENDED_COMPARISON, true)
					.database()
					.readable()
					.creatable()
					.writableWhileOnline()
					.category(OptionsCategory.DATABASE)
					.label("Extended Comparison")
					.description("Controls whether query evaluation will use extended literal comparison. "
					        + "If enabled, literals of different datatypes are first compared based on their string values "
					        + "and then based on the string value of their datatypes.")
					.build();

	/**
	 * PARSER_OPTIONS maps this property to ParserOptions.PRESERVE_BNODE_IDS. copyParserOptions
	 * therefore hands this value, true by default, to the parser unless the target Options already
	 * holds that parser option.
	 */
	public static final ConfigProperty<Boolean> PRESERVE_BNODE_IDS = config(OPTION_PRESERVE_BNODE_IDS, true)
			.database()
				.index()
				.readable()
				.creatable()
				.category(OptionsCategory.DATABASE)
				.label("Preserve BNode IDs")
				.description("Determines how the Drasator parser handles bnode (blank node) identifiers that may be present in RDF "
				             + "input. If this property is enabled, parsing and data loading performance are improved; but the "
				             + "other effect is that if distinct input files use (randomly or intentionally) the same bnode "
				             + "identifier, that bnode will point to one and the same node in the database. If you have input files "
				             + "that use explicit bnode identifiers, and more than one of those files may use the same bnode "
				             + "identifiers, and you don't want those bnodes to be smushed into a single node in the database, then "
				             + "this configuration option should be disabled. "
				             + "Note that, this option has no effect for input files using the JSON-LD syntax. JSON-LD API "
				             + "specification requires all bnode identifiers from the input document to be mapped to new identifiers "
				             + "so they cannot be preserved in the database.")
				.nonsecure()
				.build();

	/**
	 * Built from String.class with no default, so a database's name must be supplied.
	 * defaults(theName) is the helper here that sets it on top of the disk defaults.
	 */
	public static final ConfigProperty<String> NAME = config(OPTION_NAME, String.class)
			.database()
				.index()
				.readable()
				.creatable()
				.category(OptionsCategory.DATABASE)
				.label("Name")
				.description("A database name, the legal value of which is given by the regular expression [A-Za-z]{1}[A-Za-z0-9_-]")
				.nonsecure()
				.build();

	/**
	 * <p>The name of the creator of the database, which may not be the same is the 
	 * {@link DatabaseOptions#NAME} of the database.</p> 
	 */
	public static final InfoProperty<String> CREATOR = info(OPTION_CREATOR, String.class)
        .database()
        .readable()
        .category(OptionsCategory.DATABASE)
				.label("Creator")
        .description("Creator of the database")
        .build();

	/**
	 * <p>The type of the database, e.g. "user" or "system"</p>
	 */
	public static final ConfigProperty<String> TYPE = config(OPTION_TYPE, "user")
          .database()
				.readable()
				.creatable()
				.category(OptionsCategory.DATABASE)
          .label("Type")
				.description("Specifies the database as either user or system.")
				.build();

	/**
	 * <p>An option for allowing the Bulk Loader to import data into the database anyway, at create time, in the case 
	 * where there are one or more parsing errors. The default behavior if not set is to create the database and 
	 * ignore file loading errors, continue creating the database with whatever data has been loaded so far.</p>
	 */
	public static final ConfigProperty<Boolean> IGNORE_BULK_LOAD_FILE_ERRORS = config(OPTION_IGNORE_BULK_LOAD_FILE_ERRORS, true)
			.database()
				.creatable()
				.temporary()
				.category(OptionsCategory.DATABASE)
				.label("Ignore File Errors")
				.description("Option for whether or not to ignore errors encountered while loading data at db creation time. " +
				             "By default, these errors are ignored and db creation will continue with as much data as loaded.")
				.build();

	/**
	 * Set the class that should be used for generating the data loaded into the database during a bulk
	 * create.
	 */
	public static final ConfigProperty<String> BULK_LOAD_STREAM_FACTORY = config(OPTION_BULK_LOAD_STREAM_FACTORY, String.class)
            .database()
            .creatable()
            .temporary()
            .category(OptionsCategory.DATABASE)
            .label("Stream Factory")
            .description("Fully qualified class name denoting an implementation of the RDFStreamFactory interface that " +
                         "will be used to load data into the newly created database. This option only takes effect at db creation " +
                         "time. The configuration of the RDFStream instances created is defined via the option " +
                         DatabaseOptions.OPTION_BULK_LOAD_STREAM_ARGS + ".")
            .build();


	/**
	 * These args are used to configure the RDFStream instances loaded into the database at creation time
	 */
	public static final ConfigProperty<String> BULK_LOAD_STREAM_ARGS = config(OPTION_BULK_LOAD_STREAM_ARGS, String.class)
            .database()
            .creatable()
            .temporary()
            .category(OptionsCategory.DATABASE)
            .label("Stream Arguments")
            .description("Arguments to be passed to the stream factory for configuring the details of the stream instances that will be created. " +
                         "The value should be a ';' separated list of key value pairs separated by ':'. For example, 'subjects: 5; graphs: 3'.")
            .build();

	/**
	 * <p>The transaction at which the database was created</p> 
	 */
	public static final InfoProperty<Long> CREATION_TX = info(OPTION_CREATE_TX, Long.class)
				.database()
				.readable()
				.category(OptionsCategory.DATABASE)
				.label("Creation TX")
				.description("Transaction ID at which this database was created.")
				.build();

	/**
	 * Built with info rather than config, like CREATOR and CREATION_TX, which makes it an
	 * InfoProperty typed to DateTime instead of a ConfigProperty.
	 */
	public static final InfoProperty<DateTime> CREATION_TIME = info(OPTION_CREATION, DateTime.class)
        .database()
				.index()
        .readable()
        .category(OptionsCategory.DATABASE)
				.label("Creation Time")
        .description("Creation time of the database")
        .build();

	/**
	 * Another DateTime info property, alongside CREATION_TIME. The two record separate moments:
	 * one when the database was made, one for its last change.
	 */
	public static final InfoProperty<DateTime> MODIFICATION_TIME = info(OPTION_MODIFICATION, DateTime.class)
        .index()
        .readable()
        .category(OptionsCategory.DATABASE)
				.label("Modification Time")
        .description("Last modification time of the database")
        .build();

	/**
	 * <p>Whether or not the database logs transaction events to disk</p>
	 */
	public static final ConfigProperty<Boolean> TRANSACTION_LOGGING = config(OPTION_TX_LOGGED, false)
			.database()
			.readable()
			.writable()
			.creatable()
      .category(OptionsCategory.TRANSACTION)
			.label("Transaction Logging")
			.description("Option for whether or not the database logs all transactions events to disk. " +
			             "The default when not in Cluster mode is \"false\", and when in Cluster mode the default is \"true\".")
			.build();
	
	/**
	 * Default true. According to the description of TRANSACTION_LOGGING_ROTATION_SIZE, total log
	 * disk usage can then reach twice the rotation size, for example about 1G for the "500M"
	 * default.
	 */
	public static final ConfigProperty<Boolean> TRANSACTION_LOGGING_USE_ROTATED = config(OPTION_TX_LOG_USE_ROTATED, true)
			   .database()
			   .readable()
			   .writable()
			   .creatable()
		     .category(OptionsCategory.TRANSACTION)
		     .label("Transaction Logging Use Rotated")
		     .description("Enables using rotated transaction log")
		     .build();

	/**
	 * In the VIRTUAL_GRAPHS category together with the two local IRI template options below. All
	 * three are writable while online, so they can be changed without taking the database down.
	 */
	public static final ConfigProperty<Boolean> VIRTUAL_TRANSPARENCY = config(OPTION_VIRTUAL_TRANSPARENCY, false)
          .database()
          .readable()
          .writableWhileOnline()
          .creatable()
					.category(OptionsCategory.VIRTUAL_GRAPHS)
          .label("Virtual Transparency")
          .description("Determines the default dataset the database evaluates queries against; if true, the named graphs portion of the dataset will default to local named graphs and accessible virtual graphs; if false (the default), the named graphs portion of the dataset will be limited to local named graphs only.")
          .nonsecure()
          .build();

	/**
	 * Defaults to Collections.emptySet(), an immutable empty set, so an unset database yields no
	 * templates. The element class String is passed separately because the declared value type is
	 * a Collection, not a single String.
	 */
	public static final ConfigProperty<Collection<String>> LOCAL_IRI_TEMPLATE_INCLUDES =
			config(OPTION_LOCAL_IRI_TEMPLATE_INCLUDES, String.class, Collections.emptySet())
					.database()
					.readable()
					.writableWhileOnline()
					.creatable()
					.category(OptionsCategory.VIRTUAL_GRAPHS)
					.label("Local IRI Template Includes")
					.description("The set of IRI templates representing the form of IRIs which may be present in the subject position "
					         + "of triples in the local database. Used when optimizing queries including both the local database and "
					         + "virtual graphs. IRI templates use the same placeholder syntax as mappings (eg, `{field}`) but the field "
					         + "names are ignored. Templates included here should be used to indicate which IRIs may be present "
					         + "and should be updated when that changes.")
					.build();

	/**
	 * Mirrors the includes option with the same empty default. Includes lists IRI shapes that may
	 * appear as subjects in local triples, while excludes lists shapes guaranteed to be absent.
	 */
	public static final ConfigProperty<Collection<String>> LOCAL_IRI_TEMPLATE_EXCLUDES =
			config(OPTION_LOCAL_IRI_TEMPLATE_EXCLUDES, String.class, Collections.emptySet())
					.database()
					.readable()
					.writableWhileOnline()
					.creatable()
					.category(OptionsCategory.VIRTUAL_GRAPHS)
					.label("Local IRI Template Excludes")
					.description("The set of IRI templates representing the form of IRIs which may NOT be present in the subject position "
					         + "of triples in the local database. Used when optimizing queries including both the local database and "
					         + "virtual graphs. IRI templates use the same placeholder syntax as mappings (eg, `{field}`) but the field "
					         + "names are ignored. Templates included here should be used to indicate which IRIs are guaranteed not to "
					         + "be present and should be updated when that changes.")
					.build();

  /**
   * Like STRICT_PARSING, PRESERVE_BNODE_IDS and NAME, this property calls both index() and
   * database() and is marked nonsecure. Its value is a boolean that defaults to false.
   */
  public static final ConfigProperty<Boolean> EDGE_PROPERTIES = config(OPTION_EDGE_PROPERTIES, false)
          .index()
          .database()
          .readable()
          .creatable()
          .category(OptionsCategory.DATABASE)
          .label("Edge Properties")
          .description("Option for enabling edge properties that allows RDF statements to appear as subjects of RDF statements (aka RDF*). ")
          .nonsecure()
          .build();

	/**
	 * Kept as a String rather than a number, so values such as "500M" or "1G" keep their unit
	 * suffix. Nothing in this class converts the value to a byte count.
	 */
	public static final ConfigProperty<String> TRANSACTION_LOGGING_ROTATION_SIZE = config(OPTION_TX_LOGS_SIZE, "500M")
        .database()
        .readable()
        .writable()
        .creatable()
        .category(OptionsCategory.TRANSACTION)
				.label("Transaction Logging Rotation Size")
        .description("Determines the size at which the transaction log will be rotated. Accepts human-readable values (e.g., '500M', '1G') or byte values. When transaction.logging.use.rotated is enabled, total disk usage can be up to twice this value.")
        .build();

	/**
	 * Default false, which per its description means the current log file is rotated. True means
	 * it is removed, that is, truncated.
	 */
	public static final ConfigProperty<Boolean> TRANSACTION_LOGGING_ROTATION_REMOVE = config(OPTION_TX_LOGS_REMOVE_OLD, false)
        .database()
        .readable()
        .writable()
        .creatable()
        .category(OptionsCategory.TRANSACTION)
				.label("Transaction Logging Rotation Remove")
        .description("Determines whether the current log file will be rotated or removed (i.e., truncated)")
        .build();

	/**
	 * Whether the transaction log is written without direct IO even where the platform (Linux) supports it
	 */
	public static final ConfigProperty<Boolean> TRANSACTION_LOGGING_LINUX_DIRECT_IO_DISABLED = config("transaction.logging.linux.direct.io.disabled", false)
        .database()
        .readable()
        .writable()
        .creatable()
        .category(OptionsCategory.TRANSACTION)
        .label("Transaction Logging Direct IO Disabled")
        .description("Whether the transaction log is written without direct IO even where the platform supports it")
        .build();

	/**
	 * Whether property paths range over the contexts of the dataset; off by default, changeable while online.
	 */
	public static final ConfigProperty<Boolean> PROPERTY_PATH_CONTEXTS = config("query.pp.contexts", false)
        .database()
        .readable()
        .writableWhileOnline()
        .creatable()
        .category(OptionsCategory.QUERY)
        .label("Property Path Contexts")
        .description("Whether property paths are evaluated over the contexts of the dataset")
        .build();

  /**
   * Default false. Whether rotated backups are kept applies alongside the rotation size and
   * use-rotated settings above.
   */
  public static final ConfigProperty<Boolean> TRANSACTION_LOGGING_KEEP_ROTATED_BACKUP_FILES = 
                  config(OPTION_TX_LOGS_KEEP_ROTATED_BACKUP_FILES, false)
        .database()
        .readable()
        .writable()
        .creatable()
        .category(OptionsCategory.TRANSACTION)
        .label("Transaction Logging Rotation Keep Backups")
        .description("Determines whether we keep backups of the rotated log file")
        .build();
	
	/**
	 * The int literal 1024 makes the default an Integer. Since the value counts statements per
	 * chunk, a 10,000-statement transaction would be written as 10 chunks: nine full ones of 1024
	 * (9216 statements) and one of 784.
	 */
	public static final ConfigProperty<Integer> TRANSACTION_LOGGING_CHUNK_SIZE = config(OPTION_TX_LOG_CHUNK_SIZE, 1024)
           .database()
           .readable()
           .writable()
           .creatable()
           .category(OptionsCategory.TRANSACTION)
           .label("Transaction Logging Chunk Size")
           .description("Number of statements per chunk when writing to the transaction log")
           .build();

  /**
   * Default true. This property is readable and creatable but has no writable or
   * writableWhileOnline call, unlike FAILED_INITIALIZE just below.
   */
  public static final ConfigProperty<Boolean> ONLINE = config(OPTION_ONLINE, true)
        .database()
        .readable()
        .creatable()
        .category(OptionsCategory.DATABASE)
				.label("Online")
        .description("Whether or not the database is online")
        .nonsecure()
        .build();

  /**
   * Temporary and writableWhileOnline, and unlike ONLINE it has no creatable call. It defaults to
   * false.
   */
  public static final ConfigProperty<Boolean> FAILED_INITIALIZE = config("database.failed.initialize", false)
          .database()
          .readable()
          .writableWhileOnline()
          .temporary()
          .category(OptionsCategory.DATABASE)
          .label("Failed Initialize")
          .description("Whether or not the database failed to initialize")
          .nonsecure()
          .build();

  /**
   * Built from Boolean.class with no builder default. The value false comes from
   * systemDefaultValue, the same pattern the timeout properties use for their durations.
   */
  public static final ConfigProperty<Boolean> QUERY_ALL_GRAPHS = config(OPTION_QUERY_ALL_GRAPHS, Boolean.class)
        .creatable()
        .readable()
        .database()
        .writableWhileOnline()
        .category(OptionsCategory.QUERY)
        .label("Query All Graphs")
        .description("This option controls the behavior for answering queries that don't specify a dataset (FROM or FROM NAMED) in the query. In such cases, the SPARQL specification says that the query should be answered only using the information in default graph (no context). However, sometimes it is desirable to answer such queries using all the information in the database including the default graph and all named graphs. Setting this option to true changes the behavior of Drasator to do this. Queries that specify a dataset are not affected by this option.")
        .systemDefaultValue(false)
        .build();
  
  /**
   * Defaults to ALWAYS. CARDINALITY reuses a cached plan for structurally equivalent queries only
   * when their scan cardinality estimates are similar.
   */
  public static final ConfigProperty<QueryPlanReuse> QUERY_PLAN_REUSE = config(OPTION_QUERY_PLAN_REUSE, QueryPlanReuse.ALWAYS)
          .creatable()
          .readable()
          .database()
          .writableWhileOnline()
          .category(OptionsCategory.QUERY)
          .label("Query Plan Reuse")
          .description("The conditions under which a cached plan will be reused. \"ALWAYS\" and \"NEVER\" determine query plan reuse as you would expect. \"CARDINALITY\" instructs Drasator to reuse cached query plans for structurally equivalent queries if the cardinality estimations of scans are similar.")
          .build();

  /**
   * The default is a new TreeSet copy of Namespaces.DEFAULT. Guava's newTreeSet needs Comparable
   * elements, so the namespaces are kept in natural order and any two that compare equal collapse
   * to one. The byteIO call gives the set an encoding built from ByteIO.NAMESPACE, and this
   * property is also one of the three PARSER_OPTIONS entries.
   */
  public static final ConfigProperty<Collection<Namespace>> NAMESPACES = config(OPTION_NAMESPACES, Namespace.class, Sets.newTreeSet(Namespaces.DEFAULT))
        .database()
        .creatable()
        .readable()
        .writableWhileOnline()
        .nonsecure()
        .byteIO(ByteIO.set(ByteIO.NAMESPACE))
        .category(OptionsCategory.DATABASE)
				.label("Namespaces")
        .description("The default namespaces for the database. Legal input is a comma-separated list of <prefix>=<namespace> values.")
        .nonsecure()
        .build();

	/**
	 * The system default is ten minutes. Per the description, values take the suffixes ms, s, m or
	 * h, so "90s" and "1500ms" are both valid inputs.
	 */
	public static final ConfigProperty<Duration> CONNECTION_TIMEOUT = config(OPTION_CONNECTION_TIMEOUT, Duration.class)
        .database()
        .readable()
        .creatable()
        .writableWhileOnline()
        .category(OptionsCategory.DATABASE)
				.label("Connection Timeout")
        .description("The amount of time a connection to the database can be open, but inactive, before being automatically closed to reclaim the resources. The following unit suffixes are available: \"ms\" for milliseconds, \"s\" for seconds, \"m\" for minutes, and \"h\" for hours.")
        .systemDefaultValue(Duration.valueOf("10m"))
        .build();

  /**
   * The system default is five minutes. Per the description, a query's own parameters can override
   * this database-level timeout.
   */
  public static final ConfigProperty<Duration> QUERY_TIMEOUT = config(OPTION_QUERY_TIMEOUT, Duration.class)
        .database()
        .readable()
        .creatable()
        .writableWhileOnline()
        .category(OptionsCategory.QUERY)
				.label("Query Timeout")
        .description("Determines max execution time for query evaluation. This can also be overridden in a query's parameters.  The following unit suffixes are available: \"ms\" for milliseconds, \"s\" for seconds, \"m\" for minutes, and \"h\" for hours.")
        .systemDefaultValue(Duration.valueOf("5m"))
        .build();

	/**
	 * The system default of ten hours is 600 minutes, which gives a SPARQL update 120 times the
	 * five-minute budget of QUERY_TIMEOUT.
	 */
	public static final ConfigProperty<Duration> QUERY_UPDATE_TIMEOUT = config(OPTION_QUERY_UPDATE_TIMEOUT, Duration.class)
 				.database()
				.readable()
				.creatable()
				.writableWhileOnline()
				.category(OptionsCategory.QUERY)
				.label("Update Query Timeout")
				.description("Determines max execution time for SPARQL update query evaluation. This can also be overridden in a query's parameters.  The following unit suffixes are available: \"ms\" for milliseconds, \"s\" for seconds, \"m\" for minutes, and \"h\" for hours.")
                .systemDefaultValue(Duration.valueOf("10h"))
				.build();

	/**
	 * Defaults to ImmutableList.of(), an immutable empty list. This property is marked writable
	 * rather than writableWhileOnline.
	 */
	public static final ConfigProperty<Collection<String>> ARCHETYPES = config(OPTION_ARCHETYPES, String.class, ImmutableList.of())
				.database()
				.readable()
				.creatable()
				.writable()
				.category(OptionsCategory.DATABASE)
				.label("Database Archetypes")
				.description("The name of one or more database archetypes, used to associate ontologies and constraints with new databases. See the docs for instructions to create your own archetype.")
				.build();

	/**
	 * <p>Whether or not Lucene memory-mapping is enabled, by default this option is enabled.</p>
	 */
	public static final ConfigProperty<Boolean> LUCENE_MMAP = config(OPTION_LUCENE_MMAP, true)
			.database()
			.readable()
			.writable()
			.creatable()
			.category(OptionsCategory.INDEX)
			.label("Lucene Memory-Mapping")
			.description("Enables memory-mapping in lucene indices (e.g., search, spatial).")
			.build();

	/**
	 * A free-form String rather than an enum, so names beyond the built-in "default", "cbd" and
	 * "bidirectional" are accepted at this level.
	 */
	public static final ConfigProperty<String> QUERY_DESCRIBE_STRATEGY = config(OPTION_QUERY_DESCRIBE_STRATEGY, "default")
			.database()
			.readable()
			.writableWhileOnline()
			.creatable()
			.category(OptionsCategory.QUERY)
			.label("Describe Strategy")
			.description("The default DESCRIBE query strategy for the database. "
					+ "Built-in strategies include \"default\", \"cbd\" and \"bidirectional\". See the docs for instructions to create your own describe strategy.")
			.build();

	/**
	 * Default false keeps SPARQL equality, under which 1 = 1.0 holds even though the two terms
	 * differ. Setting it to true treats equality as term identity, so that filter would no longer
	 * match.
	 */
	public static final ConfigProperty<Boolean> QUERY_EQUALITY_IDENTITY =
				config(OPTION_QUERY_EQUALITY_IDENTITY, false)
               .database()
               .readable()
               .writable()
               .creatable()
               .category(OptionsCategory.QUERY)
               .label("Query term equality as identity")
			         .description("If true, Drasator's query optimizer will interpret equality checks, " +
			                      "like FILTER(?x = ?y), as if the variables range over IRIs or strings, " +
			                      "i.e., each value can only be equal to itself. This is not true for certain " +
			                      "numbers in SPARQL, for example, 1 is equal to 1.0. The default value is false, " +
			                      "which is the spec-compliant behavior. Setting it to true can unlock additional optimizations " +
			                      "for queries and rules with equality filters.")
               .build();

	/**
	 * The two isolation levels accepted by TRANSACTION_ISOLATION, which defaults to SNAPSHOT.
	 */
	public enum TransactionIsolation {
		SNAPSHOT,SERIALIZABLE	
	};
	
	/**
	 * The enum default SNAPSHOT fixes the property's value type as TransactionIsolation. The
	 * property is writable, but not writableWhileOnline.
	 */
	public static final ConfigProperty<TransactionIsolation> TRANSACTION_ISOLATION =
			 config(OPTION_TX_ISOLATION, TransactionIsolation.SNAPSHOT)
					.database()
					.readable()
					.creatable()
					.writable()
					.category(OptionsCategory.TRANSACTION)
					.label("Transaction Isolation")
					.description("Configures isolation level for transactions")
					.build();

	
	
	/**
	 * <p>Enum options for {@link #OPTION_LANGUAGE_NORMALIZATION} controlling different normalization behaviors for
	 * language tags.</p>
	 *
	 */
	public enum LanguageNormalization {
		/**
		 * DEFAULT reuses the shared LowercaseBCP47LanguageHandler.INSTANCE. RFC3066 and BCP47 each
		 * construct one handler when the enum initializes, and every later use of a constant gets
		 * that same handler object.
		 */
		DEFAULT(LowercaseBCP47LanguageHandler.INSTANCE),
		RFC3066(new RFC3066LanguageHandler()),
		BCP47(new BCP47LanguageHandler());

		/**
		 * Final and set once per constant. handler() returns it unchanged.
		 */
		private final LanguageHandler handler;

		LanguageNormalization(final LanguageHandler theHandler) {
			handler = theHandler;
		}

		/**
		 * Read by copyParserOptions to fill ParserOptions.LANG_HANDLER for every parser config
		 * built from database metadata.
		 */
		public LanguageHandler handler() {
			return handler;
		}
	}

	/**
	 * Defaults to DEFAULT. copyParserOptions reads this for every config and sets LANG_HANDLER
	 * unconditionally, so unlike the mapped options, a handler the caller already placed in the
	 * Options is overwritten.
	 */
	public static final ConfigProperty<LanguageNormalization> LANGUAGE_NORMALIZATION = config(OPTION_LANGUAGE_NORMALIZATION, LanguageNormalization.DEFAULT)
			.index()
			.readable()
			.creatable()
			.category(OptionsCategory.DATABASE)
			.label("Language Normalization")
			.description("Configuration option for determining the normalization algorithm for the langauge tags of literals.")
			.build();

	/**
	 * Default true. It is writable while online, so progress logging can be switched without
	 * taking the database offline.
	 */
	public static final ConfigProperty<Boolean> PROGRESS_MONITOR_ENABLED = config("progress.monitor.enabled", true)
        .database()
        .readable()
        .creatable()
        .writableWhileOnline()
        .category(OptionsCategory.DATABASE)
	      .label("Progress Monitoring Enabled")
        .description("When enabled, the progress of various tasks will be printed in the server log.")
        .build();

	/**
	 * Default true. This selects the update procedure for the SPARQL ADD, COPY and MOVE operations
	 * only.
	 */
	public static final ConfigProperty<Boolean> QUERY_UPDATE_GRAPH_DIFF = config(OPTION_QUERY_UPDATE_GRAPH_DIFF, true)
			.database()
				.creatable()
				.readable()
				.writableWhileOnline()
				.category(OptionsCategory.QUERY)
				.label("Update Graph Diff")
				.description("Configuration option for determining the update procedure that will be used for SPARQL update queries ADD, COPY and MOVE")
				.build();

	/**
	 * Long.MAX_VALUE + "B" concatenates to "9223372036854775807B", the largest long byte count
	 * written as a String. By default the limit is therefore around eight exbibytes.
	 */
	public static final ConfigProperty<String> QUERY_MEMORY_LIMIT = config(OPTION_QUERY_MM_MEMORY_LIMIT, Long.MAX_VALUE + "B")
                .database()
                .creatable()
                .writableWhileOnline()
                .readable()
                .category(OptionsCategory.QUERY)
                .label("Query memory limit")
                .description("Configuration option for determining the memory limit used by query")
                .build();

	/**
	 * Defaults to SPILL_TO_DISK. It is consulted together with QUERY_MEMORY_LIMIT once a query
	 * exceeds that limit.
	 */
	public static final ConfigProperty<QueryMemoryExceedsStrategy> QUERY_MM_EXCEEDS_STRATEGY =
			config(OPTION_QUERY_MM_EXCEEDS_STRATEGY, QueryMemoryExceedsStrategy.SPILL_TO_DISK)
                .database()
                .creatable()
                .writableWhileOnline()
                .readable()
                .category(OptionsCategory.QUERY)
                .label("Query limit exceeds strategy")
                .description("Configuration option for determining strategy for the query behaviour once memory limit reached")
                .build();

	/**
	 * Built from the public OPTION_QUERY_LOG_ENABLED key and defaults to true, so queries are
	 * logged unless this is switched off.
	 */
	public static final ConfigProperty<Boolean> QUERY_LOG_ENABLED =
		config(OPTION_QUERY_LOG_ENABLED, true)
			.database()
			.creatable()
			.writableWhileOnline()
			.readable()
			.category(OptionsCategory.QUERY)
			.label("Query logging")
			.description("If set to true, Drasator will log all queries executed against this database")
			.build();

	/**
	 * The L suffix makes the default a Long, matching the declared Long type. Once 100,000 entries
	 * are reached, the query-local dictionary moves to the persistent structure that can spill to
	 * disk.
	 */
	public static final ConfigProperty<Long> QUERY_DICTIONARY_SIZE_THRESHOLD = config(OPTION_QUERY_DICTIONARY_THRESHOLD,
                                                                                    100000L)
		.database()
		.creatable()
		.readable()
		.writableWhileOnline()
		.category(OptionsCategory.QUERY)
		.label("Query Query overflow size threshold")
		.description("Configuration option for the max number of entries in the query-local dictionary before a persistent " +
				             "data structure is used (which can spill data to disk)")
		.build();
	/**
	 * Five seconds expressed as 5000 milliseconds. This is a plain long constant, not a metadata
	 * property, so it is never stored in or read from database metadata.
	 */
	public static final long DEFAULT_OFFLINE_TIMEOUT = TimeUnit.SECONDS.toMillis(5);

	/**
	 * Default false and writable. It is also nonsecure, like the other properties in this class
	 * that carry that flag.
	 */
	public static final ConfigProperty<Boolean> GRAPH_ALIASES = config(OPTION_GRAPH_ALIASES, false)
        .database()
        .creatable()
        .readable()
        .writable()
        .category(OptionsCategory.DATABASE)
        .label("Named graph aliases")
        .description("Configuration option to enable or disable support for named graph aliases")
        .nonsecure()
        .build();

	/**
	 * Built from Long.class with no default. Per its description, a negative value such as -1
	 * removes the limit on SERVICE results.
	 */
	public static final ConfigProperty<Long> SPARQL_SERVICE_RESULT_LIMIT = config(PROPERTY_SPARQL_SERVICE_RESULT_LIMIT, Long.class)
				.database()
				.creatable()
				.readable()
				.writableWhileOnline()
				.category(OptionsCategory.QUERY)
				.label("Federation results limit")
				.description("Limits the number of results generated by SERVICE calls to SPARQL endpoints. A negative value means no limit.")
				.build();

	/**
	 * Built from Integer.class with no default. -1 disables prefetching, 2147483647 always enables
	 * it, and a service estimated below the threshold gets 10K solutions prefetched.
	 */
	public static final ConfigProperty<Integer> SERVICE_PREFETCH_THRESHOLD = config(PROPERTY_SERVICE_PREFETCH_THRESHOLD, Integer.class)
				.database()
				.creatable()
				.readable()
				.writableWhileOnline()
				.category(OptionsCategory.QUERY)
				.label("Cardinality threshold for prefetching solutions from services.")
				.description("The cardinality threshold for prefetching solutions from remote services. A negative value disables " +
                     "prefetching and with a value of Integer.MAX_VALUE (2147483647) prefetching is always enabled. If the " +
                     "estimated cardinality of a service is below the threshold, 10K solutions will be prefetched by default. " +
				             "The number of solutions to be prefetched can be customized with the `service.prefetch.limit` query hint. ")
				.build();

	/**
	 * A String holding a regular expression, with no default. It selects the SPARQL endpoints to
	 * which SERVICE calls may forward the current credentials.
	 */
	public static final ConfigProperty<String> SPARQL_SERVICE_CREDENTIALS_PASSTHROUGH_REGEX = config(PROPERTY_SPARQL_SERVICE_CREDENTIALS_PASSTHROUGH_REGEX, String.class)
				.database()
				.creatable()
				.readable()
				.writableWhileOnline()
				.category(OptionsCategory.QUERY)
				.label("SPARQL service credentials passthrough regex")
				.description("Specifies SPARQL endpoints for which SERVICE calls are allowed to pass through current credentials.")
				.build();


	/**
	 * Enables 2PC strategy for the clustered databases. The default is 1PC which is also the only value
	 * supported by the single node server.
	 */
	public static final ConfigProperty<Boolean> TX_COMMIT_2P = config(OPTION_TX_COMMIT_2P, false)
				.database()
				.readable()
				.creatable()
				.writableWhileOnline()
				.category(OptionsCategory.TRANSACTION)
				.label("Two-phase commit")
				.description(
						"Enables two phase commit protocol for the cluster (this option has no effect for the single " +
								"node server). When this option is enabled all the nodes in the cluster will prepare the transaction " +
								"in the first phase of the commit. This ensures all nodes complete time-consuming operations and only " +
								"after that the second phase of the commit will start where the coordinator will send the commit command " +
								"to the other nodes. Once a node completes the commit operation the effects of the transaction will be " +
								"visible in query results. With this option enabled the period of time where nodes might return different " +
								"results to queries will be minimized. This option is most useful for long transactions (e.g., transactions " +
								"that take several minutes or more) where the commit time for each node might differ in a noticeable way " +
								"without the additional commit phase. For short transactions, enabling this option will not provide visible " +
								"benefits (especially if transactions complete under a second) and the overhead of the additional commit " +
								"phase will result in increased transaction times.")
				.build();

	/**
	 * An option to control how stored queries should be evaluated in SQS
	 */
	public enum InlineStoredQuery {
		/**
		 * Three inlining modes for stored queries. INLINE_STORED_QUERY defaults to OPTIMIZER, the
		 * middle setting between never and always inlining.
		 */
		NEVER, OPTIMIZER, ALWAYS
	}

	/**
	 * Defaults to OPTIMIZER. ALWAYS forces inlining and can make some SQS executions fail, because
	 * inlined queries inherit the parent query's dataset.
	 */
	public static final ConfigProperty<InlineStoredQuery> INLINE_STORED_QUERY = config("query.inline.sqs", InlineStoredQuery.OPTIMIZER)
				.database()
				.readable()
				.writableWhileOnline()
				.creatable()
				.category(OptionsCategory.QUERY)
				.label("Inline Stored Query")
				.description("Option to control how stored queries should be evaluated inside the Stored Query Service (SQS). " +
										 "If stored queries referenced in SQS are inlined into the parent query some " +
										 "additional optimizations might become possible especially for stored queries involving " +
										 "virtual graphs. But inlined stored queries inherit the dataset of the parent " +
										 "query and might return different results compared to being executed in isolation. " +
										 "Some queries, e.g. stored queries that use path queries or correlation, cannot be " +
										 "inlined at all. The setting `optimizer` allows the optimizer to perform inlining " +
										 "when it is safe and improves query performance. Using the option `always` " +
										 "could cause some SQS executions fail.")
				.build();

	/**
	 * Defaults to List.of(RDFS.LABEL), an immutable one-element list. List order is label rank, so
	 * a property appended after rdfs:label is consulted second when both give a label.
	 */
	public static final ConfigProperty<List<IRI>> LABEL_PROPERTIES = configList(PROPERTY_LABELS, IRI.class, List.of(RDFS.LABEL))
				.database()
				.creatable()
				.writable()
				.readable()
				.category(OptionsCategory.DATABASE)
				.label("Label properties")
				.description("Comma-separated list of property IRIs which may be used by the platform to look up entity labels by entity IRIs. By default it's only rdfs:label but properties from SKOS or other schema can be added. The order of the properties in the list reflect their rank when labels from different properties are present for an entity IRI.")
				.build();

	/**
	 * Configuration option for whether to render media, such as URL hyperlinks.
	 */
	public static final ConfigProperty<Boolean> MEDIA_ENABLED = config("media.enabled", false)
		.database()
		.creatable()
		.writableWhileOnline()
		.readable()
		.nonsecure()
		.category(OptionsCategory.DATABASE)
		.label("Render media in Drasator Applications")
		.description(
		        "Option for whether or not to render media, such as URL hyperlinks in Drasator Applications. " +
		        "By default, media will not be rendered. Use additional caution before enabling this property " +
		        "when using public or unknown data sources.")
		.build();

	/**
	 * Enables LLM-based features for this database
	 */
	public static final ConfigProperty<Boolean> VOICEBOX_ENABLED =
	  config(OPTION_VOICEBOX_ENABLED, Boolean.FALSE)
      .database()
      .creatable()
      .writable()
      .readable()
      .category(OptionsCategory.VOICEBOX)
      .label("Enable Voicebox")
      .description("If set to true, Drasator enables the Voicebox LLM-based features for this database")
      .nonsecure()
      .build();

	/**
	 * Temporary, defaults to true, and has none of the readable, creatable, category, label or
	 * description calls the other VOICEBOX_* properties make.
	 */
	public static final ConfigProperty<Boolean> VOICEBOX_OPTIMIZE =
			config(OPTION_VOICEBOX_OPTIMIZE, true)
			.database()
			.temporary()
			.build();

	/**
	 * Set the voicebox preprocessors that should be applied to stored queries
	 */
	public static final ConfigProperty<Collection<String>> VOICEBOX_PREPROCESORS =
	  config(OPTION_VOICEBOX_PREPROCESSORS, String.class, List.of("default"))
		.database()
		.creatable()
		.writable()
		.readable()
		.category(OptionsCategory.VOICEBOX)
		.label("Voicebox Preprocessors")
		.description("List of preprocessors that will be applied to the stored queries to canonicalize " +
								 "the query serialization. Preprocessors transform queries into a form that is " +
								 "more suitable for Voicebox. Using the 'default' value enables the default list of " +
								 "preprocessors. The value 'noop' can be used to disable preprocessing.")
		.nonsecure()
		.build();

	/**
	 * List of example questions to showcase in the Voicebox UI
	 */
	public static final ConfigProperty<Collection<String>> VOICEBOX_EXAMPLE_QUESTIONS =
	  config(OPTION_VOICEBOX_EXAMPLE_QUESTIONS, String.class, List.of())
		.database()
		.creatable()
		.writableWhileOnline()
		.readable()
		.category(OptionsCategory.VOICEBOX)
		.label("Voicebox Example Questions")
		.description("List of example questions to showcase in the Voicebox UI for this database. " +
								 "These example questions may or may not correspond to a natural language question " +
								 "associated with a stored query. This option can be set without enabling Voicebox but " +
								 "in that case it will have no effect.")
		.nonsecure()
		.build();

	/**
	 * The schema size limit for Voicebox
	 */
	public static final ConfigProperty<Integer> VOICEBOX_MAX_SCHEMA_SIZE =
	  config(OPTION_VOICEBOX_SCHEMA_LIMIT, Integer.class, 1000000)
		.database()
		.creatable()
		.writable()
		.readable()
		.category(OptionsCategory.VOICEBOX)
		.label("Voicebox Schema Size Limit")
		.description("The max size (in triples) of the schema size that allows Voicebox to be enabled on the database." +
								 "Large schemas may require long vector indexing time and delay bringing the database online." +
								 "This limit also applies to Voicebox example questions since their query strings are also vector indexed.")
		.nonsecure()
		.build();

	/**
	 * System named graph which stores BI/SQL table mappings
	 */
	public static final ConfigProperty<IRI> SQL_SCHEMA_GRAPH =
		config("sql.schema.graph", IRI.class, Values.iri("tag:drasator:api:sql:schema"))
		.database()
		.readable()
		.writable()
		.creatable()
		.category(OptionsCategory.SQL)
		.label("Schema Graph")
		.description("Specifies which named graph in the database is used to read SQL schema mapping.")
		.build();

	/**
	 * Specifies the IRIs of named graphs which contain system data and could be hidden from user queries by excluding
	 * the {@code system} alias
	 */
	public static final ConfigProperty<Collection<String>> SYSTEM_GRAPHS =
	  config("system.graphs", String.class, Collections.singletonList("default"))
		.database()
		.readable()
		.writable()
		.creatable()
		.category(OptionsCategory.DATABASE)
		.label("System graphs")
		.description("Specifies the IRIs of named graphs which contain system data and could be hidden from user queries by excluding the " +
								 "<tag:drasator:api:context:system> alias. By default, the alias is expanded to three graphs: the stored " +
								 "query graph for Voicebox-enabled databases, the graph which stored alias definitions, and the BI/SQL " +
								 "table mapping graph.")
		.build();

	/**
	 * Throwing AssertionError blocks instantiation even through reflection, so the class serves
	 * only as a holder of static members.
	 */
	private DatabaseOptions() {
		throw new AssertionError();
	}

	/**
	 * Create a metadata containing the {@link DiskOptions#defaults()} plus a database name.
	 *
	 * @param theName the name of the database.
	 * @return the metadata.
	 */
	public static Metadata defaults(String theName) {
		// Starts from DiskOptions.defaults() and sets NAME, the one property here without a
		// default that identifies the database.
		return DiskOptions.defaults().set(NAME, theName);
	}

	/**
	 * Metadata properties whose names start with this prefix are forwarded to the parser under
	 * their full name. For example, a property named "parser.foo" becomes a parser option named
	 * "parser.foo".
	 */
	public static final String PARSER_OPTION_PREFIX = "parser.";

	/**
	 * Guava's ImmutableMap keeps insertion order, so the three pairs are copied in this order, and
	 * its builder rejects duplicate keys. The map sits after the properties it references because
	 * static fields initialize in textual order.
	 */
	public static final Map<MetaProperty<?>, Option<?>> PARSER_OPTIONS = ImmutableMap.<MetaProperty<?>, Option<?>>builder()
			.put(STRICT_PARSING, ParserConfigs.STRICT_PARSING)
			.put(PRESERVE_BNODE_IDS, ParserOptions.PRESERVE_BNODE_IDS)
			.put(NAMESPACES, ParserOptions.NAMESPACES)
			.build();

	/**
	 * Create a new {@link Options} object with the options required to configure an {@link RDFParser}. The options come
	 * from {@link #PARSER_OPTIONS} and any additional option beginning with {@link #PARSER_OPTION_PREFIX}.
	 *
	 * @param theMetadata the db metadata to extract options from.
	 * @return the options.
	 */
	public static Options getParserOptions(Metadata theMetadata) {
		// A fresh, empty Options means nothing is preset, so every mapped option and every
		// prefixed property is copied in.
		Options aOptions = Options.create();

		copyParserOptions(theMetadata, aOptions);

		return aOptions;
	}

	/**
	 * Copy all the required options to configure an {@link RDFParser} from {@link #PARSER_OPTIONS} and any additional
	 * option also beginning with {@link #PARSER_OPTION_PREFIX} from the metadata to the passed in options.
	 *
	 * @param theMetadata  the db metadata to extract options from.
	 * @param theOptions the target options.
	 */
	public static void copyParserOptions(Metadata theMetadata, Options theOptions) {
		// Copies each of the three mapped pairs through copyOption, which leaves any value already
		// present in the target alone.
		for (Map.Entry<MetaProperty<?>, Option<?>> aEntry : PARSER_OPTIONS.entrySet()) {
			// Raw types let each map entry be passed to the generic copyOption. The pairing of
			// each property's value type with its option's is therefore not checked at compile
			// time.
			MetaProperty aProp = aEntry.getKey();
			Option aOption = aEntry.getValue();
			copyOption(theMetadata, aProp, theOptions, aOption);
		}

		LanguageNormalization aLanguageNormalization = theMetadata.get(LANGUAGE_NORMALIZATION);
		// This set runs without a contains check, so it replaces any language handler the caller
		// had already put in theOptions.
		theOptions.set(ParserOptions.LANG_HANDLER, aLanguageNormalization.handler());

		// Visits every metadata property and keeps only those named with the parser prefix. The
		// startsWith test is case-sensitive, so "Parser.x" is not forwarded.
		theMetadata.forEach(theMetaProperty -> {
			if (theMetaProperty.getName().startsWith(DatabaseOptions.PARSER_OPTION_PREFIX)) {
				Object aValue = theMetadata.get(theMetaProperty);

				// Builds a String option keyed by the full property name with an empty default. It
				// is used only as the key to test for and to set the value.
				Option<String> aOption = Option.create(theMetaProperty.getName(), "");

				// A value already present in theOptions wins over the metadata, matching the rule
				// copyOption applies to the mapped entries.
				if (!theOptions.contains(aOption)) {
					// The value is stored as its toString() form, so typed metadata values reach
					// the parser as strings.
					theOptions.set(aOption, aValue.toString());
				}
			}
		});
	}

	/**
	 * Sets theOption from theProp only when theOptions does not already contain it. Calling the
	 * copy twice therefore keeps the first value rather than the latest.
	 */
	public static <T> void copyOption(Metadata theMetadata, MetaProperty<T> theProp, Options theOptions, Option<T> theOption) {
		if (!theOptions.contains(theOption)) {
			theOptions.set(theOption, theMetadata.get(theProp));
		}
	}

	/**
	 * Convert the db metadata into the parser {@link Options} required to configure an {@link RDFParser}.
	 *
	 * @param theMetadata the db metadata.
	 * @return the parser config.
	 */
	public static Options getParserConfig(Metadata theMetadata) {
		// Builds a new Options from the metadata on each call and hands it to
		// ParserConfigs.create, so separate calls share no Options instance.
		return ParserConfigs.create(getParserOptions(theMetadata));
	}

}
