package com.selrobex.drasator.index;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.timeout.TimerManager;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.PrintStream;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Common options that are used throughout our index implementations
 *
 */
@Singleton
public final class IndexOptions implements MetaPropertyProvider {

    public enum IndexType {
        /** The index is kept in memory */
        @Deprecated
        Memory,
        /** The index is stored on disk */
        Disk
    }

    /**
     * These strings are the names the metadata is keyed by; changing one renames the property
     * itself, not just the constant.
     */
    private static final String OPTION_SIZE = "index.size";
    private static final String OPTION_PERSIST = "index.persist";
    private static final String OPTION_SYNC = "index.persist.sync";
    private static final String OPTION_INDEX_TYPE = "index.type";
    private static final String OPTION_DIFF_SIZE = "index.differential.size";
    private static final String OPTION_INLINED = "index.literals.canonical";
    private static final String OPTION_BOOLEANS_INLINED = "index.booleans.canonical";
    private static final String OPTION_INLINING_VERSION = "index.literal.canonicalization.version";
    private static final String OPTION_INDEX_STRATEGY = "index.strategy";
    private static final String OPTION_INDEX_NG = "index.named.graphs";
    private static final String OPTION_DIFF_INDEX_MIN = "index.differential.enable.limit";
    private static final String OPTION_DIFF_INDEX_MAX = "index.differential.merge.limit";
    private static final String OPTION_INDEX_CONNECTION_TIMEOUT_MS = "index.connection.timeout";
    private static final String OPTION_INDEX_CONNECTION_TIMER = "index.connection.timer";
    private static final String OPTION_BULK_LOADER_NAMED_GRAPHS = "index.bulkloader.named.graphs";
    private static final String OPTION_BULK_LOADER_ESTIMATED_SIZE = "index.bulkloader.estimated.size";

    private static final String OPTION_LUCENE_MMAP = "index.lucene.mmap";

    public static final InfoProperty<Long> SIZE = MetaProperty.info(OPTION_SIZE, (long)0).index().readable().build();

    public static final ConfigProperty<Boolean> PERSIST = MetaProperty.config(OPTION_PERSIST, false).index().database().readable().writable().creatable().build();

    @Deprecated
    public static final ConfigProperty<Boolean> SYNC = MetaProperty.config(OPTION_SYNC, true).memoryIndex().readable().writable().creatable().build();

    /**
     * Readable and creatable, but unlike PERSIST it is not marked writable.
     */
    public static final ConfigProperty<IndexType> INDEX_TYPE = MetaProperty.config(OPTION_INDEX_TYPE, IndexType.Disk)
                                                                            .index()
                                                                            .readable()
                                                                            .creatable()
                                                                            .build();

    public static final ConfigProperty<Boolean> CANONICAL_LITERALS = MetaProperty.config(OPTION_INLINED, true).index().readable().creatable().build();

    public static final ConfigProperty<Boolean> INLINE_BOOLEANS = MetaProperty.config(OPTION_BOOLEANS_INLINED, true).index().build();

    public static final ConfigProperty<Integer> INLINING_VERSION = MetaProperty.config(OPTION_INLINING_VERSION, 2).index().build();

    public static final ConfigProperty<Boolean> INDEX_NAMED_GRAPHS = MetaProperty.config(OPTION_INDEX_NG, true).database().readable().creatable().build();

    public static final InfoProperty<IndexStrategy> INDEX_STRATEGY = MetaProperty.info(OPTION_INDEX_STRATEGY, IndexStrategy.QUADS).index().build();

    public static final InfoProperty<Integer> DIFF_INDEX_SIZE = MetaProperty.info(OPTION_DIFF_SIZE, 0).index().readable().build();

    /**
     * Defaults are 500,000 for the enable limit and 20,000 for the merge limit.
     */
    public static final ConfigProperty<Integer> DIFF_INDEX_MIN_LIMIT = MetaProperty.config(OPTION_DIFF_INDEX_MIN, 500_000).index().readable().creatable().writable().build();

    public static final ConfigProperty<Integer> DIFF_INDEX_MAX_LIMIT = MetaProperty.config(OPTION_DIFF_INDEX_MAX, 20_000).index().readable().creatable().writable().build();

    /**
     * One hour, i.e. 3,600,000 ms. The deprecated timeout property below takes its default from
     * here.
     */
    public static final long DEFAULT_INDEX_CONNECTION_TIMEOUT_MS = TimeUnit.HOURS.toMillis(1);

    @Deprecated
    public static final ConfigProperty<Long> INDEX_CONNECTION_TIMEOUT_MS = MetaProperty.config(OPTION_INDEX_CONNECTION_TIMEOUT_MS, DEFAULT_INDEX_CONNECTION_TIMEOUT_MS).index().build();

