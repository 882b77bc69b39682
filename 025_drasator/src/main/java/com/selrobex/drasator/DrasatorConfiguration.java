package com.selrobex.drasator;

import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Resources2;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.openrdf.util.GraphBuilder;
import com.selrobex.common.openrdf.util.ResourceBuilder;
import com.selrobex.common.openrdf.vocabulary.FOAF;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.rio.ExtParserSettings;
import com.selrobex.common.util.EnhancedProperties;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.io.Closeables;
import com.google.common.io.Files;
import com.google.common.io.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.Graph;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.DOAP;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RioSetting;
import org.openrdf.rio.helpers.BasicParserSettings;
import org.openrdf.rio.helpers.XMLParserSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Top-level configuration options for Drasator</p>
 */
public final class DrasatorConfiguration {

	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorConfiguration.class);

	/**
	 * The default BASE URI for Drasator to use.
	 */
	public static final String BASE_URI = "tag:drasator:api:";

	/**
	 * The version of Drasator
	 */
	public static final String VERSION;

	/**
	 * The release date for Drasator.
	 */
	public static final String RELEASE_DATE;

	/**
	 * The location of the Drasator installation on the file-system.
	 */
	public static final String LOCATION = SystemUtil.getProperty("drasator.install.location", System.getProperty("user.dir"));

	/**
	 * property to determine if the caching of JVM objects should be performed, default is true.
	 */
	private static final String PROPERTY_CACHE_ENABLED = "cache.enabled";

	/**
	 * property to determine how much the cache should take up in JVM heap, default is .5.
	 */
	private static final String PROPERTY_CACHE_RATIO = "cache.ratio";

	/**
	 * property to determine whether a connection should log lifecycle events, such as the creation, usage, and close of the connection.
	 */
	private static final String LOG_CONNECTION_EVENTS = "logging.connection.events.enabled";

	/**
	 * property to determine whether a connection should log when the connection is started and closed as well
	 */
	private static final String LOG_CONNECTION_BOUNDRY_EVENTS = "logging.connection.startend.events.enabled";

	/**
	 * property to determine whether leading wildcard searches are allowed or not, default is false.
	 */
	public static final String PROPERTY_LEADING_WILDCARD_SEARCH_ENABLED = "leading.wildcard.search.enabled";

	/**
	 * property to determine whether to rotate old tx logs
	 */
	public static final String PROPERTY_ROTATE_OLD_TX_LOGS = "rotate.old.tx.logs";

	/**
	 * property to determine whether a connection should be automatically timed out after being inactive a certain amount of time.
	 * The default is 1 hour.
	 */
	private static final String PROPERTY_DB_CONNECTION_TIMEOUT_MS = "database.connection.timeout.ms";

	/**
	 * property to determine the maximum number of HTTP connections which should be supported at one time
	 */
	private static final String PROPERTY_HTTP_MAX_CONNECTIONS = "http.max.connections";

	/**
	 * Whether or not blank node ids should be preserved
	 */
	private static final String PROPETY_BNODES_PRESERVE_ID = "bnodes.preserve.id";

	/**
	 * The maximum length for a query string before switching from HTTP GET to POST
	 */
	private static final String PROPERTY_HTTP_MAX_GET_QUERY_LENGTH = "http.max.get.query.length";

	/**
	 * A property to enable/disable the current state of a load operation
	 */
	private static final String PROPERTY_LOAD_PROGRESS_MONITOR = "load.progress.monitor";

	/**
	 * Property to state how many parallel parsers should be used during a load
	 */
	private static final String PROPERTY_LOAD_PARSER_COUNT = "load.parser.count";

	/**
	 * Property to state how many parallel index processes should be used during a load
	 */
	private static final String PROPERTY_LOAD_PROCESSOR_COUNT = "load.processor.count";

	/**
	 * Property to state whether a query against a union graph or graphs should query all named graphs in
	 * the database
	 */
	private static final String PROPERTY_QUERY_ALL_GRAPHS = "query.all.graphs";

	/**
	 * Property to specify the default query execution time, after which the query will automatically be interupted
	 */
	private static final String PROPERTY_QUERY_TIMEOUT = "query.timeout";

	/**
	 * Property for enabling/disabling the async flushing of files to disk
	 */
	private static final String PROPERTY_FILE_FLUSH_ASYNC = "file.flush.async";

	/**
	 * Property to determine if describes should be performed during indexing
	 */
	private static final String PROPERTY_WALDO_INDEXING_PERFORM_DESCRIBE = "waldo.describe.during.indexing";

	/**
	 * a property to specify the location of drasator backups
	 */
	private static final String PROPERTY_BACKUP_DIR = "backup.dir";

	/**
	 * the property used to set the location of the temp directory for Drasator to use
	 */
	private static final String PROPERTY_TEMP_DIR = "tmp.dir";

	/**
	 * Property to enable or disable unsafe operations
	 */
	private static final String PROPERTY_ENABLE_UNSAFE = "enable.unsafe";

	/**
	 * Property for configuring the minimum number of bits in JVM heap for queries to use
	 */
	private static final String PROPERTY_QUERY_HEAP_MIN = "query.heap.min";

	/**
	 * Property for configuring the maximum number of bits in JVM heap for queries to use
	 */
	private static final String PROPERTY_QUERY_HEAP_MAX = "query.heap.max";

	/**
	 * Property for configuring the maximum number of bits in direct memory for queries to use
	 */
	private static final String PROPERTY_QUERY_DIRECT_MAX = "query.direct.max";

	/**
	 * Property for configuring whether queries are allowed to use the JVM heap
	 */
	private static final String PROPERTY_QUERY_HEAP_ENABLED = "query.heap.enabled";

	/**
	 * Property for configuring whether queries ate allowed to only cascade to disk when other memory options are exhausted.
	 */
	private static final String PROPERTY_QUERY_CASCADE_ONLY = "query.cascade.only";

	/**
	 * The location of the Drasator home directory on the disk.
	 */
	private static String DRASATOR_HOME = null;

	/**
	 * Options for overriding the default temp directory
	 */
	public static final Option<File> TEMP_DIR;

	/**
	 * Options for using an alternative backup directory
	 */
	public static final Option<File> BACKUP_DIR;

	/**
	 * Options for enabling the use of unsafe internal operations
	 */
	public static final Option<Boolean> ENABLE_UNSAFE;

	/**
	 * Options for controlling the minimum number of bits in JVM heap for queries to use
	 */
	public static final Option<String> HEAP_MIN;

	/**
	 * Options for controlling the maximum number of bits in JVM heap for queries to use
	 */
	public static final Option<String> HEAP_MAX;

	/**
	 * Options for controlling the maximum number of bits in direct memory for queries to use
	 */
	public static final Option<String> DIRECT_MAX;

	/**
	 * Options for enabling the use of heap memory for queries
	 */
	public static final Option<Boolean> HEAP_ENABLED;

	/**
	 * Options for enabling cascade only queries to put memory pressure on the JVM heap without affecting
	 * other queries in the system
	 */
	public static final Option<Boolean> CASCADE_ONLY;

	private final Options mOptions;

	/**
	 * Determine various system information
	 */
	static {

		String aVersion = "1.0.0";
		String aDate = "20100801";

		try {
			// A missing resource or a read failure keeps the built-in defaults, and is logged only
			// at debug level.
			final URL aResource = Resources2.getResource(DrasatorConfiguration.class, "version.properties");

			if (aResource != null) {
				EnhancedProperties aProperties = new EnhancedProperties(Resources.newInputStreamSupplier(aResource).getInput());

				aVersion = aProperties.getProperty("project.version", "1.0.0");
				aDate = aProperties.getProperty("project.release", "1.0.0");
			}

		} catch (IOException e) {
			LOGGER.debug("Failed to parse the version file");
		}

		VERSION = aVersion;
		RELEASE_DATE = aDate;
	}

	/**
	 * The default value for the maximum time to keep a database connection open without interacting with the database.  The default is essentially
	 * 1 hour.
	 */
	private static final long DEFAULT_DB_CONNECTION_TIMEOUT = TimeUnit.HOURS.toMillis(1);

	/**
	 * Default values of the options
	 */
	static {
		// Files.createTempDir() runs once when the class loads and creates a real directory, even
		// when tmp.dir later overrides it.
		TEMP_DIR = Option.create(PROPERTY_TEMP_DIR, Files.createTempDir());
		// Calling getHome() during class loading fixes DRASATOR_HOME, so a later change to
		// drasator.home or DRASATOR_HOME has no effect.
		BACKUP_DIR = Option.create(PROPERTY_BACKUP_DIR, new File(getHome(), ".backup"));
		ENABLE_UNSAFE = Option.create(PROPERTY_ENABLE_UNSAFE, true);
		HEAP_MIN = Option.create(PROPERTY_QUERY_HEAP_MIN, "25M");
		HEAP_MAX = Option.create(PROPERTY_QUERY_HEAP_MAX, "MAX");
		DIRECT_MAX = Option.create(PROPERTY_QUERY_DIRECT_MAX, "MAX");
		HEAP_ENABLED = Option.create(PROPERTY_QUERY_HEAP_ENABLED, true);
		CASCADE_ONLY = Option.create(PROPERTY_QUERY_CASCADE_ONLY, false);
	}

	private final EnhancedProperties mProps;

	/**
	 * The amount of time before a connection will be automatically timed out due to inactivity.
	 */
	public final long DATABASE_CONNECTION_AUTO_TIMEOUT_MS;

	/**
	 * The directory that contains the database which needs to be repaired.  As a result, the database will not be mounted during boot of Drasator.
	 */
	public String DATABASE_TO_REPAIR;

	/**
	 * Should strict parsing be enabled or not.
	 */
	public boolean STRICT_PARSING;

	/**
	 * Should cache be enabled or disabled
	 */
	public final boolean INDEX_CACHING_ENABLED;

	/**
	 * Size of index cache
	 */
	public final long INDEX_CACHE_SIZE;

	/**
	 * Ratio of JVM heap to use for caching
	 */
	public final float INDEX_CACHE_RATIO;
	private static final float DEFAULT_CACHE_RATIO = .5f;

	/**
	 * Whether or not blank node ids should be preserved
	 */
	public final boolean PRESERVE_BNODE_IDS;

	public final boolean QUERY_ALL_CONTEXTS;
	public final Duration QUERY_TIMEOUT;
	public static final String DEFAULT_QUERY_TIMEOUT = "5m";

	public final boolean CHECK_LITERALS_ON_INSERT;

	public final boolean LOAD_PROGRESS_MONITOR;

	public final int LOAD_PARSER_COUNT;
	public final int LOAD_PROCESSOR_COUNT;

	public final boolean LEADING_WILDCARD_SEARCH_ENABLED;

	/**
	 * The number of HTTP connections to maintain before refusing to service any additional requests
	 */
	public final int HTTP_MAX_CONNECTIONS;

	/**
	 * The default max HTTP connections which are supported
	 */
	private static final int DEFAULT_MAX_HTTP_CONNECTIONS = 200;

	/**
	 * The maximum length of the query string before switching from HTTP GET to HTTP POST
	 */
	public final int HTTP_MAX_HTTP_GET_QUERY_LENGTH;

	/**
	 * The default maximum query length for a query when switching from HTTP GET to HTTP POST
	 */
	private static final int DEFAULT_MAX_HTTP_GET_QUERY_LENGTH = 2000;

	/**
	 * Whether or not the system should log events taking place in the scope of a connection
	 */
	public final boolean LOGGING_CONNECTION_EVENT_ENABLED;

	/**
	 * Whether or not the system should log when connections are started and closed
	 */
	public final boolean LOGGING_CONNECTION_START_END_EVENTS_ENABLED;

	/**
	 * Whether or not the system should use async file flushes
	 */
	public final boolean ASYNC_FILE_FLUSH;

	/**
	 * Whether or not waldo should perform describe operations while indexing
	 */
	public final boolean WALDO_INDEXING_PERFORM_DESCRIBE;

	/**
	 * Create a {@link com.selrobex.drasator.DrasatorConfiguration} with properties loaded from the drasator properties file
	 * that can be found in {@link #getHome()}, if any.
	 */
	private DrasatorConfiguration() {
		// The private constructor reads drasator.properties from the home directory. Only INSTANCE
		// uses it.
		this(propsFromFile(new File(getHome(), "drasator.properties")));
	}

	/**
	 * Load an EnhancedProperties object with the contents of the file
	 *
	 * @param theFile the file from which properties should be loaded
	 * @return the properties loaded from the file
	 */
	private static EnhancedProperties propsFromFile(File theFile) {
		// A missing file gives empty properties, and every field then takes its default.
		final EnhancedProperties aProps = new EnhancedProperties();

		InputStream aStream = null;

		try {
			if (theFile.exists()) {
				aStream = new FileInputStream(theFile);
				aProps.load(aStream);
			}
		} catch (IOException e) {
			// A read failure is only logged. The properties loaded so far are still returned, and
			// startup goes on.
			LOGGER.warn("Could not read Drasator configuration", e);
		} finally {
			try {
				// Guava's Closeables.close accepts a null stream, which happens here when the file
				// does not exist.
				Closeables.close(aStream, false);
			} catch (IOException e) {
				LOGGER.debug("Failed to close the stream which the DrasatorConfiguration was read from", e);
			}
		}

		return aProps;
	}

	/**
	 * <p>Create a new {@link com.selrobex.drasator.DrasatorConfiguration}</p>
	 *
	 * @param theProps the properties to use
	 */
	public DrasatorConfiguration(final EnhancedProperties theProps) {
		mProps = theProps;

		// The lookup order is the file property, then the older system property name, then one
		// hour, which is 3,600,000 ms.
		DATABASE_CONNECTION_AUTO_TIMEOUT_MS = mProps.getPropertyAsLong(PROPERTY_DB_CONNECTION_TIMEOUT_MS,
		                                                               /* Old property name */
		                                                               SystemUtil.getPropertyAsLong("databaseConnectionTimeoutInMs", DEFAULT_DB_CONNECTION_TIMEOUT));

		// Easier to return 0s and have no cache then correctly handle disabled cache
		INDEX_CACHING_ENABLED = mProps.getPropertyAsBoolean(PROPERTY_CACHE_ENABLED,
				SystemUtil.getPropertyAsBoolean(PROPERTY_CACHE_ENABLED, true));

		// Keeps the .5 default if the ratio text cannot be parsed as a float. Only this lookup
		// catches NumberFormatException.
		float aValue = DEFAULT_CACHE_RATIO;

		try {
			aValue = mProps.getPropertyAsFloat(PROPERTY_CACHE_RATIO,
			                                                                                 SystemUtil.getPropertyAsFloat(PROPERTY_CACHE_RATIO, DEFAULT_CACHE_RATIO));
		}
		catch (NumberFormatException e) {
			System.err.println(String.format("There was an error parsing the value of '" + PROPERTY_CACHE_RATIO + "' the number format '%s' is not a valid float.  The default value of %f will be used.", mProps.getProperty(PROPERTY_CACHE_RATIO), DEFAULT_CACHE_RATIO));
		}

		// A disabled cache forces both the ratio and the size to 0, so users of these fields need
		// no separate enabled check.
		INDEX_CACHE_RATIO = INDEX_CACHING_ENABLED ? aValue : 0;

		if (INDEX_CACHING_ENABLED) {
			// The size is the Memory.max() value times the ratio, truncated to a long. For
			// example, 4,294,967,296 times .5 gives 2,147,483,648.
			INDEX_CACHE_SIZE = (long) (com.selrobex.common.base.Memory.max() * INDEX_CACHE_RATIO);
		}
		else {
			INDEX_CACHE_SIZE = 0;
		}

		Options aOptions = Options.create();

		String aBackupDir = mProps.getProperty(PROPERTY_BACKUP_DIR);

		if (aBackupDir != null) {
			aOptions.set(BACKUP_DIR, new File(aBackupDir));
		}

		String aTempDir = mProps.getProperty(PROPERTY_TEMP_DIR);

		if (aTempDir != null) {
			aOptions.set(TEMP_DIR, new File(aTempDir));
		}

		// When tmp.dir is absent, this returns the directory made at class load. The mkdirs checks
		// below only matter for a configured path.
		File aDir = aOptions.get(TEMP_DIR);

		// The fallback order is the configured directory, then a new system temp directory, then
		// user.dir. Each fallback is stored back into the options so callers see the directory
		// actually used.
		if (!aDir.exists() && !aDir.mkdirs()) {

			aDir = Files.createTempDir();

			// createTempDir already creates the directory, so only fall back when it is still missing
			if (!aDir.exists() && !aDir.mkdirs()) {
				aDir = new File(System.getProperty("user.dir"));

				aOptions.set(TEMP_DIR, aDir);

				LOGGER.warn("{} was specified as the temp directory for Drasator, but it does not exist and could not be created.  A system temp directory could not be used, falling back on user.dir", aTempDir);
			}
			else {
				aOptions.set(TEMP_DIR, aDir);

				LOGGER.warn("{} was specified as the temp directory for Drasator, but it does not exist and could not be created.  Using a system temp directory ({}) instead.", aTempDir, aDir);
			}

		}
		
		// Unsafe operations are on only when the platform offers them and the property allows them
		// (default true). Setting the property to true cannot turn them on where they are
		// unavailable.
		aOptions.set(ENABLE_UNSAFE, com.selrobex.common.memory.Memory.isUnsafeAvailable() && mProps.getPropertyAsBoolean(PROPERTY_ENABLE_UNSAFE, ENABLE_UNSAFE.getDefaultValue()));

		// Each query memory option is set only when the property is present, so an absent key
		// keeps the option default ("25M" or "MAX").
		String aOpt = mProps.getProperty(PROPERTY_QUERY_HEAP_MIN);
		if (aOpt != null) {
			aOptions.set(HEAP_MIN, aOpt);
		}

		aOpt = mProps.getProperty(PROPERTY_QUERY_HEAP_MAX);
		if (aOpt != null) {
			aOptions.set(HEAP_MAX, aOpt);
		}

		aOpt = mProps.getProperty(PROPERTY_QUERY_DIRECT_MAX);
		if (aOpt != null) {
			aOptions.set(DIRECT_MAX, aOpt);
		}

		aOptions.set(HEAP_ENABLED, mProps.getPropertyAsBoolean(PROPERTY_QUERY_HEAP_ENABLED, true));
		aOptions.set(CASCADE_ONLY, mProps.getPropertyAsBoolean(PROPERTY_QUERY_CASCADE_ONLY, false));

		// Frozen here. Options not set above come back as their defaults from get(Option).
		mOptions = Options.unmodifiable(aOptions);

		WALDO_INDEXING_PERFORM_DESCRIBE = mProps.getPropertyAsBoolean(PROPERTY_WALDO_INDEXING_PERFORM_DESCRIBE, false);
		LEADING_WILDCARD_SEARCH_ENABLED = mProps.getPropertyAsBoolean(PROPERTY_LEADING_WILDCARD_SEARCH_ENABLED, false);

		CHECK_LITERALS_ON_INSERT = mProps.getPropertyAsBoolean("strict.literals", true);
		// The lookup order is the file key "strict.parsing", then the system property
		// "strictParsing", then true. This field is not final, and DrasatorParserConfig reads it on
		// every call.
		STRICT_PARSING = mProps.getPropertyAsBoolean("strict.parsing", SystemUtil.getPropertyAsBoolean("strictParsing", true));
		PRESERVE_BNODE_IDS = mProps.getPropertyAsBoolean(PROPETY_BNODES_PRESERVE_ID, true);

		// The system property fallbacks use other names ("max.http.connections",
		// "max.http.get.query.length") than the file keys.
		HTTP_MAX_CONNECTIONS = mProps.getPropertyAsInt(PROPERTY_HTTP_MAX_CONNECTIONS, SystemUtil.getPropertyAsInt("max.http.connections", DEFAULT_MAX_HTTP_CONNECTIONS));
		HTTP_MAX_HTTP_GET_QUERY_LENGTH = mProps.getPropertyAsInt(PROPERTY_HTTP_MAX_GET_QUERY_LENGTH, SystemUtil.getPropertyAsInt("max.http.get.query.length", DEFAULT_MAX_HTTP_GET_QUERY_LENGTH));

		LOAD_PROGRESS_MONITOR = mProps.getPropertyAsBoolean(PROPERTY_LOAD_PROGRESS_MONITOR, SystemUtil.getPropertyAsBoolean("loadProgressMonitor", true));

		// Parser and processor counts default to 3 and 4 when neither the file nor a system
		// property sets them.
		LOAD_PARSER_COUNT = mProps.getPropertyAsInt(PROPERTY_LOAD_PARSER_COUNT, SystemUtil.getPropertyAsInt(PROPERTY_LOAD_PARSER_COUNT, 3));
		LOAD_PROCESSOR_COUNT = mProps.getPropertyAsInt(PROPERTY_LOAD_PROCESSOR_COUNT, SystemUtil.getPropertyAsInt(PROPERTY_LOAD_PROCESSOR_COUNT, 4));

		QUERY_ALL_CONTEXTS = mProps.getPropertyAsBoolean(PROPERTY_QUERY_ALL_GRAPHS, false);
		// The file value, or "5m" when absent, is parsed with Duration.valueOf.
		QUERY_TIMEOUT = getPropertyAsDuration(PROPERTY_QUERY_TIMEOUT, DEFAULT_QUERY_TIMEOUT);

		LOGGING_CONNECTION_EVENT_ENABLED = mProps.getPropertyAsBoolean(LOG_CONNECTION_EVENTS, true);
		// Start and end events are logged only when connection event logging is also on. Setting
		// the start/end key to true alone has no effect.
		LOGGING_CONNECTION_START_END_EVENTS_ENABLED = LOGGING_CONNECTION_EVENT_ENABLED && mProps.getPropertyAsBoolean(LOG_CONNECTION_BOUNDRY_EVENTS, true);

		ASYNC_FILE_FLUSH = mProps.getPropertyAsBoolean(PROPERTY_FILE_FLUSH_ASYNC, true);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Caching '{}' with JVM memory ratio {}", INDEX_CACHING_ENABLED, INDEX_CACHE_RATIO);
			LOGGER.debug("Query all contexts mode is {}.", (QUERY_ALL_CONTEXTS ? "enabled" : "disabled"));
			LOGGER.debug("Strict parsing is {}.", (STRICT_PARSING ? "enabled" : "disabled"));
			LOGGER.debug("Check literals on insert is {}.", CHECK_LITERALS_ON_INSERT ? "enabled" : "disabled");
			LOGGER.debug("HTTP Configuration of {} max connections.", HTTP_MAX_CONNECTIONS);
			LOGGER.debug("Threshold for sending queries with HTTP POST rather than GET is {}", HTTP_MAX_HTTP_GET_QUERY_LENGTH);
			LOGGER.debug("Async persist is {}.", (ASYNC_FILE_FLUSH ? "enabled" : "disabled"));
		}
	}

	/**
	 * Get the configuration instance for Drasator
	 * 
	 * @return the configuration
	 */
	public static DrasatorConfiguration get() {
		// The instance is built while the class is initialised, so the first use of this class
		// reads drasator.properties.
		return INSTANCE;
	}

	/**
	 * Return the value of the option
	 * 
	 * @param theOption the option to get
	 * @param <V> the value type of the option
	 * @return the option value or its default if it's not set
	 */
	public <V> V get(Option<V> theOption) {
		return mOptions.get(theOption);
	}

	/**
	 * Return the home location of the drasator installation
	 * @return the Drasator home directory
	 */
	public static String getHome() {
		// Resolved once, then cached. The drasator.home system property wins, then the DRASATOR_HOME
		// environment variable, then user.dir.
		if (DRASATOR_HOME == null) {
			DRASATOR_HOME = (System.getProperty("drasator.home") != null)
					? System.getProperty("drasator.home")
					: (System.getenv("DRASATOR_HOME") != null)
						? System.getenv("DRASATOR_HOME")
							: System.getProperty("user.dir");
		}

		return DRASATOR_HOME;
	}

	/**
	 * Return an RDF graph of the project/product information.
	 *
	 * @return a Graph with information about the software being used
	 */
	public static Graph about() {

		// A HashSet is used, so the order of the developer entries in the graph is not fixed.
		final Set<Value> aCreators = Sets.<Value>newHashSet(Values.literal("Alex Carter"),
		                                        Values.literal("Jordan Reyes"),
		                                        Values.literal("Sam Whitfield"),
		                                        Values.literal("Taylor Novak"),
		                                        Values.literal("Casey Lindqvist"),
		                                        Values.literal("Morgan Achebe"),
		                                        Values.literal("Riley Dunmore"),
		                                        Values.literal("Jamie Okafor"),
		                                        Values.literal("Drew Halvorsen"),
		                                        Values.literal("Quinn Marlowe"),
		                                        Values.literal("Avery Castell"),
		                                        Values.literal("Robin Takeda"));

		final GraphBuilder aGraphBuilder = new GraphBuilder();

		// The project node uses its own tag URI, which is not BASE_URI.
		final URI DRASATOR = Values.uri("tag:drasator");

		final ResourceBuilder aProject = aGraphBuilder.instance(DOAP.PROJECT, DRASATOR);

		aProject.addLabel("drasator")
		        .addProperty(DOAP.HOMEPAGE, "http://www.homepage.example")
		        .addProperty(DOAP.DESCRIPTION, "Drasator handles the complexity and you get the power...in a graph database that uses RDF for data, SPARQL for queries, OWL for reasoning, and pure Java for the Enterprise.")
		        .addProperty(DOAP.MAILING_LIST, Values.uri("https://lists.example/forum/announcements"))
		        .addProperty(DOAP.RELEASE,
		                     aGraphBuilder.instance(DOAP.VERSION)
		                             .addProperty(DOAP.CREATED, RELEASE_DATE)
		                             .addProperty(Values.uri("http://usefulinc.com/ns/doap#revision"), DrasatorConfiguration.VERSION)
		        );

		for (Value aCreator : aCreators) {
			// Each developer becomes a new Person node, with the name as its label.
			aProject.addProperty(DOAP.DEVELOPER,aGraphBuilder.instance(FOAF.ontology().Person).addLabel(aCreator.stringValue()));
		}

		return aGraphBuilder.graph();
	}

	public String getProperty(String theKey) {
		return mProps.getProperty(theKey);
	}

	public String getProperty(String theKey, String theDefault) {
		return mProps.getProperty(theKey, theDefault);
	}

	public boolean getPropertyAsBoolean(String theKey, boolean theDefault) {
		return mProps.getPropertyAsBoolean(theKey, theDefault);
	}

	public int getPropertyAsInt(String theKey, int theDefault) {
		return mProps.getPropertyAsInt(theKey, theDefault);
	}

	public Duration getPropertyAsDuration(String theKey, String theDefault) {
		final String theValue = mProps.getProperty(theKey, theDefault);
		return Duration.valueOf(theValue);
	}

	public EnhancedProperties asProperties() {
		return mProps.copy();
	}

	public boolean contains(String theKey) {
		return mProps.containsKey(theKey);
	}

	/**
	 * Get a {@link org.openrdf.rio.ParserConfig} based on the current configuration of Drasator.  Changing the {@link org.openrdf.rio.ParserConfig}
	 * will not change the configuration of Drasator.
	 *
	 * @return the parser config
	 */
	public static ParserConfig getDefaultParserConfig() {
		final ParserConfig aParserConfig = new DrasatorParserConfig();
		// Datatype values are not normalised, so literals keep the lexical form they were parsed
		// with.
		aParserConfig.set(BasicParserSettings.NORMALIZE_DATATYPE_VALUES, false);
		// Unknown datatypes and languages count as non-fatal, so in the configured error-handling
		// path they do not stop a parse.
		final Set<RioSetting<?>> aNonFatalErrors = Sets.<RioSetting<?>>newHashSet(BasicParserSettings.FAIL_ON_UNKNOWN_DATATYPES, BasicParserSettings.FAIL_ON_UNKNOWN_LANGUAGES);
		aParserConfig.setNonFatalErrors(aNonFatalErrors);
		// Calling get() here forces the singleton, so this method uses the configuration loaded
		// from drasator.properties.
		aParserConfig.set(BasicParserSettings.PRESERVE_BNODE_IDS, get().PRESERVE_BNODE_IDS);
		// Relative URIs in parsed data resolve against BASE_URI.
		aParserConfig.set(ExtParserSettings.BASE_URI, BASE_URI);
		return aParserConfig;
	}

	/**
	 * A simple subclass which will behave based on whether or not the DrasatorConfiguration is in strict parsing mode or not
	 */
	private static final class DrasatorParserConfig extends ParserConfig {

		/**
		 * Settings whose value always follows STRICT_PARSING, rather than whatever was stored in
		 * this config.
		 */
		private final static ImmutableSet<RioSetting<?>> STRICT_SETTINGS = ImmutableSet.<RioSetting<?>>of(
			BasicParserSettings.FAIL_ON_UNKNOWN_DATATYPES,
			BasicParserSettings.FAIL_ON_UNKNOWN_LANGUAGES,
			BasicParserSettings.VERIFY_DATATYPE_VALUES,
			BasicParserSettings.VERIFY_LANGUAGE_TAGS,
			BasicParserSettings.VERIFY_RELATIVE_URIS,
			XMLParserSettings.FAIL_ON_DUPLICATE_RDF_ID,
			XMLParserSettings.FAIL_ON_INVALID_NCNAME,
			XMLParserSettings.FAIL_ON_INVALID_QNAME,
			XMLParserSettings.FAIL_ON_NON_STANDARD_ATTRIBUTES,
			XMLParserSettings.FAIL_ON_MISMATCHED_TAGS,
			XMLParserSettings.FAIL_ON_SAX_NON_FATAL_ERRORS
		);

		@Override
		@SuppressWarnings("unchecked")
		public <T> T get(RioSetting<T> theSetting) {
			// For every setting in STRICT_SETTINGS, a value stored with set() is ignored, and only
			// the strict parsing flag counts.
			if (STRICT_SETTINGS.contains(theSetting)) {
				// The flag is read on every call, so a change to STRICT_PARSING also affects
				// parser configs that already exist. The cast through Object is needed because a
				// boolean cannot be cast straight to the generic T.
				return (T) (Object) DrasatorConfiguration.get().STRICT_PARSING;
			}
			else {
				return super.get(theSetting);
			}
		}
	}

	/**
	 * Declared last on purpose: static fields are initialised in text order, and the constructor
	 * reads TEMP_DIR, BACKUP_DIR, ENABLE_UNSAFE and DEFAULT_DB_CONNECTION_TIMEOUT. If this line
	 * moved above them, the constructor would see null options or a 0 timeout.
	 */
	private static final DrasatorConfiguration INSTANCE = new DrasatorConfiguration();
}
