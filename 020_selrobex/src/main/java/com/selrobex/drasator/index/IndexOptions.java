/*
 * Declares the index, bulk-load, statistics, transaction and optimize settings of a database as
 * static property descriptors. Each descriptor is built from a string key and either a default
 * value or a value class, plus a chain of builder flags. Callers read and write values through a
 * Metadata instance, as the static helpers here do: isMemory and isDisk compare its INDEX_TYPE,
 * memory and disk apply a set of defaults and then set INDEX_TYPE, and isPersist and
 * progressOutput each read a single entry. The class keeps no instance state. The injected
 * singleton only makes the class available as a MetaPropertyProvider. Every descriptor, and the
 * ASYNC_FLUSH flag taken from a system property, is created once during class initialization in
 * declaration order.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.rdf.rio.ProcessorContext;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.OptionsCategory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.PrintStream;
import java.util.Optional;
import java.util.UUID;

import static com.selrobex.common.base.SystemUtil.getPropertyAsBoolean;
import static com.selrobex.drasator.metadata.MetaProperties.defaults;
import static com.selrobex.drasator.metadata.MetaProperties.diskProperties;
import static com.selrobex.drasator.metadata.MetaProperties.memoryProperties;
import static com.selrobex.drasator.metadata.MetaProperty.config;
import static com.selrobex.drasator.metadata.MetaProperty.info;

/**
 * <p>Indexing options</p>
 *
 */
@Singleton
public final class IndexOptions implements MetaPropertyProvider {

	/**
	 * Storage kinds stored under the index.type key, which INDEX_TYPE defaults to Disk. isMemory
	 * and isDisk compare against these constants with ==. That comparison is exact because each
	 * enum constant exists once per class loader.
	 */
	public enum IndexType {
		/**
		 * Deprecated but still referenced: isMemory tests for it and memory() sets it, so both
		 * helpers depend on this constant.
		 */
		@Deprecated Memory,
		/**
		 * The default kind of INDEX_TYPE, which disk() sets after applying the diskProperties()
		 * defaults.
		 */
		Disk
	}

