package com.selrobex.drasator;

import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Durations;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.OptionFunction;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.memory.MemoryConfiguration;
import com.selrobex.common.memory.MemoryInfo;
import com.selrobex.common.memory.PredefinedMemoryRatio;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.memory.MemoryManagement;
import com.selrobex.drasator.db.DatabaseOptions;
import com.google.common.base.Enums;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.io.Closeables;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Represents the configuration props passed to the Drasator server.</p>
 */
@Singleton
public final class DrasatorConfiguration implements OptionFunction {

	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorConfiguration.class);

	/**
	 * Registry of every option made through createOption, keyed by name. It must stay declared
	 * above the first createOption call: static fields initialise in textual order, so an option
	 * created earlier would find this map still null.
	 */
	private static final Map<String, Option> OPTIONS = Maps.newHashMap();

	/**
	 * Creates an option and registers it by name. A second option with the same name replaces the
	 * first in the registry, so only the later one is filled from the properties file by
	 * getFromProps; the earlier object still works but keeps its default there.
	 */
	public static <T> Option<T> createOption(String theName, T theDefault) {
		Option<T> aOption = Option.create(theName, theDefault);
		Object aPrev = OPTIONS.put(theName, aOption);
		if(aPrev != null) {
			LOGGER.warn("Multiple configuration options defined with the same name: {}", theName);
		}
		return aOption;
	}

	public static final String LOCATION = SystemUtil.getProperty("drasator.install.location", System.getProperty("user.dir"));

	private static final String PROPERTY_AUTO_UPGRADE = "upgrade.automatic";

	/** If enabled, Drasator will log connection events to the Drasator log. */
	private static final String LOG_CONNECTION_EVENTS = "logging.connection.events.enabled";

	/** If enabled, Drasator will log connection start/end boundary events to the Drasator log. */
	private static final String LOG_CONNECTION_BOUNDRY_EVENTS = "logging.connection.startend.events.enabled";

	/**
	 * Boolean property that defines whether or not to rotate the old tx logs.  The default value is false.
	 */
	public static final Option<Boolean> PROPERTY_ROTATE_OLD_TX_LOGS = createOption("rotate.old.tx.logs", false);

	/**
	 * @see DatabaseOptions#CONNECTION_TIMEOUT
	 */
	private static final String PROPERTY_DB_CONNECTION_TIMEOUT = DatabaseOptions.CONNECTION_TIMEOUT.getName();

	/**
	 * @see DatabaseOptions#QUERY_ALL_GRAPHS
	 */
	private static final String PROPERTY_QUERY_ALL_GRAPHS = DatabaseOptions.QUERY_ALL_GRAPHS.getName();

	/**
	 * Shares its key with the database-level query timeout, so one entry in drasator.properties
	 * sets both.
	 */
	private static final String PROPERTY_QUERY_TIMEOUT = DatabaseOptions.QUERY_TIMEOUT.getName();

	private static final String PROPERTY_QUERY_TIMEOUT_OVERRIDE = "query.timeout.override.enabled";

	/**
	 * The directory where backups are written
	 */
	private static final String PROPERTY_BACKUP_DIR = "backup.dir";

	/**
	 * The property controlling where backup archives are written
	 */
	public static final String PROPERTY_BACKUP_LOCATION = "backup.location";

	/**
	 * List of databases to automatically restore
	 */
	public static final String PROPERTY_AUTO_RESTORE_DB = "backup.autorestore.dbnames";

	/**
	 * A flag for automatically restoring databases on failure.
	 */
	public static final String PROPERTY_AUTO_RESTORE_FAILURES = "backup.autorestore.onfailure";

	/**
	 * The directory where exports are written
	 */
	private static final String PROPERTY_EXPORT_DIR = "export.dir";

	/**
	 * The directory where spilled records are written
	 */
	private static final String PROPERTY_SPILLING_DIR = "spilling.dir";
	private static final String PROPERTY_SPILLING_MAX_FILE_LENGTH = "spilling.max.file.length";

	private static final String PROPERTY_PASSWORD_LENGTH_MIN = "password.length.min";

	private static final String PROPERTY_PASSWORD_LENGTH_MAX = "password.length.max";

	private static final String PROPERTY_PASSWORD_REGEX = "password.regex";

	/**
	 * A managed pool for Java heap
	 */
	private static final String PROPERTY_HEAP_POOL_SIZE = "memory.managed.heap";
	/**
	 * A managed pool for Native memory
	 */
	private static final String PROPERTY_NATIVE_POOL_SIZE = "memory.managed.direct";

	/**
	 * The memory management mode
	 */
	static final String PROPERTY_MEMORY_MANAGEMENT = "memory.management";
	/**
	 * Predefined memory ratio mode
	 */
	static final String PROPERTY_MEMORY_MODE = "memory.mode";

	private static final String PROPERTY_MEMORY_HEAP_RESERVE = "memory.heap.reserve";
	private static final String PROPERTY_MEMORY_DIRECT_RESERVE = "memory.direct.reserve";
	private static final String PROPERTY_MEMORY_NATIVE_RESERVE = "memory.native.reserve";
	private static final String PROPERTY_OS_RESERVED_MEMORY_FRAC = "memory.os.reserve.fraction";

	/**
	 * frequency of checking memory utilization and reporting it
	 * in millisecs
	 */
	private static final String PROPERTY_MEMORY_MONITOR_INTERVAL = "memory.monitor.interval";
	/**
	 * report memory utilization when it is reaching that fraction
	 */
	private static final String PROPERTY_MEMORY_MONITOR_REPORT_THRESHOLD = "memory.monitor.report.threshold";

	/**
	 * Core pool size of Drasator thread pool that is used for user tasks
	 */
	private static final String PROPERTY_THREAD_POOL_USER_SIZE = "thread.pool.user.size";

	/**
	 * Core pool size of Drasator thread pool that is used for system tasks
	 */
	private static final String PROPERTY_THREAD_POOL_ADMIN_SIZE = "thread.pool.admin.size";

	private static final String PROPERTY_GRAPH_STORE_POST_EXISTS = "graph.store.post.exists";

	public static final String PROPERTY_KRB5_KEYTAB = "krb5.keytab";

	public static final String PROPERTY_KRB5_PRINCIPAL_NAME = "krb5.principal";

	public static final String PROPERTY_KRB5_DEBUG_MODE = "krb5.debug";

	/**
	 * Property name to set the regex that should be applied to translate fully qualified kerberos usernames
	 */
	public static final String PROPERTY_KRB5_USERNAME_TRANSLATION = "krb5.user.translation.regex";

	/**
	 * Security config property name with values of space separated principals who should be admin users
	 */
	public static final String PROPERTY_KRB5_ADMIN_PRINCIPAL = "krb5.admin.principal";

	public static final String PROPERTY_SECURITY_DISABLE_PASSWORD = "security.disable.password";

	public static final String PROPERTY_LICENSE_FILE = "license.file";

	public static final String PROPERTY_DRASATOR_PROPERTIES_FILE = "drasator.properties.file";

	public static final String ENV_DRASATOR_PROPERTIES_FILE = "DRASATOR_PROPERTIES";

	public static final Option<Duration> QUERY_TIMEOUT = createOption(PROPERTY_QUERY_TIMEOUT, new Duration(5, TimeUnit.MINUTES));

	public static final Option<Boolean> QUERY_TIMEOUT_OVERRIDE = createOption(PROPERTY_QUERY_TIMEOUT_OVERRIDE, true);

	public static final String PROPERTY_ALLOWED_ORIGINS = "cors.allowed.origins";

	public static final Option<Boolean> STRICT_PARSING = createOption(DatabaseOptions.STRICT_PARSING.getName(), true);

	public static final Option<Boolean> PROPERTY_PATH_CONTEXTS = createOption(DatabaseOptions.PROPERTY_PATH_CONTEXTS.getName(), false);

	public static final Option<Boolean> GRAPH_STORE_POST_EXISTS = createOption(PROPERTY_GRAPH_STORE_POST_EXISTS, false);

	public static final Option<Duration> DATABASE_CONNECTION_TIMEOUT = createOption(PROPERTY_DB_CONNECTION_TIMEOUT, new Duration(10, TimeUnit.MINUTES));

	/**
	 * Enable/Disable Connection Event Logging
	 */
	public static final Option<Boolean> LOGGING_CONNECTION_EVENT_ENABLED = createOption(LOG_CONNECTION_EVENTS, true);

	public static final Option<Boolean> LOGGING_CONNECTION_START_END_EVENTS_ENABLED = createOption(LOG_CONNECTION_BOUNDRY_EVENTS, true);

	public static final int DEFAULT_PASSWORD_LENGTH_MIN = 4;

	public static final Option<Integer> PASSWORD_LENGTH_MIN = createOption(PROPERTY_PASSWORD_LENGTH_MIN, DEFAULT_PASSWORD_LENGTH_MIN);

	public static final int DEFAULT_PASSWORD_LENGTH_MAX = 1024;

	public static final Option<Integer> PASSWORD_LENGTH_MAX = createOption(PROPERTY_PASSWORD_LENGTH_MAX, DEFAULT_PASSWORD_LENGTH_MAX);

	/**
	 * Accepts one or more word characters or any of @#$%!&.
	 */
	public static final String DEFAULT_PASSWORD_REGEX = "[\\w@#$%!&]+";

	public static final Option<String> PASSWORD_REGEX = createOption(PROPERTY_PASSWORD_REGEX, DEFAULT_PASSWORD_REGEX);

	/**
	 * Its real value is always set by getFromProps from a comma-style list property, never by the
	 * generic string parse.
	 */
	static Option<List<String>> CORS_ALLOWED_ORIGINS = createOption(PROPERTY_ALLOWED_ORIGINS, ImmutableList.of());

	public static final Option<Boolean> AUTO_RESTORE_FAILURES = createOption(PROPERTY_AUTO_RESTORE_FAILURES, false);

	public static final Option<String> AUTO_RESTORE_DB = createOption(PROPERTY_AUTO_RESTORE_DB, null);

	public static final Option<String> BACKUP_DIR = createOption(PROPERTY_BACKUP_DIR, ".backup");

	public static final Option<String> BACKUP_LOCATION = createOption(PROPERTY_BACKUP_LOCATION, null);

	public static final Option<String> EXPORT_DIR = createOption(PROPERTY_EXPORT_DIR, ".exports");

	public static final Option<String> SPILLING_DIR = createOption(PROPERTY_SPILLING_DIR, ".spilling");

	public static final Option<String> SPILLING_MAX_FILE_LENGTH = createOption(PROPERTY_SPILLING_MAX_FILE_LENGTH, "10g");

	static final Option<String> RESERVED_HEAP_SIZE = createOption(PROPERTY_MEMORY_HEAP_RESERVE, null);

	static final Option<String> RESERVED_NATIVE_SIZE = createOption(PROPERTY_MEMORY_NATIVE_RESERVE, null);

	static final Option<String> MANAGED_HEAP_POOL = createOption(PROPERTY_HEAP_POOL_SIZE, null);

	static final Option<String> MANAGED_NATIVE_POOL = createOption(PROPERTY_NATIVE_POOL_SIZE, null);

	public static final Option<MemoryManagement> MEMORY_MANAGEMENT = createOption(PROPERTY_MEMORY_MANAGEMENT, MemoryManagement.NATIVE);
	public static final Option<PredefinedMemoryRatio> MEMORY_MODE = createOption(PROPERTY_MEMORY_MODE, PredefinedMemoryRatio.DEFAULT);

	static final Option<Long> MEMORY_MONITOR_INTERVAL = createOption(PROPERTY_MEMORY_MONITOR_INTERVAL, Durations.parse("1m"));
	// above 90% - report it
	static final Option<Double> MEMORY_MONITOR_REPORT_THRESHOLD = createOption(PROPERTY_MEMORY_MONITOR_REPORT_THRESHOLD, 0.9);

	/**
	 * Default pool size for user activities
	 */
	static final Option<Integer> THREAD_POOL_USER_SIZE = createOption(PROPERTY_THREAD_POOL_USER_SIZE, Runtime.getRuntime().availableProcessors() * 8);

	/**
	 * Default pool size for admin activities
	 */
	static final Option<Integer> THREAD_POOL_ADMIN_SIZE = createOption(PROPERTY_THREAD_POOL_ADMIN_SIZE, Runtime.getRuntime().availableProcessors() * 16);

	public static final Option<String> KRB5_KEYTAB = createOption(PROPERTY_KRB5_KEYTAB, null);

	public static final Option<String> KRB5_PRINCIPAL_NAME = createOption(PROPERTY_KRB5_PRINCIPAL_NAME, null);

	public static final Option<Boolean> KRB5_DEBUG_MODE = createOption(PROPERTY_KRB5_DEBUG_MODE, false);

	public static final Option<String> KRB5_USERNAME_TRANSLATION = createOption(PROPERTY_KRB5_USERNAME_TRANSLATION, "");

	public static final Option<String> KRB5_ADMIN_PRINCIPAL = createOption(PROPERTY_KRB5_ADMIN_PRINCIPAL, null);

	public static final Option<Boolean> SECURITY_DISABLE_PASSWORD = createOption(PROPERTY_SECURITY_DISABLE_PASSWORD, false);

	static final String PROPERTY_ROCKS_CF_LEVELS = "storage.levels";

	static final String PROPERTY_ROCKS_PARALLELISM = "storage.parallelism";

	static final String PROPERTY_ROCKS_BLOOM_BITS_PER_KEY = "storage.bloom.bitsPerKey";

	static final String PROPERTY_ROCKS_CF_MEMSTORE_SIZE = "storage.memstore.size";

	static final String PROPERTY_ROCKS_MAX_TOTAL_WAL_SIZE = "storage.wal.total.size";

	static final String PROPERTY_ROCKS_BLOCK_SIZE_BYTES = "storage.blockSizeBytes";

	static final String PROPERTY_ROCKS_CACHE_INDEX_BLOCKS = "storage.cacheIndexBlocks";

	static final String PROPERTY_ROCKS_CACHE_STRICT_CAPACITY = "storage.cache.strictCapacity";

	static final String PROPERTY_ROCKS_CACHE_DICT_INDEX_BLOCKS = "storage.cacheDictionaryIndexBlocks";

	static final String PROPERTY_ROCKS_DICTIONARY_CACHE_STRICT_CAPACITY = "storage.dictionaryCache.strictCapacity";

	static final String PROPERTY_ROCKS_CACHE_TXN_INDEX_BLOCKS = "storage.cacheTxnIndexBlocks";

	static final String PROPERTY_ROCKS_TXN_CACHE_STRICT_CAPACITY = "storage.txnCache.strictCapacity";

	static final String PROPERTY_ROCKS_STATISTICS_TIMING = "storage.statistics.timing";

	public static final Option<Integer> ROCKS_CF_LEVELS = createOption(PROPERTY_ROCKS_CF_LEVELS, 5);

	/**
	 * The processor count is read once, when this class is initialised.
	 */
	public static final Option<Integer> ROCKS_PARALLELISM = createOption(PROPERTY_ROCKS_PARALLELISM, Runtime.getRuntime()
		.availableProcessors());

	public static final Option<Integer> ROCKS_BLOOM_BITS_PER_KEY = createOption(PROPERTY_ROCKS_BLOOM_BITS_PER_KEY, 10);

	/**
	 * 64 MiB, i.e. 67,108,864 bytes.
	 */
	public static final Option<Long> ROCKS_CF_MEMSTORE_SIZE = createOption(PROPERTY_ROCKS_CF_MEMSTORE_SIZE, 64L * 1024L * 1024L);

	/**
	 * 10 GiB, i.e. 10,737,418,240 bytes.
	 */
	public static final Option<Long> ROCKS_MAX_TOTAL_WAL_SIZE = createOption(PROPERTY_ROCKS_MAX_TOTAL_WAL_SIZE, 10L * 1024L * 1024L * 1024L);

	/**
	 * 64 KiB, i.e. 65,536 bytes.
	 */
	public static final Option<Long> ROCKS_BLOCK_SIZE_BYTES = createOption(PROPERTY_ROCKS_BLOCK_SIZE_BYTES, 64L * 1024L);

	/**
	 * Drasator shouldn't use the cache to store index blocks (unless specifically enabled). Users are advised to change it only if they know
	 * the RocksDB internal implementation in depth.
	 */
	public static final Option<Boolean> ROCKS_CACHE_INDEX_BLOCKS = createOption(PROPERTY_ROCKS_CACHE_INDEX_BLOCKS, false);

	/**
	 * By default, Drasator stores dictionary index blocks in the same cache as data blocks. Users are advised to change it only if they know
	 * the RocksDB internal implementation in depth.
	 */
	public static final Option<Boolean> ROCKS_CACHE_DICTIONARY_INDEX_BLOCKS = createOption(PROPERTY_ROCKS_CACHE_DICT_INDEX_BLOCKS, true);

	/**
	 * By default, Drasator stores transaction index blocks in the same cache as data blocks. Users are advised to change it only if they know
	 * the RocksDB internal implementation in depth.
	 */
	public static final Option<Boolean> ROCKS_CACHE_TXN_INDEX_BLOCKS = createOption(PROPERTY_ROCKS_CACHE_TXN_INDEX_BLOCKS, true);

	/**
	 * Determines the behavior when the RocksDB cache is full and no entry can be removed due to outstanding references.
	 */
	public static final Option<Boolean> ROCKS_CACHE_STRICT_CAPACITY = createOption(PROPERTY_ROCKS_CACHE_STRICT_CAPACITY, true);

	public static final Option<Boolean> ROCKS_DICTIONARY_CACHE_STRICT_CAPACITY = createOption(PROPERTY_ROCKS_DICTIONARY_CACHE_STRICT_CAPACITY, true);

	public static final Option<Boolean> ROCKS_TXN_CACHE_STRICT_CAPACITY = createOption(PROPERTY_ROCKS_TXN_CACHE_STRICT_CAPACITY, true);

	public static final Option<Boolean> ROCKS_STATISTICS_TIMING = createOption(PROPERTY_ROCKS_STATISTICS_TIMING, false);

	public static final Option<Boolean> ROCKS_CLEAN_DUPLICATE_DATABASES = createOption("storage.clean.duplicate.databases", false);

	public static final Option<Integer> ROCKS_INFO_LOG_LEVEL = createOption("storage.logging.level", 1);

	public static final Option<Long> ROCKS_INFO_LOG_MAX_SIZE = createOption("storage.logging.maxFileSize", 0L);

	public static final Option<Integer> ROCKS_INFO_LOG_KEEP_NUM = createOption("storage.logging.keepFileNum", 7);

	public static final Option<Boolean> ROCKS_ENABLE_SNMP = createOption("storage.starrocks.enable_snmp", false);

	public static final Option<Boolean> ROCKS_ENVOPTIONS_USE_MMAP_READS = createOption("storage.envoptions.use_mmap_reads", false);

	public static final Option<Boolean> ROCKS_ENVOPTIONS_USE_MMAP_WRITES = createOption("storage.envoptions.use_mmap_writes", true);

	public static final Option<Boolean> ROCKS_ENVOPTIONS_USE_DIRECT_READS = createOption("storage.envoptions.use_direct_reads", false);

	public static final Option<Boolean> ROCKS_ENVOPTIONS_USE_DIRECT_WRITES = createOption("storage.envoptions.use_direct_writes", false);

	public static final Option<String> DRASATOR_SERVER_KEY = createOption("drasator.server.key", "server.key");

	public static final Option<String> DRASATOR_FILES_KEYS = createOption("drasator.files.keys", "encryption_keys.txt");

	/**
	 * Controls whether or not query-by-default is at the union-graph level (all graphs) or the default graph. The default is default graph
	 */
	public static final Option<Boolean> QUERY_ALL_CONTEXTS = createOption(PROPERTY_QUERY_ALL_GRAPHS, false);

	public static final Option<Boolean> AUTO_UPGRADE = createOption(PROPERTY_AUTO_UPGRADE, false);

	public static final Option<String> LICENSE_LOCATION = createOption(PROPERTY_LICENSE_FILE, null);

	/**
	 * Hash of the passphrase the server was started with (server start's encryption passphrase); empty if none
	 */
	public static final Option<String> DRASATOR_SERVER_PASSPHRASE = createOption("drasator.server.passphrase", "");

	private final EnhancedProperties mProps;
	private final Options mOptions;
	private final MemoryConfiguration aMemConfig;

	@Inject
	public DrasatorConfiguration(@Named("drasator.home") final File theSystemDir) {
		this(propsFromFile(theSystemDir));
	}

	public DrasatorConfiguration(final File theSystemDir, Options theOptions) {
		// Options passed explicitly take precedence over the file values.
		this(propsFromFile(theSystemDir), theOptions.copy());
		mOptions.setAll(theOptions);
	}

	public DrasatorConfiguration() {
		this(new EnhancedProperties(), Options.create());
	}

	public DrasatorConfiguration(Options theOptions) {
		this(new EnhancedProperties(), theOptions);
	}

	public DrasatorConfiguration(EnhancedProperties theProps) {
		this(theProps, getFromProps(theProps));
	}

	/**
	 * Values from the properties come first and explicit options overwrite them. The memory
	 * configuration is built last because it reads options through get(), which needs mOptions and
	 * mProps assigned.
	 */
	public DrasatorConfiguration(EnhancedProperties theProps, Options theOptions) {
		mProps = theProps;
		mOptions = getFromProps(theProps).setAll(theOptions);
		aMemConfig = initMemoryConfiguration();
	}

	public static EnhancedProperties propsFromFile(File theSystemDir) {
		// Lookup order is the drasator.properties.file system property, then the DRASATOR_PROPERTIES
		// environment variable, then drasator.properties in the home directory. A missing file
		// yields empty properties, so every option takes its default.
		String aPropFilePath = System.getProperty(PROPERTY_DRASATOR_PROPERTIES_FILE, System.getenv(ENV_DRASATOR_PROPERTIES_FILE));
		File aFile;
		if (aPropFilePath != null) {
			aFile = new File(aPropFilePath);
		} else {
			aFile = new File(theSystemDir, "drasator.properties");
		}

		final EnhancedProperties aProps = new EnhancedProperties();

		InputStream aStream = null;
		try {
			if (aFile.exists()) {
				aStream = new FileInputStream(aFile);
				aProps.load(aStream);
			}
		} catch (IOException e) {
			// A read failure is only logged and startup continues with whatever properties were
			// loaded.
			LOGGER.warn("Could not read Drasator configuration", e);
		} finally {
			try {
				// Guava's close accepts a null stream, which is the case when the file did not
				// exist.
				Closeables.close(aStream, false);
			} catch (IOException ex) {
				LOGGER.debug("Failed to close the stream which the DrasatorConfiguration was read from", ex);
			}
		}

		return aProps;
	}

	public static Options getFromProps(EnhancedProperties theProps) {
		Options aOptions = Options.create();
		for (Option aOption : OPTIONS.values()) {
			Object aValue = getFromProps(aOption, theProps);
			// Options that resolve to null, such as those with a null default and no property, are
			// left unset. get() later resolves and caches them one at a time.
			if (aValue != null) {
				aOptions.set(aOption, aValue);
			}
		}

		// The generic per-option parse would store this list option as a raw string. Here it is
		// always replaced by the parsed list, which is empty when the property is missing or
		// blank.
		aOptions.set(CORS_ALLOWED_ORIGINS, allowedOrigins(theProps));

		// Start/end events depend on connection events. The combination "events off, start/end on"
		// is downgraded to both off, with a warning.
		if (!aOptions.is(LOGGING_CONNECTION_EVENT_ENABLED) && aOptions.is(LOGGING_CONNECTION_START_END_EVENTS_ENABLED)) {
			LOGGER.warn("Cannot set {} when {} is not set", LOG_CONNECTION_BOUNDRY_EVENTS, LOGGING_CONNECTION_EVENT_ENABLED);
			aOptions.set(LOGGING_CONNECTION_START_END_EVENTS_ENABLED, false);
		}

		return aOptions;
	}

	/**
	 * Try to read the configuration value defined by the {@code theOption}, falling back to its default value
	 */
	private static <V> V getFromProps(Option<V> theOption, EnhancedProperties theProps) {
		// The option's string form serves as the property key.
		String aOptionName = theOption.toString();

		V aDefaultValue = theOption.getDefaultValue();

		String aValue = theProps.getProperty(aOptionName);

		V aResult = aDefaultValue;

		try {
			if (aValue != null) {
				// The parser is chosen from the runtime type of the default, so an option with a
				// null default is always kept as the raw string. Boolean.parseBoolean never fails:
				// any text other than "true" in any case reads as false.
				if (aDefaultValue instanceof Boolean) {
					aResult = (V) Boolean.valueOf(Boolean.parseBoolean(aValue));
				}
				else if (aDefaultValue instanceof Integer) {
					aResult = (V) Integer.valueOf(Integer.parseInt(aValue));
				}
				else if (aDefaultValue instanceof Long) {
					aResult = (V) Long.valueOf(Long.parseLong(aValue));
				}
				else if (aDefaultValue instanceof Float) {
					aResult = (V) Float.valueOf(Float.parseFloat(aValue));
				}
				else if (aDefaultValue instanceof Double) {
					aResult = (V) Double.valueOf(Double.parseDouble(aValue));
				}
				else if (aDefaultValue instanceof Duration) {
					aResult = (V) Duration.valueOf(aValue);
				}
				else if (aDefaultValue instanceof Enum) {
					// Enum values match after trimming and upper-casing, so " native " selects
					// NATIVE. An unknown name logs a warning and keeps the default.
					final Optional<V> aLookup = Enums.getIfPresent((Class) aDefaultValue.getClass(), aValue.trim().toUpperCase());
					if(aLookup.isPresent()) {
						aResult = aLookup.get();
					}
					else {
						logInvalidValue(aOptionName, aValue, aDefaultValue);
					}
				}
				else if (aDefaultValue instanceof File) {
					aResult = (V) new File(aValue);
				}
				else {
					// Strings and any other default type receive the raw property text
					// unconverted.
					aResult = (V) aValue;
				}
			}
		}
		catch(Exception e) {
			logInvalidValue(aOptionName, aValue, aDefaultValue);
			aResult = aDefaultValue;
		}

		return aResult;
	}

	private static void logInvalidValue(String theOption, Object theValue, Object theDefaultValue) {
		LOGGER.warn("Ignoring invalid setting {}={} in Drasator configuration and using the default value {}",
		            theOption, theValue, theDefaultValue);
	}

	/**
	 * Returns the value of the configuration option
	 */
	public synchronized <V> V get(Option<V> theOption) {
		V aValue;

		// The first lookup of an option that is not present reads it from the properties and
		// caches the result, so later changes to mProps are not seen for that option.
		if (mOptions.contains(theOption)) {
			aValue = mOptions.get(theOption);
		}
		// not cached yet, read it from the props and cache it in the options
		else {
			aValue = getFromProps(theOption, mProps);

			mOptions.set(theOption, aValue);
		}

		return aValue;
	}

	private static List<String> allowedOrigins(final EnhancedProperties theProps) {
		List<String> aAllowedOrigins = theProps.getPropertyAsList(PROPERTY_ALLOWED_ORIGINS);
		return (aAllowedOrigins == null || aAllowedOrigins.isEmpty()) ? ImmutableList.of() : ImmutableList.copyOf(aAllowedOrigins);
	}

	/**
	 * Sets a property of the running server; the option of that name, if one is registered, takes the value read from
	 * it.
	 */
	public synchronized void setProperty(final String theKey, final String theValue) {
		mProps.setProperty(theKey, theValue);
		final Option<?> aOption = (Option<?>) OPTIONS.get(theKey);
		if (PROPERTY_ALLOWED_ORIGINS.equals(theKey)) {
			mOptions.set(CORS_ALLOWED_ORIGINS, allowedOrigins(mProps));
		}
		else if (aOption != null) {
			setFromProps(aOption);
		}
	}

	private <V> void setFromProps(final Option<V> theOption) {
		mOptions.set(theOption, getFromProps(theOption, mProps));
	}

	/**
	 * Reads only the loaded properties, never values supplied programmatically as Options.
	 */
	public String getProperty(String theKey) {
		return mProps.getProperty(theKey);
	}

	public Options asOptions() {
		final Options aOpts = Options.create();
		aOpts.setAll(mOptions);

		// Property keys without a matching option are added as well. Registered names use their
		// registered option so the value is parsed to the right type; unregistered names get a
		// bare option for their text.
		mProps.keySet().stream()
			.map(Object::toString)
			.filter(theName -> !mOptions.contains(Option.create(theName)))
			.map(o -> OPTIONS.getOrDefault(o, Option.create(o)))
			.forEach(theOpt -> aOpts.set(theOpt, getFromProps(theOpt, mProps)));

		return aOpts;
	}

	/**
	 * The home directory of the installation: the drasator.home system property, else the DRASATOR_HOME environment
	 * variable, else the working directory.
	 */
	public static String getHome() {
		return System.getProperty("drasator.home") != null
		       ? System.getProperty("drasator.home")
		       : System.getenv("DRASATOR_HOME") != null
		         ? System.getenv("DRASATOR_HOME")
		         : System.getProperty("user.dir");
	}

	/**
	 * Return this configuration object as properties.  The returned {@link EnhancedProperties}
	 * object is a copy reflecting the state of this object at the time of invoking this method.
	 */
	public synchronized EnhancedProperties asProperties() {
		// Option values are written over the file values as strings. A null option value leaves
		// any file value for that key in place.
		final EnhancedProperties aProps = mProps.copy();

		Options aCurrentOpts = mOptions.copy();

		for (Option aOpt : aCurrentOpts) {
			Object aValue = aCurrentOpts.get(aOpt);
			if (aValue != null) {
				aProps.put(aOpt.toString(), aValue.toString());
			}
		}

		return aProps;
	}

	public boolean contains(String theKey) {
		return mProps.containsKey(theKey);
	}

	/**
	 * The configured backup location, else the backup directory (under the home) as a file: URI.
	 */
	public String getBackupLocation(File theHome) {
		String backupLocation = get(BACKUP_LOCATION);
		if (backupLocation == null) {
			backupLocation = getDirectory(theHome, get(BACKUP_DIR)).toURI().toString();
		}
		return backupLocation;
	}

	public static File getDirectory(File theHome, String theFile) {
		// Resolves a configured path against the home directory. With home /data,
		// "${DRASATOR_HOME}/bk" becomes /data/bk and ".backup" becomes /data/.backup. An absolute
		// path such as "/abs" is used as given. If the placeholder sits mid-path and the result
		// stays relative, the raw string is used under home instead.
		String aPath = theFile.replace("${DRASATOR_HOME}", theHome.getAbsolutePath());

		File aPathFile = new File(aPath);

		if (aPathFile.isAbsolute()) {
			return aPathFile;
		}

		return new File(theHome, theFile);
	}

	public MemoryConfiguration getMemoryConfiguration() {
		return aMemConfig;
	}

	private MemoryConfiguration initMemoryConfiguration() {
		final PredefinedMemoryRatio aMode = get(MEMORY_MODE);

		final long aHeapMax = MemoryInfo.getHeapMemMax();
		// Unless memory.heap.reserve is set, 60% of the max heap is held back. With a 10 GiB heap,
		// 6 GiB is reserved and 4 GiB is handed to the memory mode.
		final long aHeapReserved = readMemorySize(RESERVED_HEAP_SIZE, (long) (aHeapMax * 0.6));
		final long aHeapAvail = aHeapMax - aHeapReserved;

		final long aNativeMax = MemoryInfo.getDirectMemMax();
		// Native reserve is a twentieth of direct memory, clamped to between 256 MiB (256 << 20)
		// and 2 GiB (2L << 30). With 20 GiB it is 1 GiB, with 2 GiB it rises to 256 MiB, and with
		// 100 GiB it is capped at 2 GiB.
		final long aNativeReserved = readMemorySize(RESERVED_NATIVE_SIZE, Math.max(Math.min(aNativeMax/20, 2L << 30L), 256 << 20L)); // up to 2GB or 256M min

		final long aNativeAvail = aNativeMax - aNativeReserved;

		MemoryConfiguration aMemMode = aMode.withAvailableMemory(aNativeAvail, aHeapAvail);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Heap Max {} Reserved {}", Memory.readable(aHeapMax), Memory.readable(aHeapReserved));
			for(MemoryConfiguration.HeapComponent aComponent : MemoryConfiguration.HeapComponent.values()) {
				LOGGER.debug("\t{}: {}", aComponent, Memory.readable(aMemMode.getMemory(aComponent)));
			}
			LOGGER.debug("Native Max {} Reserved {}", Memory.readable(aNativeMax), Memory.readable(aNativeReserved));
			for(MemoryConfiguration.NativeComponent aComponent : MemoryConfiguration.NativeComponent.values()) {
				LOGGER.debug("\t{}: {}", aComponent, Memory.readable(aMemMode.getMemory(aComponent)));
			}
		}
		return aMemMode;
	}

	/**
	 * Returns the default when the option is unset, and also when its size text cannot be parsed
	 * (after a warning).
	 */
	private long readMemorySize(Option<String> theProperty, long theDefault) {
		String theSize = get(theProperty);
		if (theSize != null) {
			try {
				return Memory.fromReadable(theSize);
			}
			catch(Exception e) {
				LOGGER.warn("Incorrect pool size settings {}, using the default value {}", theSize, theDefault);
				return theDefault;
			}
		}
		return theDefault;
	}
}
