/*
 * Holds the server's settings as typed options, read from a properties file and overridden by
 * values handed in through an Options object. Each static option is registered by name in a shared
 * registry when the class loads, so parsing a properties set can turn every known key into a typed
 * value. At runtime, get parses a value lazily from the raw properties and caches it in the
 * instance's Options. updateProperty writes an allowed change to the file and drops the cached
 * value so that the next read parses it again. The split of heap and direct memory is worked out
 * once, when the object is built.
 */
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
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.TextIO;
import com.selrobex.drasator.security.SecurityOptions;
import com.google.common.base.Enums;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.io.Closeables;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Accessor for configuration information for Drasator.  Can read in properties from a properties file, overridden by additional
 * properties specified in an {@link Options} instance.</p>
 */
@Singleton
public final class DrasatorConfiguration implements OptionFunction {

	/**
	 * Must stay declared before the first createOption call, because static fields are set up in
	 * source order and createOption may log through this logger while the class is loading.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorConfiguration.class);

	/**
	 * Mapping of option names to the corresponding option constants.
	 */
	private static final Map<String, Option> OPTIONS = Maps.newHashMap();

	static {
		// These two entries are put into the registry directly, not through createOption, so they
		// are registered without the duplicate-name check.
		OPTIONS.put(SecurityOptions.NAMED_GRAPH_SECURITY.getName(), Option.create(SecurityOptions.NAMED_GRAPH_SECURITY.getName(), false));
		OPTIONS.put("sql.schema.auto", Option.create("sql.schema.auto", true));
	}

	/**
	 * Falls back to the JVM's working directory when the install-location setting gives nothing.
	 */
	public static final String LOCATION = SystemUtil.getProperty("drasator.install.location", System.getProperty("user.dir"));

	private static final String PROPERTY_AUTO_UPGRADE = "upgrade.automatic";
	
	
	private static final String LOG_CONNECTION_EVENTS = "logging.connection.events.enabled";
	
	private static final String LOG_CONNECTION_BOUNDRY_EVENTS = "logging.connection.startend.events.enabled";
	
	public static final String PROPERTY_LICENSE_FILE = "license.file";
	public static final String PROPERTY_DRASATOR_PROPERTIES_FILE = "drasator.properties.file";

	public static final String PROPERTY_DRASATOR_SERVER_KEY = "drasator.server.key";
	public static final String PROPERTY_DRASATOR_SERVER_PASSPHRASE = "drasator.server.passphrase";
	public static final String PROPERTY_DRASATOR_FILES_KEYS = "drasator.files.keys";


	
	public static final String ENV_DRASATOR_PROPERTIES_FILE = "DRASATOR_PROPERTIES";

	private static final String PROPERTY_DB_CONNECTION_TIMEOUT = DatabaseOptions.CONNECTION_TIMEOUT.getName();

	private static final String PROPERTY_QUERY_ALL_GRAPHS = DatabaseOptions.QUERY_ALL_GRAPHS.getName();

	private static final String PROPERTY_QUERY_TIMEOUT = DatabaseOptions.QUERY_TIMEOUT.getName();
	private static final String PROPERTY_QUERY_TIMEOUT_OVERRIDE = "query.timeout.override.enabled";

	private static final String PROPERTY_BACKUP_DIR = "backup.dir";

	public static final String PROPERTY_BACKUP_LOCATION = "backup.location";
	public static final String PROPERTY_AUTO_RESTORE_DB = "backup.autorestore.dbnames";
	public static final String PROPERTY_AUTO_RESTORE_FAILURES = "backup.autorestore.onfailure";
	public static final String PROPERTY_KEEP_LAST_NUMBER_BACKUPS = "backup.keep.last.number.backups";
	private static final String PROPERTY_EXPORT_DIR = "export.dir";

	private static final String PROPERTY_ARCHETYPES_DIR = "archetypes.dir";

	private static final String PROPERTY_SPILLING_DIR = "spilling.dir";
	private static final String PROPERTY_SPILLING_MAX_FILE_LENGTH = "spilling.max.file.length";
	public static final String PROPERTY_SPILLING_SYNC_CHUNK_SIZE = "spilling.sync.chunk.size";

	private static final String PROPERTY_PASSWORD_LENGTH_MIN = "password.length.min";
	private static final String PROPERTY_PASSWORD_LENGTH_MAX = "password.length.max";
	private static final String PROPERTY_PASSWORD_REGEX = "password.regex";

	/**
	 * Maximum amount of JVM heap memory to use
	 */
	private static final String PROPERTY_HEAP_POOL_SIZE = "memory.managed.heap";

	/**
	 * Maximum amount of direct memory to use
	 */
	private static final String PROPERTY_NATIVE_POOL_SIZE = "memory.managed.direct";

	/**
	 * How the memory is managed (automatically, manually, native, hybrid)
	 */
	static final String PROPERTY_MEMORY_MANAGEMENT = "memory.management";

	/**
	 * Memory distribution among JVM Heap and other memory categories (e.g. query execution, storage blocks cache)
	 */
	static final String PROPERTY_MEMORY_MODE = "memory.mode";

	private static final String PROPERTY_MEMORY_HEAP_RESERVE = "memory.heap.reserve";

	private static final String PROPERTY_MEMORY_NATIVE_RESERVE = "memory.native.reserve";
	
	private static final String PROPERTY_MEMORY_MONITOR_INTERVAL = "memory.monitor.interval";
	
	private static final String PROPERTY_MEMORY_MONITOR_REPORT_THRESHOLD = "memory.monitor.report.threshold";

