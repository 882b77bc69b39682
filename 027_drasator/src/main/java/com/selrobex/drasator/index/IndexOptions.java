package com.selrobex.drasator.index;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

/**
 * User configurable options and provides default values for use during all
 * phases of a {@link com.selrobex.drasator.index.Index}'s lifecycle,
 * including lifecycle events, querying and the query lifecycle.
 */
@Singleton
public final class IndexOptions implements MetaPropertyProvider {

	/**
	 * Enum to indicate index type being used.
	 */
	public static enum IndexType {
		/**
		 * isMemory and isDisk test against these constants with ==. That comparison is exact for
		 * enum constants because each one has a single instance.
		 */
		Memory,
		/**
		 * INDEX_TYPE defaults to this constant, so metadata that never sets the type counts as a
		 * disk index.
		 */
		Disk
	}

	/**
	 * Key for HOME. Although it lives in IndexOptions, the key begins with "database.". HOME is
	 * marked index() only, is not readable, and has no default value.
	 */
	private static final String OPTION_HOME = "database.home";

	/**
	 * Key for SIZE, an info property whose declared default is 0L.
	 */
	private static final String OPTION_SIZE = "index.size";

	/**
	 * Key for PERSIST, whose declared default is false. memoryPersistable always overrides it to
	 * true.
	 */
	private static final String OPTION_PERSIST = "index.persist";

	// force archives to synchronize with the file system after every write
	private static final String OPTION_SYNC = "index.persist.sync";

    /**
     * Key for INDEX_TYPE. The property is creatable but not writable, and defaults to
     * IndexType.Disk.
     */
    private static final String OPTION_INDEX_TYPE = "index.type";

	/**
	 * Key for DIFF_INDEX_SIZE, whose default is 0. The related limits default to 1,000,000 updates
	 * before buffering is enabled and 10,000 buffered updates before a merge.
	 */
	private static final String OPTION_DIFF_SIZE = "index.differential.size";

	// put canonical literals into the indexes or not
	private static final String OPTION_INLINED = "index.literals.canonical";

	// the indexes that the database should maintain
	private static final String OPTION_INDEX_STRATEGY = "index.strategy";

	/**
	 * Key for INDEX_NAMED_GRAPHS, whose default is true. Unlike most index options, it is marked
	 * database() rather than index().
	 */
	private static final String OPTION_INDEX_NG = "index.named.graphs";

	// the number of updates to the indexes before turning on buffering
	private static final String OPTION_DIFF_INDEX_MIN = "index.differential.enable.limit";

	// the number of updates to the buffer before merging the buffer into the indexes
	private static final String OPTION_DIFF_INDEX_MAX = "index.differential.merge.limit";

	/**
	 * Key for BULK_LOADER_OUTPUT, whose default is System.out. It carries no scope or readable
	 * marker, and bulkOutput hands it out only when progress monitoring is on.
	 */
	private static final String OPTION_BULK_LOADER_OUTPUT = "index.bulkloader.output";

	/**
	 * Key for INDEX_CONNECTION_TIMEOUT_MS. The value is in milliseconds.
	 */
	private static final String OPTION_INDEX_CONNECTION_TIMEOUT_MS = "index.connection.timeout";

	/**
	 * Key for BULK_LOADER_NAMED_GRAPHS, whose default is true.
	 */
	private static final String OPTION_BULK_LOADER_NAMED_GRAPHS = "index.bulkloader.named.graphs";

	/**
	 * Home directory for the index.
	 */
	public static final ConfigProperty<File> HOME = MetaProperty.config(OPTION_HOME, File.class)
                                                                       .index()
                                                                       .build();

	/**
	 * The amount of space on disk that a database consumes.
	 */
	public static final InfoProperty<Long> SIZE =  MetaProperty.info(OPTION_SIZE, 0L)
			                                                  .index()
                                                              .readable()
                                                              .build();

	/**
	 * Option for setting whether or not the index is persistent
	 */
	public static final ConfigProperty<Boolean> PERSIST = MetaProperty.config(OPTION_PERSIST, false)
			                                                                .index()
                                                                            .database()
                                                                            .readable()
                                                                            .writable()
                                                                            .creatable()
                                                                            .build();

	/**
	 * Whether a commit to the database is immediately synchronized to the file-system.
	 */
	public static final ConfigProperty<Boolean> SYNC = MetaProperty.config(OPTION_SYNC, true)
			                                                             .memoryIndex()
                                                                         .readable()
                                                                         .writable()
                                                                         .creatable()
                                                                         .build();

