package com.selrobex.drasator.db;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.QueryPlanReuse;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.ByteIO;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.Namespace;
import org.openrdf.rio.ParserConfig;

/**
 * Options related to creating and running a database.
 *
 */
public final class DatabaseOptions implements MetaPropertyProvider {


	/**
	 * Constants holder only; the constructor throws to prevent instances.
	 */
	private DatabaseOptions() {
		throw new AssertionError();
	}

	/**
	 * @param theName
	 *            the database name
	 *
	 * @return Simple defaults for a new database.
	 */
	public static Metadata defaults(final String theName) {
		// Starts from the disk index defaults and sets only the name. Every other option keeps its
		// property default.
		return DiskOptions.defaults().set(NAME, theName);
	}

    /**
     * These strings are the property names. copyParserOptions copies every property whose name
     * starts with PARSER_OPTION_PREFIX, so a name here should take that prefix only if it is meant
     * to reach the parser.
     */
    private static final String OPTION_NAME               = "database.name";
    private static final String OPTION_CREATOR            = "database.creator";
    private static final String OPTION_IGNORE_BULK_LOAD_FILE_ERRORS = "database.ignore.bulk.load.errors";
    private static final String OPTION_CREATION           = "database.time.creation";
    private static final String OPTION_MODIFICATION       = "database.time.modification";
    private static final String OPTION_TX_LOGGED          = "transaction.logging";
    private static final String OPTION_TX_LOGS_SIZE       = "transaction.logging.rotation.size";
    private static final String OPTION_TX_LOGS_REMOVE_OLD = "transaction.logging.rotation.remove";
    private static final String OPTION_TX_ISOLATION       = "transaction.isolation";
    private static final String OPTION_TX_LOGS_IGNORE_STARTUP_ERRORS  = "transaction.logging.ignore.startup.errors";
    private static final String OPTION_ONLINE             = "database.online";
    private static final String OPTION_PROPERTY_PATH_CONTEXTS = "query.pp.contexts";
    private static final String OPTION_NAMESPACES = "database.namespaces";
    private static final String OPTION_QUERY_TIMEOUT = "query.timeout";
    private static final String OPTION_CONNECTION_TIMEOUT = "database.connection.timeout";
    private static final String OPTION_ARCHETYPES = "database.archetypes";
    private static final String OPTION_STRICT_PARSING = "strict.parsing";
    private static final String OPTION_PRESERVE_BNODE_IDS = "preserve.bnode.ids";
    private static final String OPTION_EXTENDED_COMPARISON = "literal.comparison.extended";
    private static final String OPTION_QUERY_ALL_GRAPHS = "query.all.graphs";
    private static final String OPTION_QUERY_PLAN_REUSE = "query.plan.reuse";

    /**
     * Whether or not to enable strict parsing of various types of literals (such as Numeric types).
     */
    public static final ConfigProperty<Boolean> STRICT_PARSING = MetaProperty.config(OPTION_STRICT_PARSING, true).database().index().readable().creatable().build();

    /**
     * Enables support for extra comparisons between literals at query time.
     */
	public static final ConfigProperty<Boolean>            EXTENDED_COMPARISON        = MetaProperty.config(OPTION_EXTENDED_COMPARISON, true).database().readable().creatable().writableWhileOnline().build();

    /**
     * Whether or not to preserve the blank node identifiers supplied during a load of data for future retrieval.
     */
    public static final ConfigProperty<Boolean> PRESERVE_BNODE_IDS = MetaProperty.config(OPTION_PRESERVE_BNODE_IDS, true).database().index().readable().creatable().build();

    /**
     * Name of the database
     */
    public static final ConfigProperty<String> NAME = MetaProperty.config(OPTION_NAME, String.class).database().index().readable().creatable().build();

    /**
     * Creator of the database
     */
    public static final InfoProperty<String> CREATOR = MetaProperty.info(OPTION_CREATOR, String.class).database().readable().build();

    /**
     * Whether errors in bulk loads should be ignored.
     */
    public static final ConfigProperty<Boolean> IGNORE_BULK_LOAD_FILE_ERRORS = MetaProperty.config(OPTION_IGNORE_BULK_LOAD_FILE_ERRORS, true).database().creatable().build();

