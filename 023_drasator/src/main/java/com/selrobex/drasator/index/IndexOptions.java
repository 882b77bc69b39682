package com.selrobex.drasator.index;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.timeout.TimerManager;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.PrintStream;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static com.selrobex.drasator.metadata.MetaProperties.memoryProperties;
import static com.selrobex.drasator.metadata.MetaProperty.config;
import static com.selrobex.drasator.metadata.MetaProperty.info;

/**
 * Guice binds one shared instance. Every option is a static field, so the instance carries no
 * state of its own and exists to be registered as a MetaPropertyProvider.
 */
@Singleton
public final class IndexOptions implements MetaPropertyProvider {

	/**
	 * Whether or not the index should be backed by disk or just kept in
	 * memory.
	 */
	public static enum IndexType {
		/**
		 * Deprecated, yet isMemory still checks for it and memory() still sets it, so removing it
		 * breaks both. INDEX_TYPE defaults to Disk.
		 */
		@Deprecated
		Memory,
		Disk
	}

	/**
	 * The number of statements in the index
	 */
	private static final String OPTION_SIZE = "index.size";

	/**
	 * Whether or not the index has been persisted
	 */
	private static final String OPTION_PERSIST = "index.persist";

	/**
	 * Whether or not to fully flush updates to disk before returning control to the caller
	 */
	private static final String OPTION_SYNC = "index.persist.sync";

	/**
	 * Whether the index is stored in memory or disk
	 */
	private static final String OPTION_INDEX_TYPE = "index.type";

	/**
	 * The number of statements in the differential index
	 */
	private static final String OPTION_DIFF_SIZE = "index.differential.size";

	/**
	 * If the literal canonicalizer is enabled.
	 */
	private static final String OPTION_INLINED = "index.literals.canonical";

	/**
	 * If booleans should be inlined
	 */
	private static final String OPTION_BOOLEANS_INLINED = "index.booleans.canonical";

	/**
	 * The version of the literal canonicalizer used to inline the literals.
	 */
	private static final String OPTION_INLINING_VERSION = "index.literal.canonicalization.version";

	/**
	 * The index strategy, e.g. QUADS
	 */
	private static final String OPTION_INDEX_STRATEGY = "index.strategy";

	/**
	 * Whether or not the index includes quads
	 */
	private static final String OPTION_INDEX_NG = "index.named.graphs";

	/**
	 * The minimum number of statements required for enabling a differential index
	 */
	private static final String OPTION_DIFF_INDEX_MIN = "index.differential.enable.limit";

	/**
	 * The maximum size of the differential index in terms of statements before triggering a merge
     * with the main index.
	 */
	private static final String OPTION_DIFF_INDEX_MAX = "index.differential.merge.limit";

    /**
     * The max allowed connection time for any individual operation on the index (in milliseconds)
     */
    private static final String OPTION_INDEX_CONNECTION_TIMEOUT_MS = "index.connection.timeout";

	/**
	 * A query timer manager that is used to check for query timeouts during index operations.
	 */
	private static final String OPTION_INDEX_CONNECTION_TIMER = "index.connection.timer";

	/**
	 * Whether or not the bulk loader should use named graphs. This is a temporary setting.
	 */
	private static final String OPTION_BULK_LOADER_NAMED_GRAPHS = "index.bulkloader.named.graphs";

	/**
	 * The estimated number of statements for a bulk load. This is a temporary setting.
	 */
	private static final String OPTION_BULK_LOADER_ESTIMATED_SIZE = "index.bulkloader.estimated.size";

	/**
	 * The number of statements in the index
	 */
	public static final InfoProperty<Long> SIZE = info(OPTION_SIZE, 0L).index().readable().build();

	/**
	 * Whether or not the index has been persisted
	 */
	public static final ConfigProperty<Boolean> PERSIST = config(OPTION_PERSIST, false).index().database().readable().writable().creatable().build();

	/**
	 * Whether or not to fully flush memory index updates to disk before returning control
	 * to the caller
	 */
    @Deprecated
	public static final ConfigProperty<Boolean> SYNC = config(OPTION_SYNC, true).memoryIndex().readable().writable().creatable().build();

	/**
	 * Whether the index is stored in memory or disk
	 */
	public static final ConfigProperty<IndexType> INDEX_TYPE = config(OPTION_INDEX_TYPE, IndexType.Disk).index().readable().creatable().build();

	/**
	 * Whether RDF literals should be canonicalized and inlined
	 */
	public static final ConfigProperty<Boolean> CANONICAL_LITERALS = config(OPTION_INLINED, true).index().readable().creatable().build();

	/**
	 * If boolean true/false should be inlined
	 */
	public static final ConfigProperty<Boolean> INLINE_BOOLEANS = config(OPTION_BOOLEANS_INLINED, true).index().build();

	/**
	 * The version of literal inlining
	 */
	public static final ConfigProperty<Integer> INLINING_VERSION = config(OPTION_INLINING_VERSION, 2).index().build();

	/**
	 * Whether or not the index includes quads
	 */
	public static final ConfigProperty<Boolean> INDEX_NAMED_GRAPHS = config(OPTION_INDEX_NG, true).database().readable().creatable().build();

	/**
	 * The index strategy, defaults to QUADS
	 */
	public static final InfoProperty<IndexStrategy> INDEX_STRATEGY = info(OPTION_INDEX_STRATEGY, IndexStrategy.QUADS).index().build();

