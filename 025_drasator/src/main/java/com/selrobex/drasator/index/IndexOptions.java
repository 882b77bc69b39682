package com.selrobex.drasator.index;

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
 * One instance is bound by the injector and only exposes static properties through
 * MetaPropertyProvider, so it carries no per-instance state.
 */
@Singleton
public final class IndexOptions implements MetaPropertyProvider {

    /**
     * The index implementation to use
     */
    public enum IndexType {
        Memory,
        Disk
    }

    /**
     * Package-private so that instances come from the injector rather than from outside code.
     */
    @Inject
    IndexOptions() {
    }

    /**
     * Option names
     */
    private static final String OPTION_HOME                       = "database.home";
    /**
     * These strings are the names passed to MetaProperty, so renaming one changes the key the
     * property is looked up by.
     */
    private static final String OPTION_SIZE                       = "index.size";
    private static final String OPTION_PERSIST                    = "index.persist";
    private static final String OPTION_SYNC                       = "index.persist.sync";
    private static final String OPTION_INDEX_TYPE                 = "index.type";
    private static final String OPTION_DIFF_SIZE                  = "index.differential.size";
    private static final String OPTION_INLINED                    = "index.literals.canonical";
    private static final String OPTION_INDEX_STRATEGY             = "index.strategy";
    private static final String OPTION_INDEX_NG                   = "index.named.graphs";
    private static final String OPTION_DIFF_INDEX_MIN             = "index.differential.enable.limit";
    private static final String OPTION_DIFF_INDEX_MAX             = "index.differential.merge.limit";
    private static final String OPTION_BULK_LOADER_OUTPUT         = "index.bulkloader.output";
    /**
     * The key has no unit suffix, but the value is read as milliseconds by
     * INDEX_CONNECTION_TIMEOUT_MS.
     */
    private static final String OPTION_INDEX_CONNECTION_TIMEOUT_MS  = "index.connection.timeout";
    private static final String OPTION_BULK_LOADER_NAMED_GRAPHS   = "index.bulkloader.named.graphs";

    /**
     * The path where indexes are stored (only used if persist is true)
     */
    public static final ConfigProperty<File> HOME = MetaProperty.config(OPTION_HOME, File.class)
                                                                .index()
                                                                .build();

    /**
     * The size of the index
     */
    public static final InfoProperty<Long> SIZE = MetaProperty.info(OPTION_SIZE, 0L)
                                                            .index()
                                                            .readable()
                                                            .build();

    /**
     * true if the index should be persisted
     */
    public static final ConfigProperty<Boolean> PERSIST = MetaProperty.config(OPTION_PERSIST, false)
                                                                     .index()
                                                                     .database()
                                                                     .readable()
                                                                     .writable()
                                                                     .creatable()
                                                                     .build();

    /**
     * In-memory indexes will sync to disk if true; disabling this option will potentially result
     * in some data loss.  It is only valid to disable if {@link #PERSIST} is {@code true}.
     */
    public static final ConfigProperty<Boolean> SYNC = MetaProperty.config(OPTION_SYNC, true)
                                                                   .memoryIndex()
                                                                   .readable()
                                                                   .writable()
                                                                   .creatable()
                                                                   .build();

    /**
     * The type of index implementation to use
     */
    public static final ConfigProperty<IndexType> INDEX_TYPE = MetaProperty.config(OPTION_INDEX_TYPE, IndexType.Disk)
                                                                           .index()
                                                                           .readable()
                                                                           .creatable()
                                                                           .build();

    /**
     * If true, use inlined literals is canonicalized such that it is impossible to have two different lexical values
     * for the same literal
     */
    public static final ConfigProperty<Boolean> CANONICAL_LITERALS = MetaProperty.config(OPTION_INLINED, true)
                                                                                 .index()
                                                                                 .readable()
                                                                                 .creatable()
                                                                                 .build();
    /**
     * If false, then statements in named graphs (quads) are not supported.  This option will only be used when
     * creating a new database, otherwise the value will be based on the stored version.
     */
    public static final ConfigProperty<Boolean> INDEX_NAMED_GRAPHS = MetaProperty.config(OPTION_INDEX_NG,
                                                                                         true)
                                                                                 .database()
                                                                                 .readable()
                                                                                 .creatable()
                                                                                 .build();
    /**
     * Which index strategy to use with an {@link com.selrobex.drasator.index.IndexOptions.IndexType#Disk} index
     */
    public static final InfoProperty<IndexStrategy> INDEX_STRATEGY = MetaProperty.info(OPTION_INDEX_STRATEGY, IndexStrategy.QUADS)
                                                                                 .index()
                                                                                 .build();

    /**
     * The current size of the differential index
     */
    public static final InfoProperty<Integer> DIFF_INDEX_SIZE = MetaProperty.info(OPTION_DIFF_SIZE, 0)
                                                                            .index()
                                                                            .readable()
                                                                            .build();
    /**
     * The minimum size (in # of elements) that must exist in the main index before the differential index is enabled
     */
    public static final ConfigProperty<Integer> DIFF_INDEX_MIN_LIMIT = MetaProperty.config(OPTION_DIFF_INDEX_MIN,
                                                                                            1000000)
                                                                                   .index()
                                                                                   .readable()
                                                                                   .creatable()
                                                                                   .writable()
                                                                                   .build();