	/**
	 * Index implementation to be used for the database.
	 *
	 * @see com.selrobex.drasator.index.IndexFactory
	 * @see com.selrobex.drasator.index.disk.DiskIndex
	 * @see com.selrobex.drasator.index.memory.MemoryIndex
	 */
	public static final ConfigProperty<IndexType> INDEX_TYPE = MetaProperty.config(OPTION_INDEX_TYPE, IndexType.Disk)
			                                                            .index()
                                                                        .readable()
                                                                        .creatable()
                                                                        .build();

	/**
	 * If true, literals are stored in their canonical form in the index, which leads to some performance and space
	 * improvements, but is only possible for the types of {@link org.openrdf.model.Literal literal} implemented
	 * by Drasator.  Third-party, custom Literal implementations cannot be stored in canonical form.
	 */
	public static final ConfigProperty<Boolean> CANONICAL_LITERALS = MetaProperty.config(OPTION_INLINED, true)
			                                                                             .index()
                                                                                         .readable()
                                                                                         .creatable()
                                                                                         .build();

	/**
	 * Flag to turn off the indexing of named graphs for the database.
	 */
	public static final ConfigProperty<Boolean> INDEX_NAMED_GRAPHS = MetaProperty.config(OPTION_INDEX_NG, true)
			                                                                .database()
                                                                       .readable()
                                                                       .creatable()
                                                                       .build();

	/**
	 * Stores the indexing strategy for the database.
	 */
	public static final InfoProperty<IndexStrategy> INDEX_STRATEGY = MetaProperty.info(OPTION_INDEX_STRATEGY, IndexStrategy.QUADS)
			                                                                        .index()
                                                                                    .build();

	/**
	 * The current size of the differential index.  The differential index is separate index used to store updates by
	 * the index management process.
	 *
	 * @see com.selrobex.drasator.index.IndexManagement
	 */
	public static final InfoProperty<Integer> DIFF_INDEX_SIZE = MetaProperty.info(OPTION_DIFF_SIZE, 0)
			                                                                      .index()
                                                                                  .readable()
                                                                                  .build();

	/**
	 * The limit on the number of changes made to a database before the differential index is enabled.
	 */
	public static final ConfigProperty<Integer> DIFF_INDEX_MIN_LIMIT = MetaProperty.config(OPTION_DIFF_INDEX_MIN, 1000000)
			                                                                                           .index()
                                                                                                       .readable()
                                                                                                       .creatable()
                                                                                                       .writable()
                                                                                                       .build();

	/**
	 * The limit on the number of changes that will remain in the differential index before its changes are merged into
	 * the main index.
	 */
	public static final ConfigProperty<Integer> DIFF_INDEX_MAX_LIMIT = MetaProperty.config(OPTION_DIFF_INDEX_MAX, 10000)
			                                                                  .index()
                                                                              .readable()
                                                                              .creatable()
                                                                              .writable()
                                                                              .build();

	/**
	 * Matches the -1 that the INDEX_CONNECTION_TIMEOUT_MS doc names as the value that disables the
	 * timeout.
	 */
	public static final long NO_INDEX_CONNECTION_TIMEOUT = -1;

	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000. This is the declared default of
	 * INDEX_CONNECTION_TIMEOUT_MS.
	 */
	public static final long DEFAULT_INDEX_CONNECTION_TIMEOUT_MS = TimeUnit.HOURS.toMillis(1);

	/**
	 * Timeout for closing inactive database connections.  If {@code -1}, it is disabled.
	 */
	public static final ConfigProperty<Long> INDEX_CONNECTION_TIMEOUT_MS = MetaProperty.config(OPTION_INDEX_CONNECTION_TIMEOUT_MS, DEFAULT_INDEX_CONNECTION_TIMEOUT_MS)
			                                                                            .index()
                                                                                        .readable()
                                                                                        .creatable()
                                                                                        .writable()
                                                                                        .build();

	/**
	 * Stream used for the bulk loader to write status updates to as it loads data.  By default, this is
	 * {@code stdout}.
	 */
	public static final InfoProperty<PrintStream> BULK_LOADER_OUTPUT = MetaProperty.info(OPTION_BULK_LOADER_OUTPUT, System.out).build();

	/**
	 * Flag to indicate whether or not the bulk loader should keep named graphs.
	 */
	public static final InfoProperty<Boolean> BULK_LOADER_NAMED_GRAPHS = MetaProperty.info(OPTION_BULK_LOADER_NAMED_GRAPHS, true).build();