	/**
	 * Option keys as compile-time string constants, each passed to config or info below to name
	 * one property. Because they are constants, their position relative to the descriptors has no
	 * effect on initialization order. Values are looked up by the key text, so renaming a constant
	 * changes nothing, but editing its string changes the key every stored value is filed under.
	 */
	private static final String OPTION_SIZE = "index.size";
	private static final String OPTION_PERSIST = "index.persist";
	/**
	 * Nests under the text of the index.persist key. Only the deprecated SYNC descriptor uses it.
	 */
	private static final String OPTION_SYNC = "index.persist.sync";
	private static final String OPTION_INDEX_TYPE = "index.type";
	/**
	 * Names the informational DIFF_INDEX_SIZE, not the two differential limit settings. Those use
	 * the separate differential.enable.limit and differential.merge.limit keys.
	 */
	private static final String OPTION_DIFF_SIZE = "index.differential.size";
	/**
	 * Backs CANONICAL_LITERALS. The key text says canonical, not inlined, so trace stored values
	 * by the string rather than by this constant's name.
	 */
	private static final String OPTION_INLINED = "index.literals.canonical";
	/**
	 * Backs INLINE_BOOLEANS and sits beside the literal key above, but it is a separate key with
	 * its own default.
	 */
	private static final String OPTION_BOOLEANS_INLINED = "index.booleans.canonical";
	/**
	 * Backs INLINING_VERSION, whose Integer default is 2.
	 */
	private static final String OPTION_INLINING_VERSION = "index.literal.canonicalization.version";
	/**
	 * Backs the informational INDEX_STRATEGY. The deprecated aggregate setting on the next key is
	 * a distinct entry.
	 */
	private static final String OPTION_INDEX_STRATEGY = "index.strategy";
	private static final String OPTION_INDEX_AGG = "index.aggregate";
	private static final String OPTION_INDEX_NG = "index.named.graphs";
	/**
	 * Backs the deprecated INDEX_CONNECTION_TIMEOUT_MS. The key text carries no unit, but the
	 * default assigned to it is computed in milliseconds.
	 */
	private static final String OPTION_INDEX_CONNECTION_TIMEOUT_MS = "index.connection.timeout";
	/**
	 * Backs DIFF_INDEX_MIN_LIMIT, a statement count with default 500,000.
	 */
	private static final String OPTION_DIFF_INDEX_MIN = "index.differential.enable.limit";
	/**
	 * Backs DIFF_INDEX_MAX_LIMIT, an entry count with default 20,000.
	 */
	private static final String OPTION_DIFF_INDEX_MAX = "index.differential.merge.limit";
	/**
	 * The bulkloader.* keys back temporary descriptors: named graphs, estimated size and
	 * overwrite.
	 */
	private static final String OPTION_BULK_LOADER_NAMED_GRAPHS = "index.bulkloader.named.graphs";
	private static final String OPTION_BULK_LOADER_ESTIMATED_SIZE = "index.bulkloader.estimated.size";
	private static final String OPTION_BULK_LOADER_OVERWRITE_DATA = "index.bulkloader.overwrite";
	/**
	 * Backs the informational STATS_UPDATE_COUNT counter. The other statistics.update.* keys below
	 * back configurable thresholds.
	 */
	private static final String OPTION_STATS_UPDATE_COUNT = "index.statistics.update.count";
	/**
	 * Backs STATS_UPDATE_DB_MIN_SIZE. A differently spelled legacy key,
	 * index.statistics.update.dbminsize, is written inline on the deprecated twin further down.
	 */
	private static final String OPTION_STATS_UPDATE_MIN_SIZE = "index.statistics.update.min.size";
	private static final String OPTION_STATS_UPDATE_AUTO = "index.statistics.update.automatic";
	private static final String OPTION_STATS_UPDATE_RATIO = "index.statistics.update.ratio";
	private static final String OPTION_STATS_UPDATE_BLOCKING_RATIO = "index.statistics.update.blocking.ratio";
	/**
	 * Backs COMPRESSION, whose values are the CompressionType constants.
	 */
	private static final String OPTION_STORAGE_COMPRESSION = "index.compression";
	/**
	 * Among these constants, only this key lies under transaction. rather than index. or optimize.
	 * WRITE_CONFLICT_STRATEGY uses it.
	 */
	private static final String OPTION_WRITE_CONFLICT_STRATEGY = "transaction.write.conflict.strategy";
	/**
	 * The optimize.* keys back the OPTIMIZE_* descriptors and the dictionary-vacuuming flag.
	 */
	private static final String OPTION_OPTIMIZE_VACUUM_DATA = "optimize.vacuum.data";
	private static final String OPTION_OPTIMIZE_VACUUM_DICTIONARY = "optimize.vacuum.dictionary";
    /**
     * Extends the text of the optimize.vacuum.dictionary key with a suffix, yet it is an
     * independent entry. Setting one does not set the other.
     */
    private static final String OPTION_DICTIONARY_VACUUMING_MULTITHREADED = "optimize.vacuum.dictionary.is_multithreaded";
	private static final String OPTION_OPTIMIZE_STATISTICS = "optimize.statistics";
	private static final String OPTION_OPTIMIZE_COMPACT = "optimize.compact";
	/**
	 * Backs OPTIMIZE_LITERAL_INDEX even though its text says index.numbers. Search by this string
	 * when tracing stored values.
	 */
	private static final String OPTION_OPTIMIZE_LITERAL_INDEX = "optimize.index.numbers";
	private static final String OPTION_OPTIMIZE_DISK_SPACE_FORCE = "optimize.disk.space.force";
	private static final String OPTION_OPTIMIZE_THROTTLE_OVERRIDE = "optimize.throttle.override";
	/**
	 * Backs WAL_ENABLED, a Boolean that defaults to true.
	 */
	private static final String OPTION_STORAGE_WAL_ENABLED = "index.wal.enabled";
	/**
	 * Backs BULK_LOAD_SST_CHUNK_SIZE. The next key backs BULK_LOAD_VALUE_SIZE_THRESHOLD.
	 */
	private static final String OPTION_BULK_LOAD_SST_CHUNK = "index.bulk.load.sst.chunk";
	private static final String OPTION_BULK_LOAD_VALUE_SIZE_THRESHOLD = "index.bulk.load.value.size.threshold";
    /**
     * Backs TX_BULK_LOAD_HARD_THRESHOLD, whose default is 4,000,000 quads.
     */
    private static final String OPTION_TX_BULK_LOAD_HARD_THRESHOLD = "index.bulk.load.tx.threshold";
    /**
     * Backs TX_BULK_LOAD_ADAPTIVE_THRESHOLD, not a field named after this constant. The key text
     * and the field name differ.
     */
    private static final String OPTION_TX_SST_WRITE_LIMIT = "index.bulk.load.sst.txlimit";
    /**
     * Backs the parser and handler limits and the resize switch. All three are temporary
     * descriptors whose defaults come from ProcessorContext or are literal.
     */
    private static final String OPTION_BULK_LOAD_MAX_PARSERS = "index.bulk.load.max.parsers";
    private static final String OPTION_BULK_LOAD_MAX_HANDLERS = "index.bulk.load.max.handlers";
    private static final String OPTION_BULK_LOAD_RESIZE_HANDLERS = "index.bulk.load.resize.handlers";
    /**
     * The remaining index.statistics.* keys back the characteristic-set limit, cache capacity,
     * chain switch, range sample size, object-join switch, active-graph switch and creation-time
     * strategy.
     */
    private static final String OPTION_STATS_CHARACTERISTIC_SETS_LIMIT = "index.statistics.characteristic.limit";
    private static final String OPTION_STATS_CACHE_CAPACITY = "index.statistics.cache.capacity";
    private static final String OPTION_STATISTICS_CHAINS = "index.statistics.chains.enabled";
    private static final String OPTION_STATS_RANGE_SAMPLE_SIZE = "index.statistics.range.sample.size";
    private static final String OPTION_STATISTICS_OBJECT_JOIN_ENABLED = "index.statistics.object_joins.enabled";
    private static final String OPTION_STATS_ENABLE_ACTIVE_GRAPH = "index.statistics.enable_active_graph";
    private static final String OPTION_STATISTICS_ON_DB_CREATION = "index.statistics.on_db_create";

    /**
     * The path where indexes are stored (only used if persist is true)
     */
    public static final ConfigProperty<File> HOME = config("database.home", File.class).index().build();

    /**
     * Informational Long stored under index.size, starting at 0L. It is built with info, so its
     * chain has only the index and readable flags and no creatable or writable step.
     */
    public static final InfoProperty<Long> SIZE = info(OPTION_SIZE, 0L)
                                                                       .index()
                                                                       .readable()
                                                                       .build();


