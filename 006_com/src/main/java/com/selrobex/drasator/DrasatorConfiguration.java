package com.selrobex.drasator;

import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.util.EnhancedProperties;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Closeables;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Configuration for Drasator</p>
 */
@Singleton
public final class DrasatorConfiguration {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorConfiguration.class);

    /**
	 * The install location of Drasator, defaulting to the working directory
	 */
	public static final String LOCATION = SystemUtil.getProperty("drasator.install.location", System.getProperty("user.dir"));

	private static final String PROPERTY_CACHE_ENABLED = "cache.enabled";
	private static final String PROPERTY_CACHE_RATIO = "cache.ratio";
	private static final String LOG_CONNECTION_EVENTS = "logging.connection.events.enabled";
	/**
	 * This key only takes effect when the key in LOG_CONNECTION_EVENTS is enabled.
	 */
	private static final String LOG_CONNECTION_BOUNDRY_EVENTS = "logging.connection.startend.events.enabled";
  public static final String PROPERTY_LEADING_WILDCARD_SEARCH_ENABLED = "leading.wildcard.search.enabled";
	public static final String PROPERTY_ROTATE_OLD_TX_LOGS = "rotate.old.tx.logs";
	private static final String PROPERTY_DB_CONNECTION_TIMEOUT_MS = "database.connection.timeout.ms";
	private static final String PROPERTY_LOAD_PARSER_COUNT = "load.parser.count";
	private static final String PROPERTY_LOAD_PROCESSOR_COUNT = "load.processor.count";
	private static final String PROPERTY_QUERY_ALL_GRAPHS = "query.all.graphs";
	private static final String PROPERTY_QUERY_TIMEOUT = "query.timeout";
	private static final String PROPERTY_FILE_FLUSH_ASYNC = "file.flush.async";
	private static final String PROPERTY_WALDO_INDEXING_PERFORM_DESCRIBE = "waldo.describe.during.indexing";
    private static final String PROPERTY_BACKUP_DIR = "backup.dir";
    private static final String PROPERTY_EXPORT_DIR = "export.dir";
	private static final String PROPERTY_DATA_DIR = "data.dir";

	private static final String PROPERTY_ENABLE_OFFHEAP = "enable.offheap";
	private static final String PROPERTY_ENABLE_CASCADE = "enable.cascade";

  private static final String PROPERTY_PASSWORD_LENGTH_MIN = "password.length.min";
  private static final String PROPERTY_PASSWORD_LENGTH_MAX = "password.length.max";
  private static final String PROPERTY_PASSWORD_REGEX = "password.regex";

  public static final String PROPERTY_ALLOWED_ORIGINS = "cors.allowed.origins";

	//-------------------------------------------------------------------------
	//----- CONFIGURATION Overridable Settings

    /**
	 * Should we query all named graphs in non-named-graph mode.
	 * It is never enabled by default
	 */
	public boolean QUERY_ALL_CONTEXTS = false;

	/**
	 * The default query timeout
	 */
	public final Duration QUERY_TIMEOUT;
	/**
	 * This is parsed with Duration.valueOf when QUERY_TIMEOUT is built.
	 */
	public static final String DEFAULT_QUERY_TIMEOUT = "5m";

	/**
	 * The number of parser threads used when loading
	 */
	public final int LOAD_PARSER_COUNT;

	/**
	 * The number of processor threads used when loading
	 */
	public final int LOAD_PROCESSOR_COUNT;

	/**
	 * Whether leading wildcards are allowed in search; disabled by default
	 */
	public final boolean LEADING_WILDCARD_SEARCH_ENABLED;

	//-------------------------------------------------------------------------
	//----- CONFIGURATION Memory Settings

    /**
	 * The timeout for connections to database, in milliseconds.
	 */
	public final Option<Long> DATABASE_CONNECTION_AUTO_TIMEOUT_MS = Option.create(PROPERTY_DB_CONNECTION_TIMEOUT_MS, DEFAULT_DB_CONNECTION_TIMEOUT);
	/**
	 * This is static, so it is assigned during class initialization before INSTANCE is built
	 * further down. Any static default the constructor reads must stay above INSTANCE, or the
	 * singleton would see 0 or null.
	 */
	private static final long DEFAULT_DB_CONNECTION_TIMEOUT = TimeUnit.HOURS.toMillis(1);

	/**
	 * The amount of memory that should be used for index caching, relative to the size of the JVM heap
	 */
	public final float INDEX_CACHE_RATIO;
	/**
	 * At 0.50, the index cache gets half of Memory.max().
	 */
	private static final float DEFAULT_CACHE_RATIO = 0.50f; // maps to 50% JVM heap

	/**
	 * Whether the index cache should be used
	 */
	public final boolean INDEX_CACHING_ENABLED;

	/**
	 * Size of the cache; computed from the JVM heap and the cache ratio
	 */
	public final long INDEX_CACHE_SIZE;

	//-------------------------------------------------------------------------
	//----- CONFIGURATION Memory performance optimization settings

	/**
	 * Whether DESCRIBE should be performed during Waldo indexing.
	 */
	public final boolean WALDO_INDEXING_PERFORM_DESCRIBE;

	/**
	 * The loaded properties
	 */
	private final EnhancedProperties mProps;

	/**
	 * Whether or not to log connections open and close events
	 */
	public final boolean LOGGING_CONNECTION_EVENT_ENABLED;

	/**
	 * Whether or not to log connection start and end events, only enabled if {@link DrasatorConfiguration#LOGGING_CONNECTION_EVENT_ENABLED} is true
	 */
	public final boolean LOGGING_CONNECTION_START_END_EVENTS_ENABLED;

	/**
	 * Asynchronous file flush is enabled.
	 */
	public final boolean ASYNC_FILE_FLUSH;

  /**
   * The minimum length of a valid user password.
   */
  public int PASSWORD_LENGTH_MIN;
  /**
   * This default applies when password.length.min is absent from the properties file.
   */
  public static final int DEFAULT_PASSWORD_LENGTH_MIN = 4;

  /**
   * The maximum length of a valid user password.
   */
  public int PASSWORD_LENGTH_MAX;
  /**
   * This default applies when password.length.max is absent from the properties file.
   */
  public static final int DEFAULT_PASSWORD_LENGTH_MAX = 1024;

  /**
   * A regular expression pattern for validating user passwords.
   */
  public String PASSWORD_REGEX;
  /**
   * By default, a password must be one or more word characters or @, #, $ or %.
   */
  public static final String DEFAULT_PASSWORD_REGEX = "[\\w@#$%]+";

  /**
   * A list of allow origins for CORS.
   */
  public static List<String> CORS_ALLOWED_ORIGINS;

  //-------------------------------------------------------------------------
	//----- CONFIGURATION
  /**
   * The path to the back up directory
   */
  public static final Option<String> BACKUP_DIR = Option.create(PROPERTY_BACKUP_DIR, ".backup");

  /**
   * The path to the default export directory
   */
  public static final Option<String> EXPORT_DIR = Option.create(PROPERTY_EXPORT_DIR, ".exports");

	/**
	 * The path to the default data directory
	 */
	public static final Option<String> DATA_DIR = Option.create(PROPERTY_DATA_DIR, new File(System.getProperty("java.io.tmpdir")).getAbsolutePath());

	/**
	 * Whether or not off heap storage should be used (by default, it is used if available)
	 */
	public static final Option<Boolean> ENABLE_OFFHEAP = Option.create(PROPERTY_ENABLE_OFFHEAP, true);

	/**
	 * Whether or not cascade is enabled
	 */
	public static final Option<Boolean> ENABLE_CASCADE = Option.create(PROPERTY_ENABLE_CASCADE, true);

	private final Options mOptions;

	//-------------------------------------------------------------------------
	//----- Singleton

    private static final DrasatorConfiguration INSTANCE = new DrasatorConfiguration();

	/**
	 * Constructor
	 */
	private DrasatorConfiguration() {
		// The home directory is chosen in this order: the drasator.home system property, then the
		// DRASATOR_HOME environment variable, then the working directory.
		this(new File(System.getProperty("drasator.home") != null ? System.getProperty("drasator.home")
				: System.getenv("DRASATOR_HOME") != null ? System.getenv("DRASATOR_HOME") : System.getProperty("user.dir")));
	}

	/**
	 * Constructor
	 *
	 * @param theSystemDir the Drasator home directory holding drasator.properties
	 */
	@Inject
	public DrasatorConfiguration(@Named("drasator.home") File theSystemDir) {
		// A missing or unreadable drasator.properties yields empty properties, so every setting
		// below takes its default.
		this(propsFromFile(new File(theSystemDir, "drasator.properties")));
	}

	/**
	 * Read the properties from the file
	 *
	 * @param theFile the properties file
	 * @return the loaded properties, empty if the file does not exist or could not be read
	 */
	private static EnhancedProperties propsFromFile(final File theFile) {
		EnhancedProperties aProps = new EnhancedProperties();

		InputStream aStream = null;

		try {
			// A missing file is not an error; the properties are simply left empty.
			if (theFile.exists()) {
				aStream = new FileInputStream(theFile);

				aProps.load(aStream);
			}
		} catch (IOException e) {
			// Read failures are logged rather than thrown, so construction continues with whatever
			// the properties hold.
			LOGGER.warn("Could not read Drasator configuration", e);
		} finally {
			try {
				// Closeables.close ignores a null stream, which covers the case where the file did
				// not exist. With false it rethrows close failures, and those are only logged at
				// debug.
				Closeables.close(aStream, false);
			} catch (IOException e) {
				LOGGER.debug("Failed to close the stream which the DrasatorConfiguration was read from", e);
			}
		}

		return aProps;
	}

	/**
	 * Constructor
	 */
	public DrasatorConfiguration(final EnhancedProperties theProps) {
		mProps = theProps;

		// The properties file wins. Otherwise the SystemUtil lookup of the same key is used, and
		// caching defaults to on.
		INDEX_CACHING_ENABLED = mProps.getPropertyAsBoolean(PROPERTY_CACHE_ENABLED, SystemUtil.getPropertyAsBoolean(PROPERTY_CACHE_ENABLED, true));
        // This matches DEFAULT_CACHE_RATIO. It is kept if the configured ratio is not a valid
        // float.
        float aValue = 0.5f;
        try {
            aValue = mProps.getPropertyAsFloat(PROPERTY_CACHE_RATIO, SystemUtil.getPropertyAsFloat(PROPERTY_CACHE_RATIO, DEFAULT_CACHE_RATIO));
        } catch (NumberFormatException e) {
            System.err.println(String.format("There was an error parsing the value of '%s' the number format '%s' is not a valid float.  The default value of %f will be used.",
                                      PROPERTY_CACHE_RATIO, mProps.getProperty(PROPERTY_CACHE_RATIO), DEFAULT_CACHE_RATIO));
        }
        // When caching is disabled, the ratio is reported as 0 regardless of the configured value.
        INDEX_CACHE_RATIO = INDEX_CACHING_ENABLED ? aValue : 0f;

		if (INDEX_CACHING_ENABLED) {
			// Truncated to whole bytes. For example, a Memory.max() of 4 GiB (4294967296) with
			// ratio 0.5 gives 2147483648.
			INDEX_CACHE_SIZE = (long) (Memory.max() * INDEX_CACHE_RATIO);
		}
		else {
			INDEX_CACHE_SIZE = 0;
		}

		// set up the new options
		Options aOptions = Options.create();
		aOptions.set(BACKUP_DIR, mProps.getProperty(PROPERTY_BACKUP_DIR, null));
		aOptions.set(EXPORT_DIR, mProps.getProperty(PROPERTY_EXPORT_DIR, null));
		// The fallback key here is databaseConnectionTimeoutInMs, not the properties key. The
		// final default is 1 hour, which is 3600000 ms.
		aOptions.set(DATABASE_CONNECTION_AUTO_TIMEOUT_MS,
		             mProps.getPropertyAsLong(PROPERTY_DB_CONNECTION_TIMEOUT_MS,
		                                      SystemUtil.getPropertyAsLong("databaseConnectionTimeoutInMs",
		                                                                   DEFAULT_DB_CONNECTION_TIMEOUT)));

		// off heap is only enabled when it is available and not disabled by the properties
		aOptions.set(ENABLE_OFFHEAP,
		             com.selrobex.common.memory.Memory.isOffHeapAvailable() && mProps.getPropertyAsBoolean(
		                     PROPERTY_ENABLE_OFFHEAP, ENABLE_OFFHEAP.getDefaultValue()));
		// Options cannot be changed after construction through the value returned by get(Option).
		mOptions = Options.unmodifiable(aOptions);

		WALDO_INDEXING_PERFORM_DESCRIBE = mProps.getPropertyAsBoolean(PROPERTY_WALDO_INDEXING_PERFORM_DESCRIBE, false);
		LEADING_WILDCARD_SEARCH_ENABLED = mProps.getPropertyAsBoolean(PROPERTY_LEADING_WILDCARD_SEARCH_ENABLED, false);

		// The defaults are 3 parser threads and 4 processor threads when neither the file nor
		// SystemUtil supplies a value.
		LOAD_PARSER_COUNT = mProps.getPropertyAsInt(PROPERTY_LOAD_PARSER_COUNT,
		                                            SystemUtil.getPropertyAsInt(PROPERTY_LOAD_PARSER_COUNT, 3));
		LOAD_PROCESSOR_COUNT = mProps.getPropertyAsInt(PROPERTY_LOAD_PROCESSOR_COUNT,
		                                               SystemUtil.getPropertyAsInt(PROPERTY_LOAD_PROCESSOR_COUNT, 4));

		QUERY_ALL_CONTEXTS = mProps.getPropertyAsBoolean(PROPERTY_QUERY_ALL_GRAPHS, false);
		// Unlike most settings, there is no SystemUtil fallback. The "5m" default goes through the
		// same Duration.valueOf parse as a configured value.
		QUERY_TIMEOUT = getPropertyAsDuration(PROPERTY_QUERY_TIMEOUT, DEFAULT_QUERY_TIMEOUT);

		LOGGING_CONNECTION_EVENT_ENABLED = mProps.getPropertyAsBoolean(LOG_CONNECTION_EVENTS, true);
		// Start/end events need both flags. When connection events are off, the start/end key is
		// not consulted.
		LOGGING_CONNECTION_START_END_EVENTS_ENABLED = LOGGING_CONNECTION_EVENT_ENABLED &&
                                                    mProps.getPropertyAsBoolean(LOG_CONNECTION_BOUNDRY_EVENTS, true);
		ASYNC_FILE_FLUSH = mProps.getPropertyAsBoolean(PROPERTY_FILE_FLUSH_ASYNC, true);

    PASSWORD_LENGTH_MIN = mProps.getPropertyAsInt(PROPERTY_PASSWORD_LENGTH_MIN, DEFAULT_PASSWORD_LENGTH_MIN);
    PASSWORD_LENGTH_MAX = mProps.getPropertyAsInt(PROPERTY_PASSWORD_LENGTH_MAX, DEFAULT_PASSWORD_LENGTH_MAX);
    PASSWORD_REGEX = mProps.getProperty(PROPERTY_PASSWORD_REGEX, DEFAULT_PASSWORD_REGEX);

    List<String> aAllowedOrigins = mProps.getPropertyAsList(PROPERTY_ALLOWED_ORIGINS);
    // A null or empty list becomes an empty list. The copy keeps later changes to the source list
    // out of the configuration. This field is static, so each construction overwrites it for all
    // instances.
    CORS_ALLOWED_ORIGINS = (aAllowedOrigins == null || aAllowedOrigins.isEmpty())
                           ? ImmutableList.<String>of()
                           : ImmutableList.copyOf(aAllowedOrigins);

		// The guard skips building the log arguments when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Caching '{}' with JVM memory ratio {}", INDEX_CACHING_ENABLED, INDEX_CACHE_RATIO);
			LOGGER.debug("Query all contexts mode is {}.", QUERY_ALL_CONTEXTS ? "enabled" : "disabled");
			LOGGER.debug("Async persist is {}.", ASYNC_FILE_FLUSH ? "enabled" : "disabled");
		}
	}

	/**
	 * Return the singleton configuration for Drasator
	 *
	 * @return the singleton configuration
	 * @deprecated Use an {@link Inject}ed {@link DrasatorConfiguration} instance
	 */
	@Deprecated
	public static DrasatorConfiguration get() {
		// This instance was built at class initialization from the home directory resolved by the
		// private constructor. It does not reflect any injected instance.
		return INSTANCE;
	}

	/**
	 * Return the option of the specified name, or the default value if not specified
	 */
	public <V> V get(Option<V> theOption) {
		// Unset options return the Option's default value.
		return mOptions.get(theOption);
	}

	/**
	 * Return the string for the requested property, or <code>null</code> if it does not exist
	 */
	public String getProperty(String theKey) {
		return mProps.getProperty(theKey);
	}

	/**
	 * Return the string for the requested property, or <code>theDefault</code> if it does not exist
	 */
	public String getProperty(String theKey, String theDefault) {
		return mProps.getProperty(theKey, theDefault);
	}

	/**
	 * Return the boolean value for the requested property, or <code>theDefault</code> if it does not exist
	 */
	public boolean getPropertyAsBoolean(String theKey, boolean theDefault) {
		return mProps.getPropertyAsBoolean(theKey, theDefault);
	}

	/**
	 * Return the int value for the requested property, or <code>theDefault</code> if it does not exist
	 */
	public int getPropertyAsInt(String theKey, int theDefault) {
		return mProps.getPropertyAsInt(theKey, theDefault);
	}

	/**
	 * Return the long value for the requested property, or <code>theDefault</code> if it does not exist
	 */
	public long getPropertyAsLong(String theKey, long theDefault) {
		return mProps.getPropertyAsLong(theKey, theDefault);
	}

	/**
	 * Return the duration for the requested property, or the duration parsed from <code>theDefault</code> if it does not exist
	 */
	public Duration getPropertyAsDuration(String theKey, String theDefault) {
		// A configured value and the default string are parsed the same way.
		String theValue = mProps.getProperty(theKey, theDefault);
		return Duration.valueOf(theValue);
	}

	/**
	 * Return a <b>copy</b> of the currently loaded properties
	 */
	public EnhancedProperties asProperties() {
		// Changes a caller makes to the copy do not affect this configuration.
		return mProps.copy();
	}

	/**
	 * Returns <code>true</code> if the property requested was specified
	 */
	public boolean contains(String theKey) {
		return mProps.containsKey(theKey);
	}

	/**
	 * Return the file specified by argument; if the argument represents an absolute path (after substituting
	 * ${DRASATOR_HOME}) then it is that file.  Otherwise it is the given path relative to the home directory
	 *
	 * @param theHome           The home directory
	 * @param theFile           The file to be used
	 */
	public static File getDirectory(final File theHome, final String theFile) {
		// With a home of /opt/drasator, "${DRASATOR_HOME}/backup" becomes /opt/drasator/backup. That
		// path is absolute, so it is returned as is.
		String aPath = theFile.replace("${DRASATOR_HOME}", theHome.getAbsolutePath());

		File aPathFile = new File(aPath);

		// A path that is still relative, such as "backup", resolves under the home. With a home of
		// /opt/drasator, that gives /opt/drasator/backup.
		if (aPathFile.isAbsolute()) {
			return aPathFile;
		}

		// too bad, relativize to the home
		return new File(theHome, theFile);
	}
}
