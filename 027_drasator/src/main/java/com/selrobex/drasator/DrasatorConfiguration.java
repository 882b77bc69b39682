package com.selrobex.drasator;

import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Resources2;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.rdf.rio.ExtParserSettings;
import com.selrobex.common.util.EnhancedProperties;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.io.Closeables;
import com.google.common.io.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RioSetting;
import org.openrdf.rio.helpers.BasicParserSettings;
import org.openrdf.rio.helpers.XMLParserSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global Drasator configuration.
 *
 */
public final class DrasatorConfiguration {
	
	/** 
	 * The base URI used for API operations
	 */
	public static final String BASE_URI = "tag:drasator:api:";
	
	/**
	 * The Drasator version.
	 */
	public static final String VERSION;
	
	/**
	 * The Drasator release date, in format YYYYMMDD.
	 */
	public static final String RELEASE_DATE;

    /** The current Drasator installation location. */
    public static final String LOCATION;

	private static final String PROPERTY_CACHE_ENABLED = "cache.enabled";
	
	private static final String PROPERTY_CACHE_RATIO = "cache.ratio";

    private static final String LOG_CONNECTION_EVENTS = "logging.connection.events.enabled";

    private static final String LOG_CONNECTION_BOUNDRY_EVENTS = "logging.connection.startend.events.enabled";
	
	/**
	 * Whether or not leading wildcard searches are allowed when using the full text index.
	 */
	public static final String PROPERTY_LEADING_WILDCARD_SEARCH_ENABLED = "leading.wildcard.search.enabled";
	
	public static final String PROPERTY_ROTATE_OLD_TX_LOGS = "rotate.old.tx.logs";
	
	private static final String PROPERTY_DB_CONNECTION_TIMEOUT_MS = "database.connection.timeout.ms";
	
	private static final String PROPERTY_HTTP_MAX_CONNECTIONS = "http.max.connections";

	private static final String PROPETY_BNODES_PRESERVE_ID = "bnodes.preserve.id";
	
	private static final String PROPERTY_HTTP_MAX_GET_QUERY_LENGTH = "http.max.get.query.length";
	
	private static final String PROPERTY_LOAD_PROGRESS_MONITOR = "load.progress.monitor";
	
	private static final String PROPERTY_LOAD_PARSER_COUNT = "load.parser.count";
	
	private static final String PROPERTY_LOAD_PROCESSOR_COUNT = "load.processor.count";
	
	private static final String PROPERTY_QUERY_ALL_GRAPHS = "query.all.graphs";
	
	private static final String PROPERTY_QUERY_TIMEOUT = "query.timeout";
	
	private static final String PROPERTY_FILE_FLUSH_ASYNC = "file.flush.async";
    
    private static final String PROPERTY_WALDO_INDEXING_PERFORM_DESCRIBE = "waldo.describe.during.indexing";
	
	private static String DRASATOR_HOME = null;

    /**
     * Not final, unlike the other settings. DrasatorParserConfig reads it live, so assigning it at
     * runtime switches strict parsing on or off.
     */
    public boolean STRICT_PARSING;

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
	 * The database connection timeout, in milliseconds.
	 */
	public final long DATABASE_CONNECTION_AUTO_TIMEOUT_MS;
	
	public final int HTTP_MAX_CONNECTIONS;
	
	public final int HTTP_MAX_HTTP_GET_QUERY_LENGTH;
	
	private static final int DEFAULT_MAX_HTTP_CONNECTIONS = 200;
	
	private static final int DEFAULT_MAX_HTTP_GET_QUERY_LENGTH = 2000;
	
	private static final long DEFAULT_DB_CONNECTION_TIMEOUT = TimeUnit.HOURS.toMillis(1);

    /** The ratio of the JVM heap size that should be used for caching. */
	public final float INDEX_CACHE_RATIO;
	
	/**
	 * The default cache ratio is 50% of the JVM max memory.
	 */
	private static final float DEFAULT_CACHE_RATIO = 0.5f;
	