	private static final String PROPERTY_THREAD_POOL_USER_SIZE = "thread.pool.user.size";
	private static final String PROPERTY_THREAD_POOL_ADMIN_SIZE = "thread.pool.admin.size";

	private static final String PROPERTY_GRAPH_STORE_POST_EXISTS = "graph.store.post.exists";

	public static final String PROPERTY_KRB5_KEYTAB = "krb5.keytab";
	public static final String PROPERTY_KRB5_DEBUG_MODE = "krb5.debug";
	public static final String PROPERTY_KRB5_USERNAME_TRANSLATION = "krb5.user.translation.regex";
	public static final String PROPERTY_KRB5_ADMIN_PRINCIPAL = "krb5.admin.principal";
	public static final String PROPERTY_SECURITY_DISABLE_PASSWORD = "security.disable.password";

	private static final String PROPERTY_REMOTE_SHUTDOWN = "remote.shutdown.enabled";

	/**
	 * Like every option built with createOption, this one is also placed in OPTIONS under its
	 * name, so getFromProps(EnhancedProperties) will parse it from a properties file.
	 */
	public static final Option<Duration> QUERY_TIMEOUT = createOption(PROPERTY_QUERY_TIMEOUT, new Duration(5, TimeUnit.MINUTES));

	public static final Option<Boolean> QUERY_TIMEOUT_OVERRIDE = createOption(PROPERTY_QUERY_TIMEOUT_OVERRIDE, true);

	public static final String PROPERTY_ALLOWED_ORIGINS = "cors.allowed.origins";

	public static final String PROPERTY_ALLOW_CREDENTIALS = "cors.allow.credentials";
	
	public static final Option<Boolean> STRICT_PARSING = createOption(DatabaseOptions.STRICT_PARSING.getName(), true);

	public static final Option<Boolean> PROPERTY_PATH_CONTEXTS = createOption(DatabaseOptions.PROPERTY_PATH_CONTEXTS.getName(), false);

	public static final Option<Boolean> GRAPH_STORE_POST_EXISTS = createOption(PROPERTY_GRAPH_STORE_POST_EXISTS, false);

	public static final Option<Duration> DATABASE_CONNECTION_TIMEOUT = createOption(PROPERTY_DB_CONNECTION_TIMEOUT, new Duration(10, TimeUnit.MINUTES));

	public static final Option<Boolean> LOGGING_CONNECTION_EVENT_ENABLED = createOption(LOG_CONNECTION_EVENTS, true);

	public static final Option<Boolean> LOGGING_CONNECTION_START_END_EVENTS_ENABLED = createOption(LOG_CONNECTION_BOUNDRY_EVENTS, true);

	public static final int DEFAULT_PASSWORD_LENGTH_MIN = 4;

	public static final Option<Integer> PASSWORD_LENGTH_MIN = createOption(PROPERTY_PASSWORD_LENGTH_MIN, DEFAULT_PASSWORD_LENGTH_MIN);

	/**
	 * 1 << 10 is 1024 characters.
	 */
	public static final int DEFAULT_PASSWORD_LENGTH_MAX = 1 << 10;

	public static final Option<Integer> PASSWORD_LENGTH_MAX = createOption(PROPERTY_PASSWORD_LENGTH_MAX, DEFAULT_PASSWORD_LENGTH_MAX);

	/**
	 * Accepts one or more word characters or any of @ # $ % ! &; an empty password does not match
	 * because of the +.
	 */
	public static final String DEFAULT_PASSWORD_REGEX = "[\\w@#$%!&]+";

	public static final Option<String> PASSWORD_REGEX = createOption(PROPERTY_PASSWORD_REGEX, DEFAULT_PASSWORD_REGEX);

	/**
	 * The generic parser has no branch for list defaults and would keep the raw text, so
	 * getFromProps(EnhancedProperties) sets this option again from getPropertyAsList.
	 */
	static Option<List<String>> CORS_ALLOWED_ORIGINS = createOption(PROPERTY_ALLOWED_ORIGINS, ImmutableList.<String>of());

	public static final Option<Boolean> CORS_ALLOW_CREDENTIALS = createOption(PROPERTY_ALLOW_CREDENTIALS, false);

	public static final Option<Boolean> AUTO_RESTORE_FAILURES = createOption(PROPERTY_AUTO_RESTORE_FAILURES, false);

	public static final Option<Integer> KEEP_LAST_NUMBER_BACKUPS = createOption(PROPERTY_KEEP_LAST_NUMBER_BACKUPS, 4);

	/**
	 * A null default means the option is simply left out of the Options built by
	 * getFromProps(EnhancedProperties) when the file lacks the key, since null values are skipped
	 * there.
	 */
	public static final Option<String> AUTO_RESTORE_DB = createOption(PROPERTY_AUTO_RESTORE_DB, (String)null);

	public static final Option<String> BACKUP_DIR = createOption(PROPERTY_BACKUP_DIR, ".backup");

	public static final Option<String> BACKUP_LOCATION = createOption(PROPERTY_BACKUP_LOCATION, (String) null);

	public static final Option<String> EXPORT_DIR = createOption(PROPERTY_EXPORT_DIR, ".exports");

	public static final Option<String> SPILLING_DIR = createOption(PROPERTY_SPILLING_DIR, ".spilling");

	/**
	 * Kept as text here; the size suffix is not parsed by this class.
	 */
	public static final Option<String> SPILLING_MAX_FILE_LENGTH = createOption(PROPERTY_SPILLING_MAX_FILE_LENGTH, "10g");