    /**
     * Product 64 × 1024 × 1024 × 4 = 268,435,456, which is 256 × 2^20. The L suffixes make the
     * arithmetic long. It is a boxed Long, not a compile-time constant, so it is only assigned
     * when class initialization reaches this line.
     */
    public static final Long BULK_LOAD_DICTIONARY_RESERVED_MEM = 64L * 1024L * 1024L * 4L;
    /**
     * Defaults to 0L and is flagged temporary, creatable and index. The L suffix gives the default
     * the Long type that the field declares.
     */
    public static final ConfigProperty<Long> BULK_LOAD_DICTIONARY_MEM = config("dictionary.bulk.load", 0L).temporary()
                                                                                                            .creatable()
                                                                                                            .index()
                                                                                                            .build();

    /**
     * Defaults to false and is read by isPersist through Metadata.is. It carries both the index
     * and database flags and is readable, writable and creatable.
     */
    public static final ConfigProperty<Boolean> PERSIST = config(OPTION_PERSIST, false).index()
                                                                                       .database()
                                                                                       .readable()
                                                                                       .writable()
                                                                                       .creatable()
                                                                                       .build();

    /**
     * Controls whether changes should be written to the disk immediately or in background.
     */
    @Deprecated
    public static final ConfigProperty<Boolean> SYNC = config(OPTION_SYNC, true).memoryIndex()
                                                                                               .readable()
                                                                                               .writable()
                                                                                               .creatable()
                                                                                               .build();


    /**
     * Defaults to Disk. Its chain is readable and creatable with no writable step. memory() and
     * disk() set it only after applying their defaults, so the type each factory picks is the last
     * value written.
     */
    public static final ConfigProperty<IndexType> INDEX_TYPE = config(OPTION_INDEX_TYPE, IndexType.Disk).index()
	                                                                                              .readable()
	                                                                                              .creatable()
	                                                                                              .build();

    /**
     * <p>Option for inlining no-string typed literals, such as integers, floats, etc.</p>
     *
     * <p>Best choice is to keep this option set to {@code true} in order to have all benefits from
     * indexing inlined literals (loading and querying performance). However, due to the lossy canonicalization
     * of certain types of number literals, in some cases it may be required/better to switch canonicalization off.</p>
     *
     * <p>Note that since this value changes the semantics of literal equality, it cannot be
     * changed without recreating the database.</p>
     */
    public static final ConfigProperty<Boolean> CANONICAL_LITERALS = config(OPTION_INLINED, true).index().readable()
                                                                                                    .creatable()
                                                                                                    .category(OptionsCategory.INDEX)
                                                                                                    .label("Literal Canonicalization")
                                                                                                    .description("Specify that non-string typed literals are canonicalized in the database. Improves query and loading performance, but does change literal values to a canonical form. For example, \"1\"^^xsd:byte is canonicalized to \"1\"^^xsd:integer. Set this option to false if you require literals to be exactly as specified, rather than canonicalized. The default value is 'true'. note that, this value can only be set at database creation time and cannot be changed at a future time.")
                                                                                                    .build();

    /**
     * Has its own key with default true. Unlike CANONICAL_LITERALS, its chain has readable but no
     * creatable step.
     */
    public static final ConfigProperty<Boolean> INLINE_BOOLEANS = config(OPTION_BOOLEANS_INLINED, true).index()
                                                                                                        .readable()
                                                                                                        .build();

    /**
     * Integer default 2, readable only. Nothing in this class interprets the number; it is stored
     * and returned as given.
     */
    public static final ConfigProperty<Integer> INLINING_VERSION = config(OPTION_INLINING_VERSION, 2).index()
                                                                                                                                  .readable()
                                                                                                                                  .build();

    /**
     * Deprecated since 11.0 and defaults to AggregateIndexes.Off. Like INDEX_NAMED_GRAPHS, it is
     * flagged database rather than index, and it has no writable step.
     */
    @Deprecated(since = "11.0")
    public static final ConfigProperty<AggregateIndexes> INDEXES_AGGREGATE = config(OPTION_INDEX_AGG, AggregateIndexes.Off)
                                                                                                    .database()
                                                                                                    .readable()
                                                                                                    .creatable()
                                                                                                    .build();

	/**
	 * An info descriptor with default NO_AGGREGATE_INDEXES under its own key. It is unaffected by
	 * the deprecated aggregate setting above because the two use different keys.
	 */
	public static final InfoProperty<IndexStrategy> INDEX_STRATEGY = info(OPTION_INDEX_STRATEGY, IndexStrategy.NO_AGGREGATE_INDEXES).index()
	                                                                                                                              .readable()
	                                                                                                                              .build();

	/**
	 * Whether the named graphs of a database are indexed.
	 */
	public static final ConfigProperty<Boolean> INDEX_NAMED_GRAPHS = config(OPTION_INDEX_NG, true).database().readable().creatable().build();

	/**
	 * One hour, the default of the timeout of index connections.
	 */
	public static final long DEFAULT_INDEX_CONNECTION_TIMEOUT_MS = java.util.concurrent.TimeUnit.HOURS.toMillis(1);

	/**
	 * Its default must stay declared above this line. DEFAULT_INDEX_CONNECTION_TIMEOUT_MS comes
	 * from a method call, so it is not a compile-time constant and is only set when initialization
	 * reaches it. TimeUnit.HOURS.toMillis(1) gives 3,600,000 ms. The chain carries only the index
	 * flag.
	 */
	@Deprecated
	public static final ConfigProperty<Long> INDEX_CONNECTION_TIMEOUT_MS = config(OPTION_INDEX_CONNECTION_TIMEOUT_MS, DEFAULT_INDEX_CONNECTION_TIMEOUT_MS).index().build();