	/**
	 * Whether index caching is enabled or disabled.  Caching is <b>enabled</b> by
	 * default.
	 */
	public final boolean INDEX_CACHING_ENABLED;

    /** The size of the index cache. */
	public final long INDEX_CACHE_SIZE;
	
	public final boolean WALDO_INDEXING_PERFORM_DESCRIBE;
	
	private final EnhancedProperties mProps;

    public final boolean LOGGING_CONNECTION_EVENT_ENABLED;

    public final boolean LOGGING_CONNECTION_START_END_EVENTS_ENABLED;

    public final boolean ASYNC_FILE_FLUSH;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorConfiguration.class);

	private final Options mOptions = Options.create();
	
	static {
		final String[] versionInfo = getVersionInfo();
		
		VERSION = versionInfo[0];
		
		// The release date comes from version.properties, or from its fallback.
		RELEASE_DATE = versionInfo[1];

        // The install location defaults to the working directory when drasator.install.location is
        // not set.
        LOCATION = SystemUtil.getProperty("drasator.install.location", System.getProperty("user.dir"));
	}

	private DrasatorConfiguration() {
		// If the file is absent, the properties are empty, so every setting falls back to a system
		// property or its built-in default.
		this(propsFromFile(new File(getHome(), "drasator.properties")));
	}

	/**
	 * Helper to get the version information from the version.properties file in the classpath. If
	 * for some reason the version.properties file could not be found or read, this method returns
	 * Drasator version 1.0.0, released 20100801.
	 * 
	 * @return an array containing the version information taken from the classpath version.properties. The first
	 * element is the version string, and the second element is the release date.
	 */
	private static String[] getVersionInfo() {
		// These fallbacks are returned unchanged when version.properties is missing or cannot be
		// read.
		String[] info = new String[2];
		
		info[0] = "1.0.0";
		info[1] = "20100801";
		
		try {
			URL versionURL = Resources2.getResource(DrasatorConfiguration.class, "version.properties");
			
			if (versionURL != null) {
				EnhancedProperties props = new EnhancedProperties(Resources.newInputStreamSupplier(versionURL).getInput());
				
				info[0] = props.getProperty("project.version", "1.0.0");
				info[1] = props.getProperty("project.release", "20100801");
			}
		}
		catch (IOException e) {
			// IGNORED
		}
		
		return info;
	}
	
	private static EnhancedProperties propsFromFile(final File theFile) {
		EnhancedProperties props = new EnhancedProperties();
		InputStream is = null;

		try {
            // A missing file is not an error and logs nothing. Only a failure while reading it is
            // logged.
            if (theFile.exists()) {
			    is = new FileInputStream(theFile);

			    props.load(is);
            }
		}
		catch (IOException e) {
			LOGGER.warn("Could not read Drasator configuration", e);
		}
		finally {
			Closeables.closeQuietly(is);
		}
		
		return props;
	}

	public DrasatorConfiguration(EnhancedProperties theProps) {
		mProps = theProps;

        // The lookup order is the properties file key, then a differently named system property,
        // then the default of one hour (3,600,000 ms).
        DATABASE_CONNECTION_AUTO_TIMEOUT_MS = mProps.getPropertyAsLong(PROPERTY_DB_CONNECTION_TIMEOUT_MS,
                                                                       SystemUtil.getPropertyAsLong("databaseConnectionTimeoutInMs",
                                                                                                    DEFAULT_DB_CONNECTION_TIMEOUT));

        // Here the system property uses the same key as the file.
        INDEX_CACHING_ENABLED = mProps.getPropertyAsBoolean(PROPERTY_CACHE_ENABLED, SystemUtil.getPropertyAsBoolean(PROPERTY_CACHE_ENABLED, true));

        float value = DEFAULT_CACHE_RATIO;

        try {
            // Only this parse is guarded. A malformed ratio leaves value at 0.5, while a malformed
            // int or boolean elsewhere is handled by EnhancedProperties alone.
            value = mProps.getPropertyAsFloat(PROPERTY_CACHE_RATIO, SystemUtil.getPropertyAsFloat(PROPERTY_CACHE_RATIO, DEFAULT_CACHE_RATIO));
        } catch (NumberFormatException e) {
            System.err.println(String.format("There was an error parsing the value of 'cache.ratio' the number format '%s' is not a valid float.  " +
                    "The default value of %f will be used.", mProps.getProperty(PROPERTY_CACHE_RATIO), DEFAULT_CACHE_RATIO));
        }

        // With caching disabled, the ratio is forced to 0 whatever was configured, and the debug
        // log shows 0.
        INDEX_CACHE_RATIO = (INDEX_CACHING_ENABLED) ? value : 0;
        
        if (INDEX_CACHING_ENABLED) {
            // The cast truncates. For example, a 4 GiB max heap with a 0.5 ratio gives
            // 2,147,483,648 bytes.
            INDEX_CACHE_SIZE = (long) (Memory.max() * INDEX_CACHE_RATIO);
        }
        else {
            INDEX_CACHE_SIZE = 0;
        }

        WALDO_INDEXING_PERFORM_DESCRIBE = mProps.getPropertyAsBoolean(PROPERTY_WALDO_INDEXING_PERFORM_DESCRIBE, false);

        LEADING_WILDCARD_SEARCH_ENABLED = mProps.getPropertyAsBoolean(PROPERTY_LEADING_WILDCARD_SEARCH_ENABLED, false);
        
        CHECK_LITERALS_ON_INSERT = mProps.getPropertyAsBoolean("strict.literals", true);

        STRICT_PARSING = mProps.getPropertyAsBoolean("strict.parsing", SystemUtil.getPropertyAsBoolean("strictParsing", true));

        PRESERVE_BNODE_IDS = mProps.getPropertyAsBoolean(PROPETY_BNODES_PRESERVE_ID, true);
        
        HTTP_MAX_CONNECTIONS = mProps.getPropertyAsInt(PROPERTY_HTTP_MAX_CONNECTIONS,
                                  SystemUtil.getPropertyAsInt("max.http.connections", DEFAULT_MAX_HTTP_CONNECTIONS));

        HTTP_MAX_HTTP_GET_QUERY_LENGTH = mProps.getPropertyAsInt(PROPERTY_HTTP_MAX_GET_QUERY_LENGTH,
                SystemUtil.getPropertyAsInt("max.http.get.query.length", DEFAULT_MAX_HTTP_GET_QUERY_LENGTH));

        LOAD_PROGRESS_MONITOR = mProps.getPropertyAsBoolean(PROPERTY_LOAD_PROGRESS_MONITOR, SystemUtil.getPropertyAsBoolean("loadProgressMonitor", true));

        LOAD_PARSER_COUNT = mProps.getPropertyAsInt(PROPERTY_LOAD_PARSER_COUNT, 3);
        
        LOAD_PROCESSOR_COUNT = mProps.getPropertyAsInt(PROPERTY_LOAD_PROCESSOR_COUNT, 4);

        QUERY_ALL_CONTEXTS = mProps.getPropertyAsBoolean(PROPERTY_QUERY_ALL_GRAPHS, false);
        
        // The default goes through the same parsing as a configured value, so "5m" becomes a
        // Duration here.
        QUERY_TIMEOUT = getPropertyAsDuration(PROPERTY_QUERY_TIMEOUT, DEFAULT_QUERY_TIMEOUT);

        LOGGING_CONNECTION_EVENT_ENABLED = mProps.getPropertyAsBoolean(LOG_CONNECTION_EVENTS, true);
        // Start/end events are logged only when connection events are also enabled. Turning off
        // the general flag silences both.
        LOGGING_CONNECTION_START_END_EVENTS_ENABLED = LOGGING_CONNECTION_EVENT_ENABLED
                                                      && mProps.getPropertyAsBoolean(LOG_CONNECTION_BOUNDRY_EVENTS, true);
        
        ASYNC_FILE_FLUSH = mProps.getPropertyAsBoolean(PROPERTY_FILE_FLUSH_ASYNC, true);

        if (LOGGER.isDebugEnabled()) {
        	LOGGER.debug("Caching '{}' with JVM memory ratio {}", INDEX_CACHING_ENABLED, INDEX_CACHE_RATIO);
        	LOGGER.debug("Query all contexts mode is {}.", (QUERY_ALL_CONTEXTS ? "enabled" : "disabled"));
        	LOGGER.debug("Strict parsing is {}.", (STRICT_PARSING ? "enabled" : "disabled"));
            LOGGER.debug("Check literals on insert is {}.", (CHECK_LITERALS_ON_INSERT ? "enabled" : "disabled"));
        	LOGGER.debug("HTTP Configuration of {} max connections.", HTTP_MAX_CONNECTIONS);
        	// Queries longer than this are sent with HTTP POST instead of GET.
        	LOGGER.debug("Threshold for sending queries with HTTP POST rather than GET is {}", HTTP_MAX_HTTP_GET_QUERY_LENGTH);
        	LOGGER.debug("Async persist is {}.", (ASYNC_FILE_FLUSH ? "enabled" : "disabled"));
        }
	}

	public static DrasatorConfiguration get() {
		return INSTANCE;
	}

	/**
	 * Get the home directory of the Drasator installation.  This may or may not be the location of where
	 * the actual Drasator binaries are located for the intallation itself, it is simply the directory of
	 * primary concern to the installation.
	 * 
	 * @return the location of the home directory for the Drasator installation
	 */
	public static String getHome() {
		// The home is resolved once and cached. The order is the drasator.home system property,
		// then the DRASATOR_HOME environment variable, then user.dir. Later changes to any of them
		// are ignored.
		if (DRASATOR_HOME == null) {
			DRASATOR_HOME = System.getProperty("drasator.home") != null
						 ? System.getProperty("drasator.home")
						 : System.getenv("DRASATOR_HOME") != null
						 ? System.getenv("DRASATOR_HOME")
						 : System.getProperty("user.dir");
		}
		return DRASATOR_HOME;
	}

	public String getProperty(final String theKey) {
		return mProps.getProperty(theKey);
	}

	/**
	 * Returns the value for the key {@code theKey} or {@code theDefault} if
	 * there is no value set for the key.
	 * 
	 * @param theKey
	 * @param theDefault
	 * @return
	 */
	public String getProperty(final String theKey, final String theDefault) {
		return mProps.getProperty(theKey, theDefault);
	}

	/**
	 * Attempts to parse the value found using {@code theKey} as a boolean. If a valid boolean can not be
	 * parsed from the value, then {@code theDefault} will be returned.
	 * 
	 * @param theKey
	 * @param theDefault
	 * @return
	 */
	public boolean getPropertyAsBoolean(final String theKey, final boolean theDefault) {
		return mProps.getPropertyAsBoolean(theKey, theDefault);
	}
	
	/**
	 * Attempts to parse the value found using {@code theKey} as an int. If not found, or the value stored for that
	 * key can not be parsed into a int, then {@code theDefault} is returned.
	 * 
	 * @param theKey
	 * @param theDefault
	 * @return
	 */
	public int getPropertyAsInt(final String theKey, final int theDefault) {
		return mProps.getPropertyAsInt(theKey, theDefault);
	}
	
	/**
	 * Attempts to parse the value for {@code theKey} as a duration into a {@code Duration} object. If
	 * it was not specified in these properties, then {@code theDefault} is parsed and returned.
	 *  
	 * @param theKey the property key to be parsed as a duration
	 * @param theDefault the default value for the {@code Duration}
	 * @return the parsed {@code Duration} object.
	 */
	public Duration getPropertyAsDuration(final String theKey, final String theDefault) {
		// If the key is absent, theDefault itself is parsed, so it must be a valid duration
		// string.
		String theValue = mProps.getProperty(theKey, theDefault);
		return Duration.valueOf(theValue);
	}

	public EnhancedProperties asProperties() {
		// This returns a copy, so changes made by callers do not reach this configuration.
		return mProps.copy();
	}

	public boolean contains(final String theKey) {
		return mProps.containsKey(theKey);
	}

	public static ParserConfig getDefaultParserConfig() {
		ParserConfig parserConfig = new DrasatorParserConfig();
		// Literal values are kept as written rather than rewritten to a canonical form.
		parserConfig.set(BasicParserSettings.NORMALIZE_DATATYPE_VALUES, false);

		// Ensure that unknown data-types and languages are not considered fatal errors
		Set<RioSetting<?>> nonFatalErrors = Sets.<RioSetting<?>>newHashSet(
			BasicParserSettings.FAIL_ON_UNKNOWN_DATATYPES,
			BasicParserSettings.FAIL_ON_UNKNOWN_LANGUAGES
		);

		// FAIL_ON_UNKNOWN_DATATYPES and FAIL_ON_UNKNOWN_LANGUAGES are also strict settings, so
		// strict parsing still turns them on. Listing them here makes those failures non-fatal.
		parserConfig.setNonFatalErrors(nonFatalErrors);

        // This goes through get(), so it throws if called while INSTANCE is still being built,
        // since INSTANCE is null until its constructor returns.
        parserConfig.set(BasicParserSettings.PRESERVE_BNODE_IDS, DrasatorConfiguration.get().PRESERVE_BNODE_IDS);

		// Relative URIs in parsed data resolve against the API base URI "tag:drasator:api:".
		parserConfig.set(ExtParserSettings.BASE_URI, BASE_URI);

		return parserConfig;
	}

	private static final class DrasatorParserConfig extends ParserConfig {

		private static final ImmutableSet<RioSetting<?>> STRICT_SETTINGS = ImmutableSet.<RioSetting<?>>of(
			// Basic settings
			BasicParserSettings.FAIL_ON_UNKNOWN_DATATYPES,
			BasicParserSettings.FAIL_ON_UNKNOWN_LANGUAGES,
			BasicParserSettings.VERIFY_DATATYPE_VALUES,
			BasicParserSettings.VERIFY_LANGUAGE_TAGS,
			BasicParserSettings.VERIFY_RELATIVE_URIS,

			// XML settings
			XMLParserSettings.FAIL_ON_DUPLICATE_RDF_ID,
			XMLParserSettings.FAIL_ON_INVALID_NCNAME,
			XMLParserSettings.FAIL_ON_INVALID_QNAME,
			XMLParserSettings.FAIL_ON_NON_STANDARD_ATTRIBUTES,
			XMLParserSettings.FAIL_ON_MISMATCHED_TAGS,
			XMLParserSettings.FAIL_ON_SAX_NON_FATAL_ERRORS
		);

		@Override
		public <T> T get(final RioSetting<T> theSetting) {
			if (STRICT_SETTINGS.contains(theSetting)) {
				// Every strict setting is answered from STRICT_PARSING, whatever value was set on
				// this config. Because the field is read on each call, changing STRICT_PARSING
				// later also changes parsers built from earlier configs.
				return (T) Boolean.valueOf(DrasatorConfiguration.get().STRICT_PARSING);
			}
			else {
				return super.get(theSetting);
			}
		}
	}

	/**
	 * This must stay the last static field. Static initializers run in textual order, and the
	 * constructor relies on LOGGER, the version fields and the explicit DRASATOR_HOME = null having
	 * already run. Moved higher, LOGGER would be null during construction, or the null initializer
	 * would wipe the home that getHome() cached.
	 */
	private static final DrasatorConfiguration INSTANCE = new DrasatorConfiguration();
}