    /**
     * The time of creation
     */
    public static final InfoProperty<DateTime> CREATION_TIME = MetaProperty.info(OPTION_CREATION, DateTime.class).database().index().readable().build();

    /**
     * The last modification time
     */
    public static final InfoProperty<DateTime> MODIFICATION_TIME = MetaProperty.info(OPTION_MODIFICATION, DateTime.class).index().readable().build();

    /**
     * Whether to log database transactions
     */
    public static final ConfigProperty<Boolean>          TRANSACTION_LOGGING          = MetaProperty.config(OPTION_TX_LOGGED, false).database().readable().writable().creatable().build();
    
    /**
     * Off by default. Unlike transaction logging, it can be changed while the database is online.
     */
    public static final ConfigProperty<Boolean>          PROPERTY_PATH_CONTEXTS       = MetaProperty.config(OPTION_PROPERTY_PATH_CONTEXTS, false).database().readable().writableWhileOnline().creatable().build();

    // 500 MB
    public static final ConfigProperty<Long>             TRANSACTION_LOGGING_ROTATION_SIZE = MetaProperty.config(OPTION_TX_LOGS_SIZE, 524288000L).database().readable().writable().creatable().build();

    /**
     * On by default. It is marked writable but not writableWhileOnline.
     */
    public static final ConfigProperty<Boolean>          TRANSACTION_LOGGING_ROTATION_REMOVE = MetaProperty.config(OPTION_TX_LOGS_REMOVE_OLD, true).database().readable().writable().creatable().build();

    /**
     * On by default, and marked both writable and writableWhileOnline.
     */
    public static final ConfigProperty<Boolean>          TRANSACTION_LOGGING_IGNORE_STARTUP_ERRORS = MetaProperty.config(OPTION_TX_LOGS_IGNORE_STARTUP_ERRORS, true).database().creatable().readable().writable().writableWhileOnline().build();

    /**
     * Whether the database is online or offline
     */
    public static final ConfigProperty<Boolean> ONLINE = MetaProperty.config(OPTION_ONLINE, true).database().readable().creatable().build();

    /**
     * Whether queries should run over values in graphs accessible by the user.
     */
    public static final ConfigProperty<Boolean> QUERY_ALL_GRAPHS = MetaProperty.config(OPTION_QUERY_ALL_GRAPHS, Boolean.class).creatable().readable().database().writableWhileOnline().build();

    /**
     * Defaults to QueryPlanReuse.ALWAYS and can be changed while online.
     */
    public static final ConfigProperty<QueryPlanReuse> QUERY_PLAN_REUSE = MetaProperty.config(OPTION_QUERY_PLAN_REUSE, QueryPlanReuse.ALWAYS).creatable().readable().database().writableWhileOnline().build();

    /**
     * The namespaces that are defined in a given database
     */
    public static final ConfigProperty<Collection<Namespace>> NAMESPACES = MetaProperty.config(OPTION_NAMESPACES, Namespace.class, Sets.newTreeSet(Namespaces.DEFAULT)).database().creatable().readable().writableWhileOnline().nonsecure().byteIO(ByteIO.set(ByteIO.NAMESPACE)).build();

    /**
     * Timeout period for database connections
     */
    public static final ConfigProperty<Duration> CONNECTION_TIMEOUT = MetaProperty.config(OPTION_CONNECTION_TIMEOUT, Duration.class).database().readable().creatable().writableWhileOnline().build();

    /**
     * Timeout period for query execution
     */
    public static final ConfigProperty<Duration> QUERY_TIMEOUT = MetaProperty.config(OPTION_QUERY_TIMEOUT, Duration.class).database().readable().creatable().writableWhileOnline().build();

    /**
     * Defaults to an empty list. Unlike most options here, it is marked writable() rather than
     * writableWhileOnline().
     */
    public static final ConfigProperty<Collection<String>> ARCHETYPES = MetaProperty.config(OPTION_ARCHETYPES, String.class, ImmutableList.of()).database().readable().creatable().writable().build();