	/**
	 * Informational Integer, default 0. The two differential limits declared next are separate
	 * writable configs with defaults of 500,000 statements and 20,000 entries.
	 */
	public static final InfoProperty<Integer> DIFF_INDEX_SIZE = info(OPTION_DIFF_SIZE, 0).index()
	                                                                                      .readable()
	                                                                                      .build();

	/**
	 * Minimum number of statements in the database before differential indexes are used
	 */
	public static final ConfigProperty<Integer> DIFF_INDEX_MIN_LIMIT = config(OPTION_DIFF_INDEX_MIN, 500000).index()
	                                                                                                         .readable()
	                                                                                                         .creatable()
	                                                                                                         .writable()
	                                                                                                         .category(OptionsCategory.INDEX)
	                                                                                                         .label("Differential Index Minimum")
	                                                                                                         .description("NOTE: Not used in Drasator v7+. The minimum number of statements in the Drasator database before differential indexes are used.")
                                                                                                             .build();

	/**
	 * If the differential index is larger than this number of entries then it will be merged into the stable indexes
	 */
	public static final ConfigProperty<Integer> DIFF_INDEX_MAX_LIMIT = config(OPTION_DIFF_INDEX_MAX, 20000).index()
	                                                                                                       .readable()
	                                                                                                       .creatable()
	                                                                                                       .writable()
	                                                                                                       .category(OptionsCategory.INDEX)
	                                                                                                       .label("Differential Merge Maximum")
	                                                                                                       .description("NOTE: Not used in Drasator v7+. The size in number of RDF statements before the differential indexes are merged to the main indexes.")
                                                                                                           .build();


	/**
	 * Built from PrintStream.class, so there is no default stream. The key progress.output is
	 * written inline rather than through an OPTION_ constant. It is flagged index and temporary.
	 */
	public static final InfoProperty<PrintStream> PROGRESS_OUTPUT = info("progress.output", PrintStream.class).index()
	                                                                                                        .temporary()
	                                                                                                        .build();

	/**
	 * Defaults to true and is marked only temporary, with no index flag. It is a different key
	 * from INDEX_NAMED_GRAPHS.
	 */
	public static final InfoProperty<Boolean> BULK_LOADER_NAMED_GRAPHS = info(OPTION_BULK_LOADER_NAMED_GRAPHS, true).temporary().build();
	/**
	 * Defaults to 1024L, and the L suffix matches the declared Long type. It is temporary only.
	 */
	public static final InfoProperty<Long> BULK_LOADER_ESTIMATED_SIZE = info(OPTION_BULK_LOADER_ESTIMATED_SIZE, 1024L).temporary().build();

    /**
     * Takes its default from ProcessorContext.DEFAULT_MAX_PARSER_COUNT, so changing that constant
     * changes this option's starting value. It is flagged temporary, index and creatable.
     */
    public static final ConfigProperty<Integer> BULK_LOAD_MAX_PARSERS = config(OPTION_BULK_LOAD_MAX_PARSERS, ProcessorContext.DEFAULT_MAX_PARSER_COUNT).temporary()
                                                                                                                                                     .index()
                                                                                                                                                     .creatable()
                                                                                                                                                     .build();

    /**
     * Same flags as the parser limit above. Its default comes from
     * ProcessorContext.DEFAULT_MAX_HANDLER_COUNT.
     */
    public static final ConfigProperty<Integer> BULK_LOAD_MAX_HANDLERS = config(OPTION_BULK_LOAD_MAX_HANDLERS, ProcessorContext.DEFAULT_MAX_HANDLER_COUNT).temporary()
                                                                                                                                                       .index()
                                                                                                                                                       .creatable()
                                                                                                                                                       .build();

    /**
     * Defaults to true, with the same temporary, index and creatable flags as the two counts above
     * it.
     */
    public static final ConfigProperty<Boolean> BULK_LOAD_RESIZE_HANDLERS = config(OPTION_BULK_LOAD_RESIZE_HANDLERS, true).temporary()
                                                                                                                             .index()
                                                                                                                             .creatable()
                                                                                                                             .build();

    /**
     * Defaults to true. It is scoped with diskIndex instead of index and marked temporary, with no
     * readable or creatable step.
     */
    public static final ConfigProperty<Boolean> BULK_LOADER_OVERWRITE_DATA = config(OPTION_BULK_LOADER_OVERWRITE_DATA, true).diskIndex()
	                                                                                                                         .temporary()
	                                                                                                                         .build();

    /**
     * Informational Long counter that starts at 0L and is readable.
     */
    public static final InfoProperty<Long> STATS_UPDATE_COUNT = info(OPTION_STATS_UPDATE_COUNT, 0L).index().readable().build();

    /**
     * Default 10,000 triples: with it, a database of 9,999 triples is below the minimum and one of
     * 10,000 is not. The L suffix keeps the literal a Long. Its chain includes
     * writableWhileOnline.
     */
    public static final ConfigProperty<Long> STATS_UPDATE_DB_MIN_SIZE = config(OPTION_STATS_UPDATE_MIN_SIZE, 10_000L).index()
                                                                                                                        .readable()
                                                                                                                        .creatable()
                                                                                                                        .writableWhileOnline()
                                                                                                                        .category(OptionsCategory.INDEX)
                                                                                                                        .label("Minimum Statistics Update Size")
                                                                                                                        .description("Minimum number of triples that should be in the database for statistics to be updated automatically")
                                                                                                                        .build();

    /**
     * Legacy key index.statistics.update.dbminsize with the same 10,000 default as
     * STATS_UPDATE_DB_MIN_SIZE. It is a temporary info descriptor under a different key, so the
     * two are separate entries.
     */
    @Deprecated
    public static final InfoProperty<Long> DEPRECATED_STATS_UPDATE_DB_MIN_SIZE = info("index.statistics.update.dbminsize", 10_000L).temporary()
                                                                                                                                    .build();