	public static final Option<String> SPILLING_SYNC_CHUNK_SIZE = createOption(PROPERTY_SPILLING_SYNC_CHUNK_SIZE, "100m");

	public static final Option<String> ARCHETYPES_DIR = createOption(PROPERTY_ARCHETYPES_DIR, ".archetypes");

	public static final Option<Boolean> REMOTE_SHUTDOWN = createOption(PROPERTY_REMOTE_SHUTDOWN, true);

	static final Option<String> RESERVED_HEAP_SIZE = createOption(PROPERTY_MEMORY_HEAP_RESERVE, (String) null); // Default Heap Mem is 60% of Heap Mem Max
	static final Option<String> RESERVED_NATIVE_SIZE = createOption(PROPERTY_MEMORY_NATIVE_RESERVE, (String) null);

	public static final Option<String> MANAGED_HEAP_POOL = createOption(PROPERTY_HEAP_POOL_SIZE, (String) null);
	public static final Option<String> MANAGED_NATIVE_POOL = createOption(PROPERTY_NATIVE_POOL_SIZE, (String) null);

	public static final Option<MemoryManagement> MEMORY_MANAGEMENT = createOption(PROPERTY_MEMORY_MANAGEMENT, MemoryManagement.NATIVE);

	public static final Option<PredefinedMemoryRatio> MEMORY_MODE = createOption(PROPERTY_MEMORY_MODE, PredefinedMemoryRatio.DEFAULT);

	/**
	 * The default comes from Durations.parse("1m"), but a value from the file is read with
	 * Long.parseLong because the default is a Long, so the file must hold a plain number.
	 */
	static final Option<Long> MEMORY_MONITOR_INTERVAL = createOption(PROPERTY_MEMORY_MONITOR_INTERVAL, Durations.parse("1m"));

	static final Option<Double> MEMORY_MONITOR_REPORT_THRESHOLD = createOption(PROPERTY_MEMORY_MONITOR_REPORT_THRESHOLD, 0.9);

	// TODO: improve default thread pools size (based on thread pool name and size policy)
	static final Option<Integer> THREAD_POOL_USER_SIZE = createOption(PROPERTY_THREAD_POOL_USER_SIZE, Runtime.getRuntime().availableProcessors() * 8);
	/**
	 * Both pool sizes scale with the processor count: on 4 processors the user pool defaults to 32
	 * threads and the admin pool to 64.
	 */
	static final Option<Integer> THREAD_POOL_ADMIN_SIZE = createOption(PROPERTY_THREAD_POOL_ADMIN_SIZE, Runtime.getRuntime().availableProcessors() * 16);

	public static final Option<String> KRB5_KEYTAB = createOption(PROPERTY_KRB5_KEYTAB, (String) null);

	public static final Option<Boolean> KRB5_DEBUG_MODE = createOption(PROPERTY_KRB5_DEBUG_MODE, false);

	public static final Option<String> KRB5_USERNAME_TRANSLATION = createOption(PROPERTY_KRB5_USERNAME_TRANSLATION, "");

	public static final Option<String> KRB5_ADMIN_PRINCIPAL = createOption(PROPERTY_KRB5_ADMIN_PRINCIPAL, (String) null);

	public static final Option<Boolean> SECURITY_DISABLE_PASSWORD = createOption(PROPERTY_SECURITY_DISABLE_PASSWORD, false);

	public static final Option<Boolean> LITERAL_INDEX_ENABLED = createOption("index.literals.enabled", true);

	public static final Option<String> DRASATOR_SERVER_KEY = createOption(PROPERTY_DRASATOR_SERVER_KEY, "server.key");

	public static final Option<String> DRASATOR_SERVER_PASSPHRASE = createOption(PROPERTY_DRASATOR_SERVER_PASSPHRASE, "");

	public static final Option<String> DRASATOR_FILES_KEYS = createOption(PROPERTY_DRASATOR_FILES_KEYS, "encryption_keys.txt");

	//ROCKSDB options
	static final String PROPERTY_ROCKS_CF_LEVELS = "storage.levels";

	static final String PROPERTY_ROCKS_PARALLELISM = "storage.parallelism";

	static final String PROPERTY_ROCKS_BLOOM_BITS_PER_KEY = "storage.bloom.bitsPerKey";

	/**
	 * a configuration option which if enabled will suppress errors on startup with message "Multiple duplicate db instances
	 * found. Please remove duplicate instances should exist" by automatically clean the stale instance.
	 */
	static final String PROPERTY_ROCKS_CLEAN_DUPLICATE_DATABASES = "storage.clean." +
			"duplicate.databases";
	static final String PROPERTY_ROCKS_MAX_TOTAL_WAL_SIZE = "storage.wal.total.size";

	static final String PROPERTY_ROCKS_BLOCK_SIZE_BYTES = "storage.blockSizeBytes";

	static final String PROPERTY_ROCKS_CACHE_INDEX_BLOCKS = "storage.cacheIndexBlocks";

	static final String PROPERTY_ROCKS_CACHE_STRICT_CAPACITY = "storage.cache.strictCapacity";

	static final String PROPERTY_ROCKS_CACHE_DICT_INDEX_BLOCKS = "storage.cacheDictionaryIndexBlocks";

	static final String PROPERTY_ROCKS_DICTIONARY_CACHE_STRICT_CAPACITY = "storage.dictionaryCache.strictCapacity";

	static final String PROPERTY_ROCKS_CACHE_TXN_INDEX_BLOCKS = "storage.cacheTxnIndexBlocks";

	static final String PROPERTY_ROCKS_TXN_CACHE_STRICT_CAPACITY = "storage.txnCache.strictCapacity";