    /**
     * Built from a type rather than a default value and marked temporary, so it holds an object
     * supplied at runtime.
     */
    public static final ConfigProperty<TimerManager> INDEX_CONNECTION_TIMER = MetaProperty.config(OPTION_INDEX_CONNECTION_TIMER, TimerManager.class).index().temporary().build();

    /**
     * Has no default value, so it may be absent; progressOutput wraps it in an Optional for that
     * reason.
     */
    public static final InfoProperty<PrintStream> PROGRESS_OUTPUT = MetaProperty.info("progress.output", PrintStream.class).index().temporary().build();

    /**
     * The bulk-loader properties carry neither index() nor database() scope, only temporary().
     */
    public static final InfoProperty<Boolean> BULK_LOADER_NAMED_GRAPHS = MetaProperty.info(OPTION_BULK_LOADER_NAMED_GRAPHS, true).temporary().build();

    public static final InfoProperty<Long> BULK_LOADER_ESTIMATED_SIZE = MetaProperty.info(OPTION_BULK_LOADER_ESTIMATED_SIZE, 1024L).temporary().build();

    public static final InfoProperty<Long> STATS_UPDATE_COUNT = MetaProperty.info("index.statistics.update.count", 0L).index().build();

    public static final InfoProperty<Long> STATS_UPDATE_DB_MIN_SIZE = MetaProperty.info("index.statistics.update.dbminsize", 10000L).index().build();

    public static final ConfigProperty<Boolean> AUTO_STATS_UPDATE = MetaProperty.config("index.statistics.update.automatic", true).index().readable().creatable().writableWhileOnline().build();

    /**
     * No default value. Unlike the other properties it is nonsecure, and it stays writable while
     * the database is online.
     */
    public static final ConfigProperty<UUID> LAST_COMMITTED_TX = MetaProperty.config("index.last.tx", UUID.class).index().nonsecure().creatable().readable().writable().writableWhileOnline().build();

    public static final ConfigProperty<Boolean> LUCENE_MMAP = MetaProperty.config(OPTION_LUCENE_MMAP, true).readable().writable().build();

    /**
     * Name of the system property that controls whether file flushes are done asynchronously.
     */
    private static final String PROPERTY_FILE_FLUSH_ASYNC = "file.flush.async";

    /**
     * Return {@code true} if should use <i>async</i> file flushes (instead of {@code fsync}) when committing a transaction.
     *
     * @see #PROPERTY_FILE_FLUSH_ASYNC
     */
    public static final boolean ASYNC_FLUSH = SystemUtil.getPropertyAsBoolean(PROPERTY_FILE_FLUSH_ASYNC, true);

    @Inject
    IndexOptions() {
    }

    /**
     * Return {@code true} if the given options indicate that the index is memory
     *
     * @param theOptions the instance options to check
     * @return {@code true} if the instance is a memory instance
     */
    public static boolean isMemory(final Metadata theOptions) {
        // == is exact for enum constants. If get yields null, both isMemory and isDisk return
        // false.
        return theOptions.get(INDEX_TYPE) == IndexType.Memory;
    }

    /**
     * Return {@code true} if the given options indicate that the index is a disk-based index
     *
     * @param theOptions the instance options to check
     * @return {@code true} if the instance is disk based
     */
    public static boolean isDisk(final Metadata theOptions) {
        return theOptions.get(INDEX_TYPE) == IndexType.Disk;
    }

    /**
     * Create a new configuration object which will be a memory index.
     *
     * @return the memory index configuration
     */
    public static Metadata memory() {
        // Start from the memory-property defaults, then override INDEX_TYPE, whose own default is
        // Disk.
        return MetaProperties.defaults(MetaProperties.memoryProperties())
                             .set(INDEX_TYPE, IndexType.Memory);
    }

    /**
     * Return whether the options indicate if the index should be persisted to disk or memory
     *
     * @param theOptions the instance options to check
     * @return {@code true} if the instance is persistent
     */
    public static boolean isPersist(final Metadata theOptions) {
        // PERSIST defaults to false, so an unset value reads as not persistent.
        return theOptions.is(PERSIST);
    }

    /**
     * Return (if present) the {@link PrintStream} to send output about long-running bulk loads.
     *
     * @param theOptions the instance options
     * @return the print stream if it is set in the options
     */
    public static Optional<PrintStream> progressOutput(final Metadata theOptions) {
        // ofNullable is needed because PROGRESS_OUTPUT has no default value.
        return Optional.ofNullable(theOptions.get(PROGRESS_OUTPUT));
    }
}