    /**
     * Defaults to StatisticsStrategy.Sync. The chain has readable and creatable steps but no
     * writable or writableWhileOnline.
     */
    public static final ConfigProperty<StatisticsStrategy> STATISTICS_ON_DB_CREATION = config(OPTION_STATISTICS_ON_DB_CREATION, StatisticsStrategy.Sync).index()
                                                                                                                                                                 .readable()
                                                                                                                                                                 .creatable()
                                                                                                                                                                 .category(OptionsCategory.INDEX)
                                                                                                                                                                 .label("Statistics behavior upon database creation")
                                                                                                                                                                 .description(
                                                                                                                                                                         "Determines whether and how selectivity statistics is computed when a database is bulk loaded. By default it's computed synchronously.")
                                                                                                                                                                 .build();

    /**
     * Defaults to true. It shares the writableWhileOnline flag with STATS_UPDATE_DB_MIN_SIZE,
     * STATS_UPDATE_RATIO and STATS_UPDATE_BLOCKING_RATIO.
     */
    public static final ConfigProperty<Boolean> AUTO_STATS_UPDATE = config(OPTION_STATS_UPDATE_AUTO, true).index()
                                                                                                               .readable()
                                                                                                               .creatable()
                                                                                                               .writableWhileOnline()
                                                                                                               .category(OptionsCategory.INDEX)
                                                                                                               .label("Automatic Statistics Update")
                                                                                                               .description("Determines whether statistics are maintained automatically. When set to \"true\", Drasator will decide when to update statistics as the database is modified through additions and removals and update statistics as needed. If this option is set to \"false\", Drasator will never update the statistics regardless of how much the database is updated.")
                                                                                                               .build();

	/**
	 * Storage compression kinds, each carrying an explicit byte that value() exposes. The bytes
	 * are not the ordinals: LZ4 has ordinal 2 but value 4, so ordinal() and value() are not
	 * interchangeable.
	 */
	public enum CompressionType {
		/**
		 * Value 0, equal to its ordinal. SNAPPY's value 1 likewise equals its ordinal, and LZ4 is
		 * where the two diverge.
		 */
		NONE((byte) 0),
		/**
		 * Deprecated since 12.0 but still declared with byte 1. COMPRESSION defaults to LZ4, not
		 * to this constant.
		 */
		@Deprecated(since = "12.0") SNAPPY((byte) 1),
		/**
		 * Byte 4, so no constant here uses 2 or 3. COMPRESSION uses this as its default.
		 */
		LZ4((byte) 4);

		/**
		 * Package-private and final. It is assigned once in the constructor, so a constant's code
		 * never changes at runtime.
		 */
		final byte value;

		/**
		 * Enum constructors are implicitly private, so only the three constants above ever receive
		 * codes.
		 */
		CompressionType(final byte theValue) {
			this.value = theValue;
		}

		/**
		 * Returns the fixed code. No reverse lookup from a byte back to a constant is declared in
		 * this enum.
		 */
		public byte value() {
			return value;
		}
	}

	/**
	 * Configuration option determining how write conflicts should be resolved.
	 */
	public enum WriteConflictStrategy {
		/**
		 * Flag false: choosing this strategy does not force conflict checking.
		 * WRITE_CONFLICT_STRATEGY defaults here.
		 */
		LAST_COMMIT_WINS(false),

		/**
		 * The only strategy whose flag is true.
		 */
		ABORT_ON_CONFLICT(true);

		/**
		 * Set per constant by the constructor. forcesWriteConflictChecking is its only reader.
		 */
		private final boolean forceWriteConflictChecking;

		WriteConflictStrategy(boolean theForceWriteConflictChecking) {
			forceWriteConflictChecking = theForceWriteConflictChecking;
		}

		/**
		 * Returns the per-constant flag: false for LAST_COMMIT_WINS and true for
		 * ABORT_ON_CONFLICT. Callers can test the flag instead of comparing constants.
		 */
		public boolean forcesWriteConflictChecking() {
			return forceWriteConflictChecking;
		}
	}

	/**
	 * Defaults to LZ4. It is readable and creatable, with no writable step.
	 */
	public static final ConfigProperty<CompressionType> COMPRESSION = config(OPTION_STORAGE_COMPRESSION, CompressionType.LZ4).index()
	                                                                                                         .readable()
	                                                                                                         .creatable()
	                                                                                                         .build();

	/**
	 * Defaults to LAST_COMMIT_WINS, whose forcesWriteConflictChecking is false. It is the only
	 * descriptor here filed under OptionsCategory.TRANSACTION.
	 */
	public static final ConfigProperty<WriteConflictStrategy> WRITE_CONFLICT_STRATEGY = config(OPTION_WRITE_CONFLICT_STRATEGY, WriteConflictStrategy.LAST_COMMIT_WINS)
	                                                                                                                         .index()
	                                                                                                                         .readable()
	                                                                                                                         .creatable()
	                                                                                                                         .category(OptionsCategory.TRANSACTION)
	                                                                                                                         .label("Write Conflict Strategy")
	                                                                                                                         .description("Which conflict resolution strategy to use for this database. Write conflicts occur when two transactions attempt to modify the same statement in"+
			"the database simultaneously.")
                                                                                                                             .build();

	/**
	 * Defaults to true. The chain has index, readable and creatable steps only.
	 */
	public static final ConfigProperty<Boolean> WAL_ENABLED = config(OPTION_STORAGE_WAL_ENABLED, true).index().readable().creatable().build();