	static final String PROPERTY_ROCKS_STATISTICS_TIMING = "storage.statistics.timing";

	/**
	 * a properties file to control the level of logging that is produced regardless of log level
	 * By default, the highest possible log level is DEBUG_LEVEL, we do not recommend override this directly.
	 * The allowed level of this property can only be less verbose to the defined RocksDB
	 * Logging Level in the logging.properties file
	 *
	 * <p>
	 * DEBUG_LEVEL   0<br/>
	 * INFO_LEVEL    1<br/>
	 * WARN_LEVEL    2<br/>
	 * ERROR_LEVEL   3<br/>
	 * FATAL_LEVEL   4<br/>
	 * HEADER_LEVEL  5<br/>
	 * </p>
	 */
	static final String PROPERTY_ROCKS_INFO_LOG_LEVEL = "storage.logging.level";

	/**
	 * a default number to control the rolling log file maximum size.
	 */
	static final String PROPERTY_ROCKS_INFO_LOG_MAX_SIZE = "storage.logging.maxFileSize";

	/**
	 * a default number to control the rolling log file keep number.
	 */
	static final String PROPERTY_ROCKS_INFO_LOG_KEEP_NUM = "storage.logging.keepFileNum";

	/**
	 * Turn off rocksdb statistics to boost performance meantime we need to remove the references to the statistics for
	 * serialization and deserialization exception by passing round the native handle address for enabling rocksdb feature snmp.
	 */
	static final String PROPERTY_ROCKS_ENABLE_SNMP = "storage.starrocks.enable_snmp";

	/**
	 * Should Rocks use mmap for reading files.
	 */
	static final String PROPERTY_ROCKS_ENVOPTIONS_USE_MMAP_READS = "storage.envoptions.use_mmap_reads";

	/**
	 * Should Rocks use mmap for writing files.
	 */
	static final String PROPERTY_ROCKS_ENVOPTIONS_USE_MMAP_WRITES = "storage.envoptions.use_mmap_writes";

	/**
	 * Should Rocks use direct reads.
	 */
	static final String PROPERTY_ROCKS_ENVOPTIONS_USE_DIRECT_READS = "storage.envoptions.use_direct_reads";

	/**
	 * Should Rocks use direct writes.
	 */
	static final String PROPERTY_ROCKS_ENVOPTIONS_USE_DIRECT_WRITES = "storage.envoptions.use_direct_writes";


	/**
	 * Options built here from the storage keys above follow the same parse-by-default-type rule as
	 * the rest.
	 */
	public static final Option<Integer> ROCKS_CF_LEVELS = createOption(PROPERTY_ROCKS_CF_LEVELS, 5);

	public static final Option<Integer> ROCKS_PARALLELISM = createOption(PROPERTY_ROCKS_PARALLELISM, Runtime.getRuntime().availableProcessors());

	public static final Option<Integer> ROCKS_BLOOM_BITS_PER_KEY = createOption(PROPERTY_ROCKS_BLOOM_BITS_PER_KEY, 10);

	public static final Option<Boolean> ROCKS_CLEAN_DUPLICATE_DATABASES = createOption(PROPERTY_ROCKS_CLEAN_DUPLICATE_DATABASES, false);

	/**
	 * 10L << 30 is 10737418240 bytes, 10 GiB.
	 */
	public static final Option<Long> ROCKS_MAX_TOTAL_WAL_SIZE = createOption(PROPERTY_ROCKS_MAX_TOTAL_WAL_SIZE, 10L << 30);
	
	/**
	 * 64L << 10 is 65536 bytes.
	 */
	public static final Option<Long> ROCKS_BLOCK_SIZE_BYTES = createOption(PROPERTY_ROCKS_BLOCK_SIZE_BYTES, 64L << 10);

	public static final Option<Boolean> ROCKS_CACHE_INDEX_BLOCKS = createOption(PROPERTY_ROCKS_CACHE_INDEX_BLOCKS, true);

	public static final Option<Boolean> ROCKS_CACHE_DICTIONARY_INDEX_BLOCKS = createOption(PROPERTY_ROCKS_CACHE_DICT_INDEX_BLOCKS, true);

	public static final Option<Boolean> ROCKS_CACHE_TXN_INDEX_BLOCKS = createOption(PROPERTY_ROCKS_CACHE_TXN_INDEX_BLOCKS, true);

	public static final Option<Boolean> ROCKS_CACHE_STRICT_CAPACITY = createOption(PROPERTY_ROCKS_CACHE_STRICT_CAPACITY, false);

	public static final Option<Boolean> ROCKS_DICTIONARY_CACHE_STRICT_CAPACITY = createOption(PROPERTY_ROCKS_DICTIONARY_CACHE_STRICT_CAPACITY, false);

	public static final Option<Boolean> ROCKS_TXN_CACHE_STRICT_CAPACITY = createOption(PROPERTY_ROCKS_TXN_CACHE_STRICT_CAPACITY, false);

	public static final Option<Boolean> ROCKS_STATISTICS_TIMING = createOption(PROPERTY_ROCKS_STATISTICS_TIMING, false);

	/**
	 * 1 is the INFO_LEVEL entry in the level table above.
	 */
	public static final Option<Integer> ROCKS_INFO_LOG_LEVEL = createOption(PROPERTY_ROCKS_INFO_LOG_LEVEL, 1);

	public static final Option<Long> ROCKS_INFO_LOG_MAX_SIZE = createOption(PROPERTY_ROCKS_INFO_LOG_MAX_SIZE, 0L);
	