	/**
	 * The number of statements in the differential index
	 */
	public static final InfoProperty<Integer> DIFF_INDEX_SIZE = info(OPTION_DIFF_SIZE, 0).index().readable().build();

	/**
	 * The minimum size of a differential index which should be used while performing computations.
	 */
	public static final ConfigProperty<Integer> DIFF_INDEX_MIN_LIMIT = config(OPTION_DIFF_INDEX_MIN, 500000).index().readable().creatable().writable().build();

	/**
	 * The maximum size of the differential index before it should be folded back into an actual
	 * index.
	 */
	public static final ConfigProperty<Integer> DIFF_INDEX_MAX_LIMIT = config(OPTION_DIFF_INDEX_MAX, 20000).index().readable().creatable().writable().build();
	
	/**
	 * One hour, 3,600,000 ms. This must stay above INDEX_CONNECTION_TIMEOUT_MS, whose initializer
	 * reads it as the default; the Javadoc trailing on this line belongs to that property.
	 */
	public static final long DEFAULT_INDEX_CONNECTION_TIMEOUT_MS = TimeUnit.HOURS.toMillis(1l);	/**
     * The max allowed connection age for any individual operation on the index (in milliseconds)
     *
     * @deprecated see {@link #INDEX_CONNECTION_TIMER}
     */
	@Deprecated
    public static final ConfigProperty<Long> INDEX_CONNECTION_TIMEOUT_MS = config(OPTION_INDEX_CONNECTION_TIMEOUT_MS, DEFAULT_INDEX_CONNECTION_TIMEOUT_MS).index().build();

	/**
	 * A query timer manager that is used to check for query timeouts during index operations.
	 */
	public static final ConfigProperty<TimerManager> INDEX_CONNECTION_TIMER = config(OPTION_INDEX_CONNECTION_TIMER, TimerManager.class).index().temporary().build();

	/**
	 * The output stream to notify on progress of index operations.
	 */
	public static final InfoProperty<PrintStream> PROGRESS_OUTPUT = info("progress.output", PrintStream.class).index().temporary().build();

	/**
	 * Whether or not the bulk loader should use named graphs. This is a temporary setting.
	 */
	public static final InfoProperty<Boolean> BULK_LOADER_NAMED_GRAPHS = info(OPTION_BULK_LOADER_NAMED_GRAPHS, true).temporary().build();

	/**
	 * The estimated number of statements for a bulk load. This is a temporary setting.
	 */
	public static final InfoProperty<Long> BULK_LOADER_ESTIMATED_SIZE = info(OPTION_BULK_LOADER_ESTIMATED_SIZE, 1024L).temporary().build();

    /**
     * The number of times the statistics of the index have been updated
     */
    public static final InfoProperty<Long> STATS_UPDATE_COUNT = info("index.statistics.update.count", 0L).index().build();

    /**
     * The minimum size a database must be before performing an automatic update to the statistics.
     */
    public static final InfoProperty<Long> STATS_UPDATE_DB_MIN_SIZE = info("index.statistics.update.dbminsize", 10000L).index().build();

    /**
     * Whether or not to automatically update the statistics on commit
     */
    public static final ConfigProperty<Boolean> AUTO_STATS_UPDATE = config("index.statistics.update.automatic", true).index().readable().creatable().writableWhileOnline().build();

    /**
     * The UUID of the last committed transaction to change the index.
     */
    public static final ConfigProperty<UUID> LAST_COMMITTED_TX = config("index.last.tx", UUID.class).index().nonsecure().creatable().readable().writable().writableWhileOnline().build();

    /**
     * Package-private so only Guice or code in this package builds the instance; the body is empty
     * because there is no state to set up.
     */
    @Inject
	IndexOptions() {
	}

	/**
	 * True only when INDEX_TYPE holds the deprecated Memory value; comparing with == is sound
	 * because IndexType is an enum.
	 */
	public static boolean isMemory(Metadata theOptions) {
		return theOptions.get(INDEX_TYPE) == IndexType.Memory;
	}

	/**
	 * With just two enum values, this is the opposite of isMemory whenever INDEX_TYPE resolves to
	 * a value.
	 */
	public static boolean isDisk(Metadata theOptions) {
		return theOptions.get(INDEX_TYPE) == IndexType.Disk;
	}

	/**
	 * Starts from the defaults of the memory-index properties and overrides INDEX_TYPE, whose own
	 * default is Disk, with Memory.
	 */
	public static Metadata memory() {
		return MetaProperties.defaults(memoryProperties()).set(INDEX_TYPE, IndexType.Memory);
	}

	/**
	 * PERSIST is declared with false as its default value.
	 */
	public static boolean isPersist(Metadata theOptions) {
		return theOptions.is(PERSIST);
	}

	/**
	 * PROGRESS_OUTPUT is declared with a type but no default value, so the lookup can come back
	 * null; ofNullable turns that into an empty Optional.
	 */
	public static Optional<PrintStream> progressOutput(Metadata theOptions) {
		return Optional.ofNullable(theOptions.get(PROGRESS_OUTPUT));
	}

	/**
	 * The property name to set whether or not data blocks should be asynchronously flushed back to disk.  Defaults to true.
	 */
	private static final String PROPERTY_FILE_FLUSH_ASYNC = "file.flush.async";

	/**
	 * The system value of {@link #PROPERTY_FILE_FLUSH_ASYNC}
	 */
	public static final boolean ASYNC_FLUSH = SystemUtil.getPropertyAsBoolean(PROPERTY_FILE_FLUSH_ASYNC, true);
}