	/**
	 * Default 1000 × 1000 × 1000 = 1,000,000,000, a decimal billion rather than 2^30
	 * (1,073,741,824). All factors are long, so the product cannot overflow int arithmetic.
	 */
	public static final ConfigProperty<Long> BULK_LOAD_SST_CHUNK_SIZE = config(OPTION_BULK_LOAD_SST_CHUNK, 1000L * 1000L *1000L).index()
	                                                                                                                               .readable()
	                                                                                                                               .creatable()
	                                                                                                                               .build();

	/**
	 * Default 500 × 1000 × 1000 = 500,000,000, which is half the SST chunk default above. The long
	 * factors likewise keep the product out of int arithmetic.
	 */
	public static final ConfigProperty<Long> BULK_LOAD_VALUE_SIZE_THRESHOLD = config(OPTION_BULK_LOAD_VALUE_SIZE_THRESHOLD, 500L * 1000L * 1000L).index()
	                                                                                                                                                      .readable()
	                                                                                                                                                      .creatable()
	                                                                                                                                                      .build();

    /**
     * Number of quads in a transaction from which a bulk load-like algorithm is used instead of
     * an ordinary transactional write.
     */
    public static final ConfigProperty<Long> TX_BULK_LOAD_HARD_THRESHOLD = config(OPTION_TX_BULK_LOAD_HARD_THRESHOLD, 4L * 1000L * 1000L).index()
                                                                                                                                             .readable()
                                                                                                                                             .creatable()
                                                                                                                                             .writableWhileOnline()
                                                                                                                                             .category(OptionsCategory.INDEX)
                                                                                                                                             .label("Transaction bulk loading threshold")
                                                                                                                                             .description("Threshold of actual number of quads, where Drasator use bulk loading. Max effective value is 8388608.")
                                                                                                                                             .build();

    /**
     * Estimated input size of a transaction at which bulk loading is considered for transactional updates.
     */
    public static final ConfigProperty<Long> TX_BULK_LOAD_ADAPTIVE_THRESHOLD = config(OPTION_TX_SST_WRITE_LIMIT, 495L * 1000L).index()
                                                                                                                               .readable()
                                                                                                                               .creatable()
                                                                                                                               .writableWhileOnline()
                                                                                                                               .category(OptionsCategory.INDEX)
                                                                                                                               .label("Transaction bulk loading, soft threshold")
                                                                                                                               .description("Threshold estimated input size at which the bulk loading mechanism will be considered for transactional updates.")
                                                                                                                               .build();

	/**
	 * Indicates if there will be a multi-threaded (concurrent) processing of segments during the dictionary vacuuming.
	 */
	public static final ConfigProperty<Boolean> IS_DICTIONARY_VACUUMING_MULTITHREADED =
			config(OPTION_DICTIONARY_VACUUMING_MULTITHREADED,
					false).index()
					.readable()
					.creatable()
					.build();
	/**
	 * percentage of recent update operations beyond which statistics will be recomputed
	 */
	public static final ConfigProperty<Double> STATS_UPDATE_RATIO = config(OPTION_STATS_UPDATE_RATIO, 0.1d).index().readable()
	                                                                                                       .creatable()
	                                                                                                       .writableWhileOnline()
	                                                                                                       .category(OptionsCategory.INDEX)
	                                                                                                       .label("Statistics Update Ratio")
	                                                                                                       .description("Ratio of updated triples to the number of triples in the database that triggers the automatic statistics computation in a background thread")
                                                                                                           .build();

    /**
     * percentage of recent update operations beyond which statistics will be recomputed synchronously
     */
    public static final ConfigProperty<Double> STATS_UPDATE_BLOCKING_RATIO = config(OPTION_STATS_UPDATE_BLOCKING_RATIO, 0.0).index()
                                                                                                                                      .readable()
                                                                                                                                      .creatable()
                                                                                                                                      .writableWhileOnline()
                                                                                                                                      .category(OptionsCategory.INDEX)
                                                                                                                                      .label("Statistics Update Blocking Ratio")
                                                                                                                                      .description("Once the ratio of updated triples to database size goes over this limit statistics computation will be performed synchronously within the transaction instead of a background thread. Setting this option to a non-positive number (<= 0) will disable blocking updates.")
                                                                                                                                      .build();

    /**
     * Maximum number of elements in cardinality caches. Capacity is per database, not per query.
     */
    public static final ConfigProperty<Integer> CARDINALITY_CACHE_CAPACITY = config(OPTION_STATS_CACHE_CAPACITY, 1024).index().readable()
                                                                                                                          .creatable()
                                                                                                                          .writable()
                                                                                                                          .category(OptionsCategory.INDEX)
                                                                                                                          .label("Cache Capacity")
                                                                                                                          .description("The max capacity for the query pattern cardinality cache that is shared across queries to the same database.")
                                                                                                                          .build();

    /**
     * Maximum number of summarized characteristic sets we compute when generating statistics for the database
     */
    public static final ConfigProperty<Integer> STATISTICS_CHARACTERISTIC_SETS_LIMIT = config(OPTION_STATS_CHARACTERISTIC_SETS_LIMIT,
                                                                                              10000).index()
                                                                                                    .readable()
                                                                                                    .creatable()
                                                                                                    .writableWhileOnline()
                                                                                                    .category(OptionsCategory.INDEX)
                                                                                                    .label("Statistics Characteristic Sets Limit")
                                                                                                    .description("The max number of characteristic sets computed as a part of the statistical summary of the database. More diverse datasets " +
                                                                                                            "may require a higher number for more accurate query planning. " +
                                                                                                            "The downside is higher memory footprint and slower planning")
                                                                                                    .build();