    /**
     * TRANSACTION_ISOLATION below defaults to SNAPSHOT.
     */
    public enum TransactionIsolation {
        SNAPSHOT,
        SERIALIZABLE
    }

    /**
     * Transaction isolation level.
     */
    public static final ConfigProperty<TransactionIsolation> TRANSACTION_ISOLATION = MetaProperty.config(OPTION_TX_ISOLATION, TransactionIsolation.SNAPSHOT).database().readable().creatable().writableWhileOnline().build();

    /**
     * On by default and changeable while online. Its key string is written inline instead of as an
     * OPTION_ constant.
     */
    public static final ConfigProperty<Boolean>              PROGRESS_MONITOR_ENABLED     = MetaProperty.config("progress.monitor.enabled", true).database().readable().creatable().writableWhileOnline().build();

    /**
     * The default of the offline timeout.
     */
    public static final long                               DEFAULT_OFFLINE_TIMEOUT = TimeUnit.SECONDS.toMillis(5);
    /**
     * All parser specific options should use this prefix.
     */
    public static final String PARSER_OPTION_PREFIX = "parser.";

    /**
     * Mapping of parser options from meta database properties to parser config properties.
     */
    public static final Map<MetaProperty<?>, Option<?>> PARSER_OPTIONS = ImmutableMap.<MetaProperty<?>, Option<?>>builder()
            .put(DatabaseOptions.STRICT_PARSING, ParserConfigs.STRICT_PARSING)
            .put(DatabaseOptions.PRESERVE_BNODE_IDS, ParserConfigs.PRESERVE_BNODE_IDS)
            .put(DatabaseOptions.NAMESPACES, ParserConfigs.NAMESPACES)
            .build();


    /**
     * Get the parser options contained in the {@link Metadata} object. They are flagged with the PARSER_OPTION_PREFIX.
     */
    public static Options getParserOptions(Metadata theMetadata) {
        // Starts from an empty Options, so every mapped parser option is taken from the metadata.
        Options aOptions = Options.create();
        copyParserOptions(theMetadata, aOptions);
        return aOptions;
    }

    /**
     * Copies the parsing options from the metadata into the provided options.
     */
    public static void copyParserOptions(Metadata theMetadata, Options theOptions) {
        // First pass: each property in PARSER_OPTIONS is copied to its ParserConfigs option.
        // Values the caller has already set are kept.
        for(Map.Entry<MetaProperty<?>, Option<?>> aEntry : PARSER_OPTIONS.entrySet()) {
            MetaProperty aProp = aEntry.getKey();

            // The raw cast is needed because the map's wildcards cannot tie the key's type to the
            // value's type. Each pair in PARSER_OPTIONS is built with matching types.
            @SuppressWarnings("unchecked") Option<Object> aOption = (Option) aEntry.getValue();

            copyOption(theMetadata, aProp, theOptions, aOption);
        }

        // Second pass, after the mapped options: any other property named with the "parser."
        // prefix is copied as a string under the same name. For example, a Boolean true under
        // "parser.x" becomes option "parser.x" = "true". Existing entries are not overwritten.
        theMetadata.forEach(theMetaProperty -> {
            if (theMetaProperty.getName().startsWith(PARSER_OPTION_PREFIX)) {
                Object aValue = theMetadata.get(theMetaProperty);
                Option<String> aOption = Option.create(theMetaProperty.getName(), "");
                if (!theOptions.contains(aOption)) {
                    theOptions.set(aOption, aValue.toString());
                }
            }
        });
    }

    /**
     * Copies the specified option from the metadata into the options set.
     */
    public static <T> void copyOption(final Metadata theMetadata, final MetaProperty<T> theProp, final Options theOptions, final Option<T> theOption) {
        // Options already present win over the metadata, so callers can override individual
        // settings before calling this.
        if (!theOptions.contains(theOption)) {
            theOptions.set(theOption, theMetadata.get(theProp));
        }
    }

    /**
     * Returns a {@link ParserConfig} for the given metadata.
     */
    public static ParserConfig getParserConfig(Metadata theMetadata) {
        // Builds the config from metadata alone. Use copyParserOptions directly to layer
        // caller-supplied options on top.
        return ParserConfigs.create(getParserOptions(theMetadata));
    }
}