	public static final Option<Integer> ROCKS_INFO_LOG_KEEP_NUM = createOption(PROPERTY_ROCKS_INFO_LOG_KEEP_NUM, 7);

	public static final Option<Boolean> ROCKS_ENABLE_SNMP = createOption(PROPERTY_ROCKS_ENABLE_SNMP, false);

	public static final Option<Boolean> ROCKS_ENVOPTIONS_USE_MMAP_READS = createOption(PROPERTY_ROCKS_ENVOPTIONS_USE_MMAP_READS, false);

	public static final Option<Boolean> ROCKS_ENVOPTIONS_USE_MMAP_WRITES = createOption(PROPERTY_ROCKS_ENVOPTIONS_USE_MMAP_WRITES, true);

	public static final Option<Boolean> ROCKS_ENVOPTIONS_USE_DIRECT_READS = createOption(PROPERTY_ROCKS_ENVOPTIONS_USE_DIRECT_READS, false);

	public static final Option<Boolean> ROCKS_ENVOPTIONS_USE_DIRECT_WRITES = createOption(PROPERTY_ROCKS_ENVOPTIONS_USE_DIRECT_WRITES, false);
	
	public static final Option<Boolean> EVENT_DISPATCH_ASYNC = createOption("kernel.event.dispatch.async", true);


	
	
	public static final Option<Boolean> QUERY_ALL_CONTEXTS = createOption(PROPERTY_QUERY_ALL_GRAPHS, false);
		
	public static final Option<Boolean> AUTO_UPGRADE = createOption(PROPERTY_AUTO_UPGRADE, false);

	public static final Option<String> LICENSE_LOCATION = createOption(PROPERTY_LICENSE_FILE, (String) null);

	/**
	 * Build an {@link Option} instance for holding the given option value
	 *
	 * @param theName     the name of the option to create
	 * @param theDefault  the default value of the option
	 * @param <V>         the type of value the option holds
	 * @return an option with the given name and default value
	 */
	public static <V> Option<V> createOption(String theName, V theDefault) {
		// The Option itself is returned to the caller. The registry entry only lets
		// getFromProps(EnhancedProperties) and asOptions find it by name.
		Option<V> aOption = Option.create(theName, theDefault);

		// When a name is registered twice, the later Option replaces the earlier one in the map
		// after the warning, although both objects remain in use by whoever holds them.
		Object aPrev = OPTIONS.put(theName, aOption);
		if (aPrev != null) {
			LOGGER.warn("Multiple configuration options defined with the same name: {}", theName);
		}

		return aOption;
	}

	/**
	 * Raw key/value text. This is the source that unparsed values are read from, and the only
	 * thing written back to disk.
	 */
	private final EnhancedProperties mProps;

	/**
	 * Holds the parsed values, both those supplied to a constructor and those filled in lazily by
	 * get. An entry here takes precedence over mProps until clearOption removes it.
	 */
	private final Options mOptions;
	/**
	 * Computed once, at the end of construction; later property changes do not recompute it.
	 */
	private final MemoryConfiguration aMemConfig;
	/**
	 * When null, updateProperty changes only the in-memory properties and writes nothing.
	 */
	private final File mSytemDir;

	@Inject
	public DrasatorConfiguration(@Named("drasator.home")File theSystemDir) {
		// Reads the properties file found for the injected home directory and adds no overriding
		// options.
		this(theSystemDir, propsFromFile(theSystemDir), Options.create());
	}

	/**
	 * Create a DrasatorConfiguration instance, consulting both a configuration file and the given options
	 *
	 * @param theOptions  an options object that takes precedence over the properties in the configuration file
	 */
	public DrasatorConfiguration(File theSystemDir, Options theOptions) {
		// Options passed here override values from the file, and the memory configuration is built
		// from the resulting mix.
		this(theSystemDir, propsFromFile(theSystemDir), theOptions.copy());
		mOptions.setAll(theOptions);
	}

	public DrasatorConfiguration() {
		this(Options.create());
	}

	public DrasatorConfiguration(Options theOptions) {
		this(null, new EnhancedProperties(), theOptions);
	}

	public DrasatorConfiguration(EnhancedProperties theProps) {
		// No directory is kept, so changes made through updateProperty stay in memory only.
		this(null, theProps, getFromProps(theProps));
	}

	/**
	 * @param theSystemDir directory containing drasator.properties, if null the properties are not persistent
	 * @param theProps properties to initialize configuration
	 * @param theOptions options to initialize configuration
	 */
	private DrasatorConfiguration(File theSystemDir, EnhancedProperties theProps, Options theOptions) {
		mSytemDir = theSystemDir;
		mProps = theProps;
		// Precedence is fixed here: every registered option that parses from theProps goes in
		// first, and theOptions then overwrites any of them it also sets.
		mOptions = getFromProps(theProps).setAll(theOptions);
		// Must run last, because it reads options through get, which needs mProps and mOptions in
		// place.
		aMemConfig = initMemoryConfiguration();
	}