    /**
     * Number of elements sampled by the index to decide if a range contains objects or data
     */
    public static final ConfigProperty<Integer> STATISTICS_RANGE_SAMPLE_SIZE = config(OPTION_STATS_RANGE_SAMPLE_SIZE, 100).index().readable()
                                                                                                                           .creatable()
                                                                                                                           .writableWhileOnline()
                                                                                                                           .category(OptionsCategory.INDEX)
                                                                                                                           .label("Statistics Range Sample Size")
                                                                                                                           .description("The number of elements from the range of a property that are examined " +
                                                                                                                                   "to classify the property as an object or data property. Used for query optimization.")
                                                                                                                           .build();

    /**
     * Defaults to true. It is writableWhileOnline and filed under OptionsCategory.INDEX, like the
     * statistics limits above it.
     */
    public static final ConfigProperty<Boolean> STATISTICS_CHAINS_ENABLED = config(OPTION_STATISTICS_CHAINS, true).index().readable()
                                                                                                                      .creatable()
                                                                                                                      .writableWhileOnline()
                                                                                                                      .category(OptionsCategory.INDEX)
                                                                                                                      .label("Enable chain statistics")
                                                                                                                      .description("If true, Drasator will pre-compute the number of times frequent binary chains occur in the data and will use that information for query optimization." +
                                                                                                                              "Could be disabled for very large or very complex datasets. Changes to this option will take effect the next time statistics is recomputed.")
                                                                                                                      .build();

    /**
     * Defaults to true, with the same flags and category as STATISTICS_CHAINS_ENABLED but under
     * its own key.
     */
    public static final ConfigProperty<Boolean> STATISTICS_OBJECT_JOIN_ENABLED = config(OPTION_STATISTICS_OBJECT_JOIN_ENABLED, true).index()
                                                                                                                                      .readable()
                                                                                                                                      .creatable()
                                                                                                                                      .writableWhileOnline()
                                                                                                                                      .category(OptionsCategory.INDEX)
                                                                                                                                      .label("Enable object join cardinality statistics")
                                                                                                                                      .description("If true, Drasator will pre-compute the object join cardinalities for pairs of properties in the dataset. This information is used for query optimization." +
                                                                                                                                              "Could be disabled for very large or very complex datasets. Changes to this option will take effect the next time statistics is recomputed.")
                                                                                                                                      .build();

    /**
     * Defaults to true. Unlike the two switches above, its chain uses writable rather than
     * writableWhileOnline.
     */
    public static final ConfigProperty<Boolean> STATS_ENABLE_ACTIVE_GRAPH = config(OPTION_STATS_ENABLE_ACTIVE_GRAPH, true).index().readable()
                                                                                                                           .creatable()
                                                                                                                           .writable()
                                                                                                                           .category(OptionsCategory.INDEX)
                                                                                                                           .label("Enable active graph statistics for cardinality estimations")
                                                                                                                           .description("If true, Drasator will adjust the cardinality estimation for a query with based on the size of the active graph. " +
                                                                                                                                   "Could be disabled for databases with few large named graphs with non-overlapping data.")
                                                                                                                           .build();

    /**
     * The key index.writer.merge.limit is written inline instead of through an OPTION_ constant.
     * It defaults to 1000 triples and, like STATS_ENABLE_ACTIVE_GRAPH, is writable rather than
     * writableWhileOnline.
     */
    public static final ConfigProperty<Integer> INDEX_WRITER_MERGE_LIMIT = config("index.writer.merge.limit", 1000).index()
                                                                                                                           .readable()
                                                                                                                           .creatable()
                                                                                                                           .writable()
                                                                                                                           .category(OptionsCategory.INDEX)
                                                                                                                           .label("Writer Merge Limit")
                                                                                                                           .description("Maximum number of triples to keep in memory for merging interleaving additions and removals while querying uncommitted state")
                                                                                                                           .build();

    /**
     * Default 100,000,000, written with underscores. It fits the declared Integer type, whose
     * maximum of 2,147,483,647 is about 21 times the default.
     */
    public static final ConfigProperty<Integer> STATISTICS_SKETCH_CAPACITY =
            config("index.statistics.sketch.capacity", 100_000_000).index()
                                                                   .readable()
                                                                   .creatable()
                                                                   .writableWhileOnline()
                                                                   .category(OptionsCategory.INDEX)
                                                                   .label("Cardinality sketch capacity")
                                                                   .description("The max number of objects that can be added to a sketch data structure before a new sketch is created")
                                                                   .build();

    /**
     * Default 0.001: in a database of 2,000,000 triples, a predicate with fewer than 2,000 triples
     * falls under this share. The key is inline and has no OPTION_ constant.
     */
    public static final ConfigProperty<Double> STATISTICS_RARE_PREDICATE =
            config("index.statistics.predicate.threshold", 0.001).index()
                                                                 .readable()
                                                                 .creatable()
                                                                 .writableWhileOnline()
                                                                 .category(OptionsCategory.INDEX)
                                                                 .label("Rare predicate threshold for statistics")
                                                                 .description("If a certain predicate occurs " +
                                                                         "in less than this share of all triples in the data, Drasator will not maintain extended statistics for that predicate.")
                                                                 .build();

    /**
     * Holds a UUID with no default, since it is built from UUID.class. It is the only descriptor
     * here flagged nonsecure, and it carries both writable and writableWhileOnline.
     */
    public static final ConfigProperty<UUID> LAST_COMMITTED_TX = config("index.last.tx", UUID.class).index()
                                                                                                         .nonsecure()
                                                                                                         .creatable()
                                                                                                         .readable()
                                                                                                         .writable()
                                                                                                         .writableWhileOnline()
                                                                                                         .build();