    /**
     * The maximum size (in # of elements) that must exist in the differential index before it is merged with the main index
     */
    public static final ConfigProperty<Integer> DIFF_INDEX_MAX_LIMIT = MetaProperty.config(OPTION_DIFF_INDEX_MAX,
                                                                                            10000)
                                                                                   .index()
                                                                                   .readable()
                                                                                   .creatable()
                                                                                   .writable()
                                                                                   .build();

    /**
     * Connection timeout value indicating that there is no timeout
     */
    public static final long NO_INDEX_CONNECTION_TIMEOUT = -1L;

    /**
     * One hour, so 3,600,000 ms. This is distinct from the NO_INDEX_CONNECTION_TIMEOUT sentinel of
     * -1.
     */
    public static final long DEFAULT_INDEX_CONNECTION_TIMEOUT_MS = TimeUnit.HOURS.toMillis(1L);

    /**
     * The timeout in milliseconds for an index connection
     */
    public static final ConfigProperty<Long> INDEX_CONNECTION_TIMEOUT_MS = MetaProperty.config(OPTION_INDEX_CONNECTION_TIMEOUT_MS, DEFAULT_INDEX_CONNECTION_TIMEOUT_MS)
                                                                                        .index()
                                                                                        .readable()
                                                                                        .creatable()
                                                                                        .writable()
                                                                                        .build();
    /**
     * The output stream that the bulk loader will write to, if any
     */
    public static final InfoProperty<PrintStream> BULK_LOADER_OUTPUT = MetaProperty.info(OPTION_BULK_LOADER_OUTPUT, PrintStream.class)
                                                                                   .build();

    /**
     * Set to true if the database stores statements in named graphs
     */
    public static final InfoProperty<Boolean> BULK_LOADER_NAMED_GRAPHS = MetaProperty.info(OPTION_BULK_LOADER_NAMED_GRAPHS, true)
                                                                                      .build();

    /**
     * Internal: The number of statistics updates since the last snapshot
     */
    public static final InfoProperty<Long> STATS_UPDATE_COUNT = MetaProperty.info("index.statistics.update.count", 0L)
                                                                            .index()
                                                                            .build();

    /**
     * Internal: The minimum database size before statistics snapshots are used
     */
    public static final InfoProperty<Long> STATS_UPDATE_DB_MIN_SIZE = MetaProperty.info("index.statistics.update.dbminsize", 10000L)
                                                                                  .index()
                                                                                  .build();

    /**
     * Internal: used to keep track of when updates from multiple sources and connections have been applied to the database
     */
    public static final InfoProperty<Long> LAST_COMMIT_ID = MetaProperty.info("index.last.commit.id", 0L)
                                                                          .index()
                                                                          .readable()
                                                                          .build();
    /**
     * Whether statistics are updated automatically
     */
    public static final ConfigProperty<Boolean> AUTO_STATS_UPDATE = MetaProperty.config("index.statistics.update.automatic", true)
                                                                                .index()
                                                                                .readable()
                                                                                .creatable()
                                                                                .writableWhileOnline()
                                                                                .build();

    /**
     * Reads SYNC whatever PERSIST holds, and SYNC defaults to true.
     */
    public static boolean isSync(final Metadata theOptions) {
        return theOptions.is(SYNC);
    }

    /**
     * Enum constants are singletons, so identity comparison is enough here.
     */
    public static boolean isMemory(final Metadata theOptions) {
        return theOptions.get(INDEX_TYPE) == IndexType.Memory;
    }

    /**
     * For a non-null type, exactly one of isMemory and isDisk is true, since IndexType has only
     * two constants.
     */
    public static boolean isDisk(final Metadata theOptions) {
        return theOptions.get(INDEX_TYPE) == IndexType.Disk;
    }

    /**
     * The INDEX_TYPE default is Disk, so it has to be overridden after the memory defaults are
     * applied.
     */
    public static Metadata memoryDefaults() {
        return MetaProperties.defaults(MetaProperties.memoryProperties()).set(INDEX_TYPE, IndexType.Memory);
    }

    /**
     * The name is the decimal form of System.nanoTime(), for example "123456789012". Separate
     * calls are likely to get different names, but equal readings would give equal names.
     */
    public static Metadata memory() {
        return memory(String.valueOf(System.nanoTime()));
    }

    /**
     * The name is set on a fresh defaults object, so the returned metadata is built anew for each
     * call.
     */
    public static Metadata memory(final String theName) {
        return memoryDefaults().set(DatabaseOptions.NAME, theName);
    }

    /**
     * Sets PERSIST to true, which meets the rule that SYNC may only be false when persisting. HOME
     * gives the location used because persistence is on.
     */
    public static Metadata memoryPersistable(final String theName, final boolean theSync, final File theHome) {
        return memory(theName).set(HOME, theHome).set(PERSIST, true).set(SYNC, theSync);
    }

    /**
     * HOME only matters when this returns true.
     */
    public static boolean isPersist(final Metadata theOptions) {
        return theOptions.is(PERSIST);
    }

    public static File home(final Metadata theOptions) {
        return theOptions.get(HOME);
    }

    public static String name(final Metadata theOptions) {
        return theOptions.get(DatabaseOptions.NAME);
    }

    /**
     * BULK_LOADER_OUTPUT is built from a class with no default value, so an unset stream gives an
     * absent Optional rather than null.
     */
    public static Optional<PrintStream> bulkOutput(final Metadata theOptions) {
        return Optional.fromNullable(theOptions.get(IndexOptions.BULK_LOADER_OUTPUT));
    }
}