	/**
	 * A change is accepted only for a key that has metadata and is marked both writable online and
	 * a server property; every refusal surfaces as a DrasatorException.
	 */
	public synchronized void updateProperty(String theKey, String theValue) {
		final MetaProperty<Object> theProp = MetaProperties.get(theKey);

		if (theProp == null) {
			throw new DrasatorException("Property not found for change: " + theKey);
		}

		if (!theProp.isWritableOnline()) {
			throw new DrasatorException("Property is not updatable: " + theKey);
		}

		if (!theProp.isServer()) {
			throw new DrasatorException("Property is not a server property: " + theKey);
		}

		// verify it can be set to this value
		final TextIO<Object> aTextIO = theProp.getTextIO();
		if (aTextIO != null) {
			try {
				// Parsing here only checks the value. The property keeps the text as given, and
				// the parsed object is dropped.
				Object aValue = aTextIO.read(theValue);
				if (aValue == null) {
					throw new DrasatorException("Property cannot be set to a null value: " + theKey);
				}
			}
			catch (Exception e) {
				// This catch also receives the null-value DrasatorException thrown above, so that
				// case surfaces with this message wrapping the original one.
				throw new DrasatorException("Property value not valid for '" + theKey + "': " + e);
			}
		}

		if (mSytemDir != null) {
			// The file is written from a copy, so mProps is changed only after the write has been
			// attempted. A failed write makes propsToFile throw, and the in-memory change below is
			// then not applied.
			EnhancedProperties tempProps = mProps.copy();
			tempProps.setProperty(theKey, theValue);
			propsToFile(tempProps, mSytemDir);
		}

		// Stores the new raw text, then removes any cached or constructor-supplied value for the
		// same name, so the next get parses it from this text.
		mProps.setProperty(theKey, theValue);
		clearOption(theKey);
	}

	public static EnhancedProperties propsFromFile(File theSystemDir) {
		// The system property wins over the environment variable. If neither is set,
		// drasator.properties under the system directory is used. With a null directory, that name
		// resolves against the working directory.
		final String aPropFilePath = System.getProperty(PROPERTY_DRASATOR_PROPERTIES_FILE, System.getenv(ENV_DRASATOR_PROPERTIES_FILE));

		File aFile;

		if (aPropFilePath != null) {
			aFile = new File(aPropFilePath);
		}
		else {
			aFile = new File(theSystemDir, "drasator.properties");
		}

		EnhancedProperties aProps = new EnhancedProperties();

		InputStream aStream = null;

		try {
			// A missing file is not an error and yields empty properties. A read failure is
			// logged, and whatever was loaded before it is kept.
			if (aFile.exists()) {
				aStream = new FileInputStream(aFile);
				aProps.load(aStream);
			}
		}
		catch (IOException e) {
			LOGGER.warn("Could not read Drasator configuration", e);
		} finally {
			try {
				// Guava's Closeables.close ignores a null stream, which is the case when the file
				// did not exist or could not be opened.
				Closeables.close(aStream, false);
			}
			catch (IOException aE) {
				LOGGER.debug("Failed to close the stream which the DrasatorConfiguration was read from", aE);
			}
		}

		return aProps;
	}

	/**
	 * Resolves the target file exactly as propsFromFile does, so an update lands in the same file
	 * that was read. Changing one lookup without the other would split them.
	 */
	private static void propsToFile(EnhancedProperties theProperties, File theSystemDir) {
		final String aPropFilePath = System.getProperty(PROPERTY_DRASATOR_PROPERTIES_FILE, System.getenv(ENV_DRASATOR_PROPERTIES_FILE));

		File aFile;

		if (aPropFilePath != null) {
			aFile = new File(aPropFilePath);
		}
		else {
			aFile = new File(theSystemDir, "drasator.properties");
		}

		OutputStream aStream = null;

		try {
			// Opening the stream truncates the file, so the full property set is stored each time,
			// not just the changed key.
			aStream = new FileOutputStream(aFile);
			theProperties.store(aStream, null);
		}
		catch (IOException e) {
			LOGGER.warn("Could not write Drasator configuration", e);
			throw new DrasatorException("Could not write Drasator configuration: " + e);
		} finally {
			try {
				Closeables.close(aStream, false);
			}
			catch (IOException aE) {
				LOGGER.debug("Failed to close the stream which the DrasatorConfiguration was written to", aE);
			}
		}
	}

	public static Options getFromProps(final EnhancedProperties theProps) {
		final Options aOptions = Options.create();

		// Raw-typed loop over every registered option. Each one is parsed by its default's type,
		// and only non-null results are added.
		for (Option aOption : OPTIONS.values()) {
			Object aValue = getFromProps(aOption, theProps);
			if (aValue != null) {
				aOptions.set(aOption, aValue);
			}
		}

		final List<String> aAllowedOrigins = theProps.getPropertyAsList(PROPERTY_ALLOWED_ORIGINS);

		// An absent or empty list becomes an empty immutable list, so this option always ends up
		// set.
		aOptions.set(DrasatorConfiguration.CORS_ALLOWED_ORIGINS, aAllowedOrigins != null && !aAllowedOrigins.isEmpty() ? ImmutableList.copyOf(aAllowedOrigins) : ImmutableList.<String>of());

		// Start/end events depend on connection events. For example, with
		// logging.connection.events.enabled=false and the start/end key absent, the start/end
		// default of true is forced to false and a warning is logged.
		if (!aOptions.is(LOGGING_CONNECTION_EVENT_ENABLED) && aOptions.is(LOGGING_CONNECTION_START_END_EVENTS_ENABLED)) {
			LOGGER.warn("Cannot set {} when {} is not set", LOG_CONNECTION_BOUNDRY_EVENTS, LOGGING_CONNECTION_EVENT_ENABLED);

			aOptions.set(LOGGING_CONNECTION_START_END_EVENTS_ENABLED, false);
		}
		return aOptions;
	}