    /**
     * Unique prefix used for the in-memory representation of BNodes.
     */
    public static final ConfigProperty<String> BNODE_PREFIX_ID = config("bnode.prefix.id", String.class).temporary().build();

    /**
     * <p>
     * Indicates if data is vacuumed during an {@code optimize()} operation.
     */
    public static final ConfigProperty<Boolean> OPTIMIZE_VACUUM_DATA = config(OPTION_OPTIMIZE_VACUUM_DATA, true).index()
                                                                                                                  .readable()
                                                                                                                  .creatable()
                                                                                                                  .writableWhileOnline()
                                                                                                                  .build();

    /**
     * <p>
     * Indicates if the dictionary is vacuumed during an explicit {@code vacuum()} operation.
     */
    public static final ConfigProperty<Boolean> OPTIMIZE_VACUUM_DICTIONARY = config(OPTION_OPTIMIZE_VACUUM_DICTIONARY, false).index()
                                                                                                                             .readable()
                                                                                                                             .creatable()
                                                                                                                             .writableWhileOnline()
                                                                                                                             .build();

    /**
     * <p>
     * Indicates if the statistics are to be computed in an {@code optimize()} operation.
     */
    public static final ConfigProperty<Boolean> OPTIMIZE_STATISTICS = config(OPTION_OPTIMIZE_STATISTICS, true).index()
                                                                                                               .readable()
                                                                                                               .creatable()
                                                                                                               .writableWhileOnline()
                                                                                                               .build();

    /**
     * <p>
     * Indicates if the database is to be compacted(flushed and files merged) in {@code optimize()} operation.
     */
    public static final ConfigProperty<Boolean> OPTIMIZE_COMPACT = config(OPTION_OPTIMIZE_COMPACT, true).index()
                                                                                                            .readable()
                                                                                                            .creatable()
                                                                                                            .writableWhileOnline()
                                                                                                            .build();

    /**
     * <p>
     * Indicates if the literal index is converted into inlined representation
     * in {@code optimize()} operation. Should have effect only in case if
     * literal inlining was turned off in database options
     */
    public static final ConfigProperty<Boolean> OPTIMIZE_LITERAL_INDEX = config(OPTION_OPTIMIZE_LITERAL_INDEX, true).index()
                                                                                                                      .readable()
                                                                                                                      .creatable()
                                                                                                                      .writableWhileOnline()
                                                                                                                      .build();

    /**
     * Defaults to false and is marked temporary only, with no index, readable or creatable step.
     */
    public static final ConfigProperty<Boolean> OPTIMIZE_DISK_SPACE_FORCE = config(OPTION_OPTIMIZE_DISK_SPACE_FORCE, false).temporary().build();
    /**
     * Same shape as the disk-space flag above: default false, temporary only.
     */
    public static final ConfigProperty<Boolean> OPTIMIZE_THROTTLE_OVERRIDE = config(OPTION_OPTIMIZE_THROTTLE_OVERRIDE, false).temporary().build();

    @Inject
    IndexOptions() {
    }

    /**
     * True only when the stored INDEX_TYPE is the deprecated Memory constant. If get yields null,
     * both isMemory and isDisk return false, since == against a constant is then false.
     */
    public static boolean isMemory(final Metadata theOptions) {
        return theOptions.get(INDEX_TYPE) == IndexType.Memory;
    }

    /**
     * True only for Disk. For a Metadata made by disk(), INDEX_TYPE was set to Disk as the last
     * step.
     */
    public static boolean isDisk(final Metadata theOptions) {
        return theOptions.get(INDEX_TYPE) == IndexType.Disk;
    }

    /**
     * Applies defaults(memoryProperties()) and then sets INDEX_TYPE to Memory, returning what set
     * returns. Because the set comes after the defaults, the Memory type is the last value written
     * for that key.
     */
    public static Metadata memory() {
		return defaults(memoryProperties()).set(INDEX_TYPE, IndexType.Memory);
    }

    /**
     * Mirror of memory(): applies defaults(diskProperties()) and then sets INDEX_TYPE to Disk as
     * the final step.
     */
    public static Metadata disk() {
		return defaults(diskProperties()).set(INDEX_TYPE, IndexType.Disk);
    }

	/**
	 * Reads the Boolean PERSIST option through Metadata.is rather than get. PERSIST defaults to
	 * false.
	 */
	public static boolean isPersist(final Metadata theOptions) {
		return theOptions.is(PERSIST);
	}

	/**
	 * Wraps the result with Optional.ofNullable, so a null from get becomes an empty Optional.
	 * This matters because PROGRESS_OUTPUT is declared with a class and no default stream.
	 */
	public static Optional<PrintStream> progressOutput(Metadata theOptions) {
		return Optional.ofNullable(theOptions.get(PROGRESS_OUTPUT));
	}


	/**
	 * A JVM system property name, not a Metadata key. It is read through SystemUtil rather than
	 * from any Metadata.
	 */
	private static final String PROPERTY_FILE_FLUSH_ASYNC = "file.flush.async";
	/**
	 * Read once, when this class is initialized, defaulting to true. Because the field is static
	 * final, setting the system property after that point does not change it. It is declared last,
	 * so it is assigned after every descriptor above.
	 */
	public static final boolean ASYNC_FLUSH = getPropertyAsBoolean(PROPERTY_FILE_FLUSH_ASYNC, true);

}