	/**
	 * The number of writes made to the index.  When it reaches a threshold, a new query planning sketch will be built.
	 */
	public static final InfoProperty<Long> STATS_UPDATE_COUNT = MetaProperty.info("index.statistics.update.count", 0L).index().build();

	/**
	 * The initial number of statements in index when stats update writes begin.
	 */
	public static final InfoProperty<Long> STATS_UPDATE_DB_MIN_SIZE = MetaProperty.info("index.statistics.update.dbminsize", 10000L).index().build();

	/**
	 * Flag to turn off automatic query planning stats update. If turned off, stats should be explicitly updated.
	 */
	public static final ConfigProperty<Boolean> AUTO_STATS_UPDATE = MetaProperty.config("index.statistics.update.automatic", true).index().readable().creatable().writable().build();

	@Inject
	IndexOptions() {
	}

	/**
	 * Whether a commit to the database is immediately synchronized to the file-system.
	 */
	public static boolean isSync(final Metadata theOptions) {
		// SYNC is scoped with memoryIndex() and has a declared default of true.
		return theOptions.is(SYNC);
	}

	/**
	 * Returns true only when INDEX_TYPE is exactly IndexType.Memory.
	 */
	public static boolean isMemory(final Metadata theOptions) {
        // If get returns null, the == test fails and both isMemory and isDisk return false.
        return theOptions.get(INDEX_TYPE) == IndexType.Memory;
	}

	/**
	 * Returns true only when INDEX_TYPE is exactly IndexType.Disk.
	 */
	public static boolean isDisk(final Metadata theOptions) {
        return theOptions.get(INDEX_TYPE) == IndexType.Disk;
	}


	/**
	 * Default values for a memory index.
	 */
	public static Metadata memoryDefaults() {
		// INDEX_TYPE is set after the memory-property defaults are loaded. Its own default is
		// Disk, so without this override the result would not describe a memory index.
		return MetaProperties.defaults(MetaProperties.memoryProperties())
                             .set(INDEX_TYPE, IndexType.Memory);
	}

	/**
	 * Default memory-based options.
	 */
	public static Metadata memory() {
        // Uses the current System.nanoTime value as a decimal string for the name, for example
        // "81234567890123". Two calls get distinct names only if their clock readings differ.
        return memory(String.valueOf(System.nanoTime()));
    }

	/**
	 * Returns configuration options for an in-memory index.
	 */
	public static Metadata memory(String theName) {
		// Starts from memoryDefaults, so INDEX_TYPE is already Memory. The name goes into
		// DatabaseOptions.NAME, the same key that name() reads.
		return memoryDefaults().set(DatabaseOptions.NAME, theName);
	}

	/**
	 * Returns options for creating an in-memory index which has persistence options.
	 */
	public static Metadata memoryPersistable(String theName, final boolean theSync, final File theHome) {
		// PERSIST is always forced to true here. The caller supplies the home directory and the
		// sync flag, which replace the SYNC default of true.
		return memory(theName).set(IndexOptions.HOME, theHome)
                              .set(IndexOptions.PERSIST, true)
                              .set(IndexOptions.SYNC, theSync);
	}

	/**
	 * Returns true if the in-memory {@code index} will be persistent.
	 */
	public static boolean isPersist(final Metadata index) {
		// PERSIST has a declared default of false.
		return index.is(PERSIST);
	}

	/**
	 * Returns the index home.
	 */
	public static File home(final Metadata theMetadata) {
		// HOME is declared without a default value.
		return theMetadata.get(HOME);
	}

	public static String name(final Metadata theMetadata) {
		// Reads the same DatabaseOptions.NAME key that memory(String) writes.
		return theMetadata.get(DatabaseOptions.NAME);
	}

	/**
	 * Return the configuration object for reporting bulk loader progress.
	 */
	public static Optional<PrintStream> bulkOutput(final Metadata theOptions) {
		// The global LOAD_PROGRESS_MONITOR setting gates the result. When it is off, the result is
		// absent even if BULK_LOADER_OUTPUT is set. Optional.of throws NullPointerException on
		// null, so the stream must be non-null whenever the monitor is on.
		return DrasatorConfiguration.get().LOAD_PROGRESS_MONITOR ? Optional.of(theOptions.get(BULK_LOADER_OUTPUT)) : Optional.<PrintStream>absent();
	}
}