	/**
	 * The lookup is on the default value's enum class, with the text trimmed and upper-cased, so "
	 * native " finds NATIVE. An unknown name is logged, and theResult, which callers pass as the
	 * current default, is returned unchanged.
	 */
	private static <V> Object readEnum(String theOptionName, V theDefaultValue, String theValue, Object theResult) {
		Optional<V> aLookup = Enums.getIfPresent((Class) theDefaultValue.getClass(), theValue.trim().toUpperCase());
		if (aLookup.isPresent()) {
			theResult = aLookup.get();
		}
		else {
			logInvalidValue(theOptionName, theValue, theDefaultValue);
		}
		return theResult;
	}

	/**
	 * The target type is chosen from the runtime class of the option's default. A null default
	 * matches no branch, so the raw text is returned. Any parse exception is logged, and the
	 * default is returned instead.
	 */
	private static <V> V getFromProps(final Option<V> theOption, final EnhancedProperties theProps) {
		final String aOptionName = theOption.toString();
		final V aDefaultValue = theOption.getDefaultValue();

		final String aValue = theProps.getProperty(aOptionName);

		Object aResult = aDefaultValue;

		try {
			if (aValue != null) {
				if (aDefaultValue instanceof Boolean) {
					// Boolean.parseBoolean never throws, so "yes" quietly becomes false, and only
					// "true" in any case gives true.
					aResult = Boolean.parseBoolean(aValue);
				}
				else if (aDefaultValue instanceof Integer) {
					// "abc" throws NumberFormatException here, which reaches the catch below and
					// falls back to the default.
					aResult = Integer.parseInt(aValue);
				}
				else if (aDefaultValue instanceof Long) {
					aResult = Long.parseLong(aValue);
				}
				else if (aDefaultValue instanceof Float) {
					aResult = Float.parseFloat(aValue);
				}
				else if (aDefaultValue instanceof Double) {
					aResult = Double.parseDouble(aValue);
				}
				else if (aDefaultValue instanceof Duration) {
					aResult = Duration.valueOf(aValue);
				}
				else if (aDefaultValue instanceof PredefinedMemoryRatio) {
					// With "custom{...}", the text before the first '{' names the enum constant
					// and everything from the brace onward is read as a JSON map of ratios.
					int aCurveBrackedIndex = aValue.indexOf('{');
					if (aCurveBrackedIndex < 0) {
						// if a ration type is its predefined value
						aResult = readEnum(aOptionName, aDefaultValue, aValue, aResult);
					}
					else {
						// check for memory.mode=custom{'managedNativeManagedHeap':0.1,'unmanagedHeap':0.9}
						String aMemoryMode = aValue.substring(0, aCurveBrackedIndex);
						PredefinedMemoryRatio aRatio = (PredefinedMemoryRatio) readEnum(aOptionName, aDefaultValue, aMemoryMode, aResult);
						String aRatiosJson = aValue.substring(aCurveBrackedIndex);
						Gson aGson = new Gson();
						// Gson parses JSON numbers in an Object-valued map as Double, so ratios
						// such as 0.1 arrive as Double values.
						Map<String, Object> aJsonMap = aGson.fromJson(aRatiosJson, new TypeToken<HashMap<String, Object>>() {}.getType());
						aRatio.setRatios(aJsonMap);
						aResult = aRatio;
					}
				}
				else if (aDefaultValue instanceof Enum) {
					aResult = readEnum(aOptionName, aDefaultValue, aValue, aResult);
				}
				else if (aDefaultValue instanceof File) {
					aResult = new File(aValue);
				}
				else {
					aResult = aValue;
				}
			}

			// Unchecked cast; the branches above pick the value's class to match the default's.
			return (V) aResult;
		}
		catch (Exception e) {
			LOGGER.info(e.getMessage(), e);
			logInvalidValue(aOptionName, aValue, aDefaultValue);
		}

		return aDefaultValue;
	}

	/**
	 * Options are matched by name, not by object, so a separately created Option with the same
	 * name is removed too.
	 */
	private synchronized void clearOption(String aKey) {
		Iterator<Option<Object>> aIter = mOptions.iterator();

		while (aIter.hasNext()) {
			Option<Object> aOption = aIter.next();
			if (aOption.getName().equals(aKey)) {
				// The loop stops right after removing, so the iterator is never advanced once the
				// collection has changed.
				mOptions.remove(aOption);
				break;
			}
		}
	}

	private static void logInvalidValue(String theOption, Object theValue, Object theDefaultValue) {
		LOGGER.warn("Ignoring invalid setting {}={} in Drasator configuration and using the default value {}", theOption, theValue, theDefaultValue);
	}

	/**
	 * The first call for an option parses it from mProps and caches the result in mOptions, and
	 * later calls return the cached value. Only clearOption makes it be read from mProps again.
	 */
	public synchronized <V> V get(final Option<V> theOption) {
		V aValue;

		if (mOptions.contains(theOption)) {
			aValue = mOptions.get(theOption);
		}
		else {
			aValue = getFromProps(theOption, mProps);

			mOptions.set(theOption, aValue);
		}

		return aValue;
	}

	/**
	 * Unlike get, this does not cache. Because getFromProps falls back to the default, an option
	 * with a non-null default reports true even when no property names it.
	 */
	public synchronized boolean contains(final Option<?> theOption) {
		Object o;
		if (mOptions.contains(theOption)) {
			o = mOptions.get(theOption);
		}
		else {
			o = getFromProps(theOption, mProps);
		}
		return o != null;
	}

	/**
	 * Returns the raw text from the properties only. Values supplied solely through Options are
	 * not visible here.
	 */
	public String getProperty(final String theKey) {
		return mProps.getProperty(theKey);
	}

	/**
	 * Return an {@link Options} instance with all of the options that are contained in this configuration.
	 *
	 * @return an Options instance with all registered options
	 */
	public synchronized Options asOptions() {
		// Starts from every cached or supplied option, then adds each property key not yet cached.
		// A registered key is parsed with its typed Option, while an unregistered key gets a new
		// Option with no default, so its value stays the raw string.
		Options aOpts = Options.create();

		aOpts.setAll(mOptions);

		mProps.keySet()
			  .stream()
			  .map(Object::toString)
			  .filter(theName -> !mOptions.contains(Option.create(theName)))
			  .map(o -> OPTIONS.getOrDefault(o, Option.create((String) o)))
			  // TODO: why do we set the options here, isn't this just getFromProps(aProps)?
			  .forEach(theOpt -> aOpts.set(theOpt, getFromProps(theOpt, mProps)));

		return aOpts;
	}

	public synchronized EnhancedProperties asProperties() {
		// Starts from the raw properties and overwrites each key that has a cached non-null value
		// with that value's toString. Keys whose cached value is null keep the file's text.
		EnhancedProperties aProps = mProps.copy();

		final Options aCurrentOpts = mOptions.copy();

		for (Option aOpt : aCurrentOpts) {
			Object aValue = aCurrentOpts.get(aOpt);
			if (aValue != null) {
				aProps.put(aOpt.toString(), aValue.toString());
			}
		}

		return aProps;
	}


	/**
	 * Checks the raw property keys only, unlike contains(Option), which also counts defaults.
	 */
	public boolean contains(final String theKey) {
		return mProps.containsKey(theKey);
	}

	public static File getDirectory(final File theHome, final String theFile) {
		// With home /data, "${DRASATOR_HOME}/bk" becomes /data/bk. A value without the placeholder,
		// such as ".backup", resolves under home as /data/.backup.
		String aPath = theFile.replace("${DRASATOR_HOME}", theHome.getAbsolutePath());

		// After the placeholder is replaced with the absolute home path, the result is absolute
		// and returned as is. Only values that were relative from the start are joined to the home
		// below.
		File aPathFile = new File(aPath);

		if (aPathFile.isAbsolute()) {
			return aPathFile;
		}

		return new File(theHome, theFile);
	}

	public String getBackupLocation(File theHome) {
		// An explicit backup.location is returned untouched. Otherwise backup.dir is resolved
		// against the home; with home /data and the default ".backup" the result is the file URI
		// of /data/.backup, and File.toURI adds a trailing slash only if that directory exists.
		String backupLocation = get(BACKUP_LOCATION);
		if (backupLocation == null) {
			File aLocation = getDirectory(theHome, get(BACKUP_DIR));
			backupLocation = aLocation.toURI().toString();
		}
		return backupLocation;
	}

	public MemoryConfiguration getMemoryConfiguration() {
		return aMemConfig;
	}

	private MemoryConfiguration initMemoryConfiguration() {
		// Reads go through get, which also caches the parsed mode and reserve values in mOptions.
		final PredefinedMemoryRatio aMode = this.get(MEMORY_MODE);

		long aHeapMax = MemoryInfo.getHeapMemMax();
		// The default heap reserve is 60% of the heap maximum: a 10 GiB heap reserves 6 GiB and
		// leaves 4 GiB available.
		long aHeapReserved = readMemorySize(RESERVED_HEAP_SIZE, (long) (aHeapMax * 0.6));
		long aHeapAvail = aHeapMax - aHeapReserved;

		long aNativeMax = MemoryInfo.getDirectMemMax();
		// The default direct-memory reserve is one twentieth of the maximum, capped at 2 GiB (2L
		// << 30) and floored at 256 MiB (256L << 20). 8 GiB gives 409.6 MiB, 100 GiB is capped to
		// 2 GiB, and 1 GiB is raised to 256 MiB.
		long aNativeReserved = readMemorySize(RESERVED_NATIVE_SIZE, Math.max( // default Native Mem is 5% of Native Mem Max, but between 256M and 2G
				Math.min(aNativeMax / 20, 2L << 30 /*2G*/),
				256L << 20 /*256M*/));
		long aNativeAvail = aNativeMax - aNativeReserved;

		// The native amount is passed first, then the heap amount.
		MemoryConfiguration aMemMode = aMode.withAvailableMemory(aNativeAvail, aHeapAvail);

		// The guard skips building the readable strings and walking every component when debug
		// logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Heap Max {} Reserved {}", Memory.readable(aHeapMax), Memory.readable(aHeapReserved));
			for (MemoryConfiguration.HeapComponent aComponent: MemoryConfiguration.HeapComponent.values()) {
				LOGGER.debug("\t{}: {}", aComponent, Memory.readable(aMemMode.getMemory(aComponent)));
			}
			LOGGER.debug("Native Max {} Reserved {}", Memory.readable(aNativeMax), Memory.readable(aNativeReserved));
			for (MemoryConfiguration.NativeComponent aComponent: MemoryConfiguration.NativeComponent.values()) {
				LOGGER.debug("\t{}: {}", aComponent, Memory.readable(aMemMode.getMemory(aComponent)));
			}
		}

		return aMemMode;
	}

	private long readMemorySize(Option<String> theProperty, long theDefault) {
		// Reads the option's text through get. An absent value, or any failure of
		// Memory.fromReadable, gives theDefault; a failure also logs a warning with the bad text.
		String theSize = this.get(theProperty);
		if (theSize != null) {
			try {
				long aSize = Memory.fromReadable(theSize);
				return aSize;
			}
			catch (Exception e) {
				LOGGER.warn("Incorrect pool size settings {}, using the default value {}", theSize, theDefault);
				return theDefault;
			}
		}
		else {
			return theDefault;
		}
	}
}
