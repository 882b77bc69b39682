/*
 * Defines the metric settings read from the configuration, a dotted naming scheme for metric keys,
 * and helpers that create, register, export and flatten Dropwizard metrics. Names built by Naming
 * are registered in a MetricRegistry by the get-or-register helpers at the end of the class.
 * reporter() can publish that registry over JMX, where DefaultObjectNameFactory splits each dotted
 * name into ordered ObjectName keys. toMap turns a filtered view of the same metrics into a sorted
 * map of plain values. When remote access is on, RemoteAccessJmxReporter also owns an RMI registry
 * and connector server that close() must release.
 */
package com.drasator.common.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.ObjectNameFactory;
import com.codahale.metrics.RatioGauge;
import com.codahale.metrics.Reporter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Strings2;
import com.selrobex.drasator.DrasatorConfiguration;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Metrics {

    /**
     * Every member is static; the constructor throws so that even reflective instantiation fails.
     */
    private Metrics() {
        throw new AssertionError();
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(Metrics.class);

    private static final String RMI_SERVICE_URL = "service:jmx:rmi:///jndi/rmi://:%s/jmxrmi";

    public static final Option<MetricRegistry> METRICS = DrasatorConfiguration.createOption("dbms.metrics", null);

    public static final Option<Boolean> METRICS_ENABLED = DrasatorConfiguration.createOption("metrics.enabled", true);

    public static final Option<Boolean> JVM_METRICS_ENABLED = DrasatorConfiguration.createOption("metrics.jvm.enabled", false);

    /**
     * Read by reporter(), where only the exact string "jmx" starts a reporter; the default "none"
     * and every other value give a reporter that does nothing.
     */
    public static final Option<String> METRICS_REPORTER = DrasatorConfiguration.createOption("metrics.reporter", "none");

    public static final int DEFAULT_PORT = 5833;

    /**
     * One port serves both the RMI registry created by RemoteAccessJmxReporter and the service
     * URL, so it must be free when remote access is on.
     */
    public static final Option<Integer> METRICS_JMX_PORT = DrasatorConfiguration.createOption("metrics.jmx.port", DEFAULT_PORT);

    /**
     * When true, the RemoteAccessJmxReporter constructor starts an RMI registry and a JMX
     * connector server; when false, only the wrapped JmxReporter runs.
     */
    public static final Option<Boolean> METRICS_JMX_REMOTE_ACCESS = DrasatorConfiguration.createOption("metrics.jmx.remote.access", false);

    /**
     * Raw Map type. Each entry is copied into the connector server environment with its key turned
     * into a string by String.valueOf, after the daemon setting, so a configured entry with the
     * same key replaces it.
     */
    public static final Option<Map> METRICS_JMX_ENVIRONMENT = DrasatorConfiguration.createOption("metrics.jmx.environment", ImmutableMap.of());

    public static final class Naming {
        private static final String BASE = "";

        /**
         * Kernel names start with "dbms" or, for host-level values, "system". None begins with
         * "databases", so isDatabaseMetric is false for them, and DefaultObjectNameFactory gives
         * them a single name key.
         */
        public static final class Kernel {
            public static final String BASE = "dbms";
            public static final String SYSTEM_BASE = "system";
            /**
             * The prefixes nest: MEM is "dbms.memory", MEMTABLE "dbms.memory.memtable",
             * BLOCK_CACHE "dbms.memory.blockcache", and COMPACTIONS is "dbms.compactions".
             */
            public static final String MEM = BASE + ".memory";
            public static final String MEMTABLE = MEM + ".memtable";
            public static final String BLOCK_CACHE = MEM + ".blockcache";
            public static final String COMPACTIONS = Kernel.BASE + ".compactions";

            /**
             * Prefixes the argument with "dbms." without checking it, so option("version") gives
             * "dbms.version"; the credentials cache names below are built the same way.
             */
            public static String option(String theOptionName) {
                return BASE + '.' + theOptionName;
            }

            public static String version() {
                return option("version");
            }

            public static String type() {
                return option("type");
            }

            public static String id() {
                return option("id");
            }

            public static String home() {
                return option("home");
            }

            /**
             * Host-level names use the "system" prefix instead of "dbms", so they sit outside the
             * memory and compaction trees.
             */
            public static String systemUptime() {
                return SYSTEM_BASE + ".uptime";
            }

            public static String os() {
                return SYSTEM_BASE + ".os";
            }

            public static String arch() {
                return SYSTEM_BASE + ".arch";
            }

            public static String systemCpuUsage() {
                return SYSTEM_BASE + ".cpu.usage";
            }

            public static String credentialsCacheSize() {
                return option("credentials.cache.size");
            }

            public static String credentialsCacheHits() {
                return option("credentials.cache.hits");
            }

            public static String credentialsCacheMisses() {
                return option("credentials.cache.misses");
            }

            public static String credentialsCacheLoadSuccesses() {
                return option("credentials.cache.loadSuccesses");
            }

            public static String credentialsCacheLoadFailures() {
                return option("credentials.cache.loadFailures");
            }

            public static String credentialsCacheEvictions() {
                return option("credentials.cache.evictions");
            }

            /**
             * Gives "system.db.count", which lies outside Database.BASE, so isDatabaseMetric
             * returns false for it.
             */
            public static String numDatabases() {
                return SYSTEM_BASE + ".db.count";
            }

            /**
             * Gives "dbms.compactions.count"; the flush counterpart below gives
             * "dbms.memory.memtable.flush.count".
             */
            public static String numRunningCompactions() {
                return COMPACTIONS + ".count";
            }

            public static String numRunningFlushes() {
                return MEMTABLE + ".flush.count";
            }

            public static String nativeReaderMemUsed() {
                return MEM + ".native.reader.used";
            }

            public static String memtableSize() {
                return MEMTABLE + ".size";
            }

            public static String activeMemtableSize() {
                return MEMTABLE + ".active.size";
            }

            public static String immutableMemtableSize() {
                return MEMTABLE + ".immutable.size";
            }

            public static String pinnedMemtableSize() {
                return MEMTABLE + ".pinned.size";
            }

            /**
             * The cache name is inserted verbatim between BLOCK_CACHE and the suffix, so
             * blockCacheSize("x") is "dbms.memory.blockcache.x.size". A dot inside the cache name
             * adds a level, and blockCacheMax("x") nests below this one as
             * "dbms.memory.blockcache.x.size.max".
             */
            public static String blockCacheSize(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".size";
            }

            public static String pinnedBlockCacheSize(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".pinned.size";
            }

            public static String blockCacheMax(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".size.max";
            }

            public static String blockCacheRatio(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".ratio";
            }

            public static String blockCacheHits(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".hits";
            }

            public static String blockCacheMisses(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".misses";
            }

            public static String blockCacheAdds(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".add.count";
            }

            public static String blockCacheAddFailures(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".add.failure.count";
            }

            public static String blockCacheIndexRatio(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".index.ratio";
            }

            public static String blockCacheIndexHits(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".index.hits";
            }

            public static String blockCacheIndexMisses(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".index.misses";
            }

            public static String blockCacheFilterRatio(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".filter.ratio";
            }

            public static String blockCacheFilterHits(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".filter.hits";
            }

            public static String blockCacheFilterMisses(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".filter.misses";
            }

            public static String blockCacheDataRatio(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".data.ratio";
            }

            public static String blockCacheDataHits(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".data.hits";
            }

            public static String blockCacheDataMisses(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".data.misses";
            }

            public static String blockCacheBytesRead(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".read";
            }

            public static String blockCacheBytesWritten(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".written";
            }

            public static String blockCacheCachesIndexBlocks(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".cachesIndexBlocks";
            }

            public static String blockCacheHasStrictCapacityLimit(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".strictCapacity";
            }

            public static String blockCacheUsage(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".usage";
            }

            public static String blockCachePinnedUsage(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".pinnedUsage";
            }

            public static String blockCacheCapacity(String cacheName) {
                return BLOCK_CACHE + '.' + cacheName + ".capacity";
            }

            /**
             * Spelled out from BASE rather than MEM, but the result,
             * "dbms.memory.heap.query.blocks.used", shares the prefix of the MEM-based names
             * above.
             */
            public static String memHeapQueryBlocksUsed() {
                return BASE + ".memory.heap.query.blocks.used";
            }

            public static String memHeapQueryBlocksMax() {
                return BASE + ".memory.heap.query.blocks.max";
            }

            public static String memNativeQueryBlocksUsed() {
                return BASE + ".memory.native.query.blocks.used";
            }

            public static String memNativeQueryBlocksMax() {
                return BASE + ".memory.native.query.blocks.max";
            }

            public static String memHeapUsed() {
                return BASE + ".memory.heap.used";
            }

            public static String memHeapMax() {
                return BASE + ".memory.heap.max";
            }

            public static String memMappedUsed() {
                return BASE + ".memory.mapped.used";
            }

            public static String memDirectBufferUsed() {
                return BASE + ".memory.direct.buffer.used";
            }

            public static String memNativeMax() {
                return BASE + ".memory.native.max";
            }

            public static String memNativeUsed() {
                return BASE + ".memory.native.used";
            }

            /**
             * The names from here on share "dbms.memory.system"; memRss() gives
             * "dbms.memory.system.rss", and memRssPeak() nests below it as
             * "dbms.memory.system.rss.peak".
             */
            public static String memRss() {
                return BASE + ".memory.system.rss";
            }

            public static String memRssPeak() {
                return BASE + ".memory.system.rss.peak";
            }

            public static String memVirtual() {
                return BASE + ".memory.system.virtual";
            }

            public static String memRegionCount() {
                return BASE + ".memory.system.regionCount";
            }

            public static String memPinnedSize() {
                return BASE + ".memory.system.pinnedSize";
            }

            public static String pageSize() {
                return BASE + ".memory.system.pageSize";
            }

            /**
             * A new array is built on each call, so a caller may change it without affecting
             * others; it holds dbms.version, dbms.type and dbms.id in that order.
             */
            public static String[] keys() {
                return new String[]{version(), type(), id()};
            }

            /**
             * Gives "dbms.memory.system.usageRatio", beside the other memory.system names.
             */
            public static String memUsedRato() {
                return BASE + ".memory.system.usageRatio";
            }
        }

        /**
         * Per-database names take the form "databases.<db>.<suffix>", which
         * DefaultObjectNameFactory splits into a database key and a name key.
         */
        public static final class Database {
            public static final String BASE = "databases";

            /**
             * The database name is not checked. DefaultObjectNameFactory reads only its leading
             * run of letters, digits, '_' and '-' as the database, so "databases.db1.size" yields
             * database "db1" and name "size".
             */
            public static String name(final String theDb) {
                return BASE + '.' + theDb;
            }

            public static String state(final String theDb) {
                return name(theDb) + ".state";
            }

            /**
             * size() gives "databases.<db>.size" while totalDataSize() gives
             * "databases.<db>.size.disk.total", so in dotted form the second nests under the
             * first.
             */
            public static String size(final String theDb) {
                return name(theDb) + ".size";
            }

            public static String openConnections(final String theDb) {
                return name(theDb) + ".openConnections";
            }

            public static String openTransactions(final String theDb) {
                return name(theDb) + ".txns.openTransactions";
            }

            public static String txTimer(final String theDb) {
                return name(theDb) + ".txns.speed";
            }

            public static String txSize(final String theDb) {
                return name(theDb) + ".txns.size";
            }

            public static String queries(final String theDb) {
                return name(theDb) + ".queries.speed";
            }

            public static String runningQueries(final String theDb) {
                return name(theDb) + ".queries.running";
            }

            public static String planCache(final String theDb) {
                return name(theDb) + ".planCache";
            }

            public static String numFeatures(final String theDb) {
                return name(theDb) + ".spatial.numFeatures";
            }

            /**
             * With a null index type the Index methods build on the same "databases.<db>" prefix,
             * so Index.totalMemoryUsage(db, null) returns this same string. The same holds for
             * liveDataSize, numFiles, runningFlushCount and runningCompactionCount, and each such
             * pair addresses one registry entry.
             */
            public static String memory(final String theDb) {
                return name(theDb) + ".memory.total";
            }

            public static String liveDataSize(final String theDb) {
                return name(theDb) + ".liveDataSize";
            }

            public static String totalDataSize(final String theDb) {
                return name(theDb) + ".size.disk.total";
            }

            public static String runningFlushCount(final String theDb) {
                return name(theDb) + ".flushes.running";
            }

            public static String runningCompactionCount(final String theDb) {
                return name(theDb) + ".compactions.running";
            }

            public static String numFiles(final String theDb) {
                return name(theDb) + ".files.total";
            }
        }

        /**
         * Index names share Database.BASE and extend the database part with '#' and the index
         * type, keeping each index under its database in the JMX tree.
         */
        public static class Index {
            public static final String BASE = "databases";

            /**
             * For ("db1", "spatial") the result is "databases.db1#spatial", and numFiles then
             * gives "databases.db1#spatial.files.total", which maps to keys 01=db1, 02=spatial,
             * name=files.total. A null type drops the '#' part. An empty type, or one with digits,
             * fails DB_CATEGORY_PATTERN and ends up inside the name key.
             */
            public static String name(final String theDb, final String indexType) {
                String base = BASE + '.' + theDb;
                if (indexType != null) {
                    base += '#' + indexType;
                }
                return base;
            }

            public static String numFiles(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".files.total";
            }

            public static String runningFlushCount(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".flushes.running";
            }

            public static String runningCompactionCount(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".compactions.running";
            }

            public static String liveDataSize(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".liveDataSize";
            }

            public static String numKeys(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".numKeys";
            }

            public static String numLevels(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".numLevels";
            }

            public static String backgroundErrors(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".backgroundErrors";
            }

            public static String pendingCompactions(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".compactions.pending";
            }

            public static String pendingFlushes(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".flushes.pending";
            }

            public static String tableReaderMemory(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".tableReaderMemory.bytes";
            }

            public static String immutableMemtableCount(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".memtable.immutable.count";
            }

            public static String totalMemtableSize(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".memtable.total.size.bytes";
            }

            public static String totalUnpinnedMemtableSize(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".memtable.unpinned.size.bytes";
            }

            public static String totalPinnedMemtableSize(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".memtable.pinned.size.bytes";
            }

            public static String totalActiveMemtableSize(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".memtable.active.size.bytes";
            }

            public static String totalImmutableMemtableSize(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".memtable.immutable.size.bytes";
            }

            public static String immutableMemtableEntries(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".memtable.immutable.entries";
            }

            public static String activeMemtableEntries(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".memtable.active.entries";
            }

            public static String memtableStalls(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".memtable.memtableStalls";
            }

            public static String memtableSlowdowns(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".memtable.memtableSlowdowns";
            }

            public static String totalStalls(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".stalls";
            }

            public static String totalSlowdowns(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".slowdowns";
            }

            public static String stallsPendingCompaction(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".stalls.pendingCompaction";
            }

            public static String slowdownsPendingCompaction(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".slowdowns.pendingCompaction";
            }

            public static String l0Slowdowns(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".slowdowns.l0";
            }

            public static String l0Stalls(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".stalls.l0";
            }

            public static String l0SlowdownsWithCompaction(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".slowdowns.l0.withCompaction";
            }

            public static String l0StallsWithCompaction(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".stalls.l0.withCompaction";
            }

            public static String numFilesCompacting(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".numFilesCompacting";
            }

            public static String completedCompactions(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".compactions.completed";
            }

            public static String compactionBytesRead(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".compactions.read.bytes";
            }

            public static String compactionBytesWritten(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".compactions.written.bytes";
            }

            public static String compactionReadThroughput(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".compaction.read.throughput.bytesPerSec";
            }

            public static String compactionWriteThroughput(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".compaction.write.throughput.bytesPerSec";
            }

            public static String totalCompactionTime(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".compaction.time.sec";
            }

            public static String avgCompactionTime(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".compaction.time.avg.sec";
            }

            public static String writeAmplification(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".writeAmplification";
            }

            public static String keysCompacted(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".compaction.keysProcessed";
            }

            public static String keysDropped(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".compaction.keysDropped";
            }

            public static String totalMemoryUsage(final String dbName, final String indexTypeName) {
                return name(dbName, indexTypeName) + ".memory.total";
            }
        }

        /**
         * A plain prefix test on "databases", so it is true for Index names too, and for any name
         * that merely begins with those letters, such as "databasesX".
         */
        public static boolean isDatabaseMetric(final String theName) {
            return theName.startsWith(Naming.Database.BASE);
        }
    }

    /**
     * Used by reporter() to turn each registry name into a JMX ObjectName. Database names get keys
     * 00, 01, an optional 02, then name. Names of the form letters#rest get 00 and name. Anything
     * else gets a single name key, quoted when needed.
     */
    public static class DefaultObjectNameFactory implements ObjectNameFactory {

        /**
         * Group 1 takes the characters of a database name (letters, digits, '_' and '-'), so the
         * database part ends at the first dot or '#'. The dot after it is optional, so an index
         * suffix starting with '#' stays in group 2.
         */
        private static final String DATABASE_PATTERN_STR = Naming.Database.BASE + "\\.([a-zA-Z0-9_-]+){1}\\.?(.+)";

        /**
         * matches() is used, so the whole name must fit; with the greedy first group,
         * "databases.db1.size" yields groups "db1" and "size".
         */
        private static final Pattern DATABASE_PATTERN = Pattern.compile(DATABASE_PATTERN_STR);

        /**
         * Applied to group 2 of DATABASE_PATTERN: "#spatial.files.total" gives type "spatial" and
         * remainder "files.total". Only letters are allowed in the type.
         */
        private static final String DB_CATEGORY_PATTERN_STR = "#([a-zA-Z]+){1}\\.(.+)";

        private static final Pattern DB_CATEGORY_PATTERN = Pattern.compile(DB_CATEGORY_PATTERN_STR);

        /**
         * For non-database names, "cache#hits" splits into category "cache" and name "hits".
         * Kernel names never match, because a dot follows their first segment, not '#'.
         */
        private static final String CATEGORY_PATTERN_STR = "([a-zA-Z]+)#(.+)";

        private static final Pattern CATEGORY_PATTERN = Pattern.compile(CATEGORY_PATTERN_STR);

        @Override
        public ObjectName createName(String theType, String theDomain, String theName) {
            // Every path returns an ObjectName or throws. A MalformedObjectNameException from any
            // built string, for instance when the metric part contains ',', '=' or ':', lands in
            // the catch below.
            try {
                Matcher m = DATABASE_PATTERN.matcher(theName);
                ObjectName aObjectName;
                if (m.matches()) {
                    final String name = m.group(2);
                    final Matcher subM = DB_CATEGORY_PATTERN.matcher(name);
                    if (subM.matches()) {
                        // For "databases.db1#spatial.files.total" in domain "Drasator" this builds
                        // "Drasator:00=databases,01=db1,02=spatial,name=files.total"; the numbered
                        // keys put category, database and index ahead of name in the written key
                        // list.
                        aObjectName = new ObjectName(theDomain + ":00=" + Naming.Database.BASE + ",01=" + m.group(1) + ",02=" + subM.group(1) + ",name=" + subM.group(2));
                    } else {
                        // With no index part, "databases.db1.size" becomes
                        // "<domain>:00=databases,01=db1,name=size".
                        aObjectName = new ObjectName(theDomain + ":00=" + Naming.Database.BASE + ",01=" + m.group(1) + ",name=" + name);
                    }
                } else {
                    m = CATEGORY_PATTERN.matcher(theName);
                    if (m.matches()) {
                        // "cache#hits" becomes "<domain>:00=cache,name=hits".
                        aObjectName = new ObjectName(theDomain + ":00=" + m.group(1) + ",name=" + m.group(2));
                    } else {
                        // This constructor takes the value as is. A value containing '*' or '?'
                        // makes the ObjectName a pattern, which cannot be used to register a bean,
                        // so it is rebuilt with the value quoted.
                        aObjectName = new ObjectName(theDomain, "name", theName);
                        if (aObjectName.isPattern()) {
                            aObjectName = new ObjectName(theDomain, "name", ObjectName.quote(theName));
                        }
                    }
                }
                return aObjectName;
            } catch (MalformedObjectNameException e) {
                // Fallback for any malformed composite name: the whole original name goes into one
                // quoted name key, without the database and index split.
                try {
                    return new ObjectName(theDomain, "name", ObjectName.quote(theName));
                } catch (MalformedObjectNameException e1) {
                    // theType is used only in this message. If even the quoted form is rejected,
                    // the failure is logged and rethrown unchecked, since createName cannot
                    // declare the checked exception.
                    LOGGER.warn("Unable to register {} {}", theType, theName, e1);
                    throw new RuntimeException(e1);
                }
            }
        }
    }

    /**
     * Lower-cases the unit's name, passes it through Strings2.withoutLastCharacter and joins the
     * result to the label with '/'.
     */
    private static String calculateRateUnit(TimeUnit unit, String name) {
        final String s = unit.toString().toLowerCase(Locale.US);
        return name + '/' + Strings2.withoutLastCharacter(s);
    }

    /**
     * Flattens the metrics that pass the filter into a TreeMap keyed by name, so keys come back
     * sorted. Gauges and counters become single values, while meters, histograms and timers become
     * nested maps. A metric of any other type gets no entry. Rates are scaled by rateFactor and
     * timer statistics by durationFactor.
     */
    public static Map<String, Object> toMap(MetricSet theMetrics, MetricFilter theFilter, TimeUnit theRateUnit, TimeUnit theDurationUnit) {
        final String rateUnit = calculateRateUnit(theRateUnit, "calls");
        // Dropwizard rates are per second, so multiplying by the seconds in one rate unit converts
        // them: with MINUTES the factor is 60, and 0.5 per second is reported as 30.
        final double rateFactor = theRateUnit.toSeconds(1);
        // Stored as the timer's duration_units label, e.g. "milliseconds".
        final String durationUnit = theDurationUnit.toString().toLowerCase(Locale.US);
        // Timer snapshot values are in nanoseconds. With MILLISECONDS the factor is 1/1,000,000,
        // so 2,500,000 becomes 2.5. Histogram snapshots are not durations and are left unscaled.
        final double durationFactor = 1.0 / theDurationUnit.toNanos(1);

        Map<String, Object> aResult = Maps.newTreeMap();

        // The filter sees both the name and the metric of each entry.
        theMetrics.getMetrics().entrySet().stream().filter(e -> theFilter.matches(e.getKey(), e.getValue())).forEach(e -> {
            Metric aMetric = e.getValue();
            if (aMetric instanceof Gauge) {
                // The gauge's current value is stored as returned, which may be null or any
                // object.
                aResult.put(e.getKey(), ((Gauge) aMetric).getValue());
            } else if (aMetric instanceof Counter) {
                aResult.put(e.getKey(), ((Counter) aMetric).getCount());
            } else if (aMetric instanceof Meter) {
                Meter aMeter = (Meter) aMetric;
                // The count stays a raw total while the four rates are multiplied by rateFactor.
                Map<String, Object> aMeterMap = Maps.newHashMap();
                aMeterMap.put("count", aMeter.getCount());
                aMeterMap.put("m15_rate", aMeter.getFifteenMinuteRate() * rateFactor);
                aMeterMap.put("m1_rate", aMeter.getOneMinuteRate() * rateFactor);
                aMeterMap.put("m5_rate", aMeter.getFiveMinuteRate() * rateFactor);
                aMeterMap.put("mean_rate", aMeter.getMeanRate() * rateFactor);
                aMeterMap.put("units", rateUnit);
                aResult.put(e.getKey(), aMeterMap);
            } else if (aMetric instanceof Histogram) {
                Histogram aHistogram = (Histogram) aMetric;
                Map<String, Object> aHistoMap = Maps.newHashMap();
                aHistoMap.put("count", aHistogram.getCount());
                // A factor of 1.0 keeps histogram values in their recorded units.
                addToMap(aHistoMap, aHistogram.getSnapshot(), 1.0);

                aResult.put(e.getKey(), aHistoMap);
            } else if (aMetric instanceof Timer) {
                Timer aTimer = (Timer) aMetric;
                Map<String, Object> aTimerMap = Maps.newHashMap();
                // Snapshot statistics are scaled to the duration unit; count and the four rates
                // follow the same rules as for a Meter.
                addToMap(aTimerMap, aTimer.getSnapshot(), durationFactor);
                aTimerMap.put("count", aTimer.getCount());
                aTimerMap.put("m15_rate", aTimer.getFifteenMinuteRate() * rateFactor);
                aTimerMap.put("m1_rate", aTimer.getOneMinuteRate() * rateFactor);
                aTimerMap.put("m5_rate", aTimer.getFiveMinuteRate() * rateFactor);
                aTimerMap.put("mean_rate", aTimer.getMeanRate() * rateFactor);
                aTimerMap.put("duration_units", durationUnit);
                aTimerMap.put("rate_units", rateUnit);

                aResult.put(e.getKey(), aTimerMap);
            }
        });
        return aResult;
    }

    /**
     * Writes ten statistics under fixed keys, each multiplied by the factor; getMin and getMax are
     * longs and become doubles here. With factor 1/1,000,000, a p99 of 7,000,000 nanoseconds is
     * stored as 7.0.
     */
    private static void addToMap(Map<String, Object> theMap, Snapshot theSnapshot, double theDurationFactor) {
        theMap.put("mean", theSnapshot.getMean() * theDurationFactor);
        theMap.put("min", theSnapshot.getMin() * theDurationFactor);
        theMap.put("max", theSnapshot.getMax() * theDurationFactor);
        theMap.put("p50", theSnapshot.getMedian() * theDurationFactor);
        theMap.put("p75", theSnapshot.get75thPercentile() * theDurationFactor);
        theMap.put("p95", theSnapshot.get95thPercentile() * theDurationFactor);
        theMap.put("p98", theSnapshot.get98thPercentile() * theDurationFactor);
        theMap.put("p99", theSnapshot.get99thPercentile() * theDurationFactor);
        theMap.put("p999", theSnapshot.get999thPercentile() * theDurationFactor);
        theMap.put("stddev", theSnapshot.getStdDev() * theDurationFactor);
    }

    /**
     * Only the exact, case-sensitive value "jmx" builds a reporter. That reporter publishes under
     * domain "Drasator" with rates per second and durations in milliseconds, and it is started
     * before being returned. Any other value, including the default "none", yields a Reporter that
     * does nothing.
     */
    public static Reporter reporter(MetricRegistry theRegistry, Options theOptions) {
        // A switch on a String compares with equals, so "JMX" or " jmx" fall through to the
        // default branch.
        switch (theOptions.get(METRICS_REPORTER)) {
            case "jmx":
                LOGGER.info("JMX Metrics Reporting enabled");
                // The wrapper is built before start(), so with remote access on, the connector
                // server is already running when beans are registered. Both the JmxReporter, by
                // default, and the connector use the platform MBean server, so remote clients see
                // the same beans.
                RemoteAccessJmxReporter aReporter = new RemoteAccessJmxReporter(
                        JmxReporter.forRegistry(theRegistry)
                                .inDomain("Drasator")
                                .convertRatesTo(TimeUnit.SECONDS)
                                .convertDurationsTo(TimeUnit.MILLISECONDS)
                                .createsObjectNamesWith(new DefaultObjectNameFactory())
                                .build(),
                        theOptions
                );
                // The returned RemoteAccessJmxReporter is Closeable; closing it also stops any
                // connector server and unexports the RMI registry.
                aReporter.start();
                return aReporter;
            default:
                // An empty implementation of the marker interface: nothing is started, so there is
                // nothing to stop.
                return new Reporter() {
                };
        }
    }

    /**
     * Delegates start, stop and close to the JmxReporter, and also owns the RMI registry and
     * connector server created in the constructor when remote access is on. Both stay null
     * otherwise.
     */
    public static final class RemoteAccessJmxReporter implements Reporter, Closeable {
        private final JmxReporter mReporter;
        /**
         * Null unless the connector server was created; close() skips it when null.
         */
        private JMXConnectorServer mJmxConnectorServer = null;
        /**
         * Assigned as soon as the registry exists, even if creating the connector server then
         * fails, so close() still releases the port.
         */
        private Registry mRegistry = null;

        public RemoteAccessJmxReporter(JmxReporter theReporter, Options theOptions) {
            mReporter = theReporter;
            if (theOptions.is(Metrics.METRICS_JMX_REMOTE_ACCESS)) {
                LOGGER.info("Starting JMX server for remote access");
                try {
                    // Only used below to decide on the monitor thread: the vendor string is
                    // lower-cased and searched for "sun".
                    boolean isSunJRE = System.getProperty("java.vendor").toLowerCase().contains("sun");
                    // The Integer option is unboxed to an int and used for both the registry and
                    // the URL.
                    int aPort = (int) theOptions.get(Metrics.METRICS_JMX_PORT);
                    String aServiceUrlStr = String.format(RMI_SERVICE_URL, aPort);
                    Map<String, Object> aEnvironment = Maps.newHashMap();
                    // Set first so that entries from METRICS_JMX_ENVIRONMENT can override it.
                    aEnvironment.put("jmx.remote.x.daemon", "true");
                    Map aConfiguredEnvironment = theOptions.get(Metrics.METRICS_JMX_ENVIRONMENT);
                    if (aConfiguredEnvironment != null) {
                        for (Object aEntry : aConfiguredEnvironment.entrySet()) {
                            Map.Entry aEnvEntry = (Map.Entry) aEntry;
                            aEnvironment.put(String.valueOf(aEnvEntry.getKey()), aEnvEntry.getValue());
                        }
                    }
                    // Binds the port. If it is taken, the RemoteException, an IOException, goes to
                    // the catch, no connector starts, and the reporter still works for local JMX.
                    mRegistry = LocateRegistry.createRegistry(aPort);
                    // The URL's jndi part names "jmxrmi" in the registry just created on the same
                    // port.
                    mJmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(aServiceUrlStr), aEnvironment,
                            ManagementFactory.getPlatformMBeanServer());
                    mJmxConnectorServer.start();

                    // When the vendor string lacks "sun", a daemon monitor thread stops the
                    // connector server once the other non-daemon threads have ended; as a daemon,
                    // the monitor itself never keeps the JVM running.
                    if (!isSunJRE) {
                        Thread t = new JVMCanExitMonitorThread(mJmxConnectorServer);
                        t.setDaemon(true);
                        t.start();
                    }
                } catch (IOException e) {
                    LOGGER.error("There was an error while starting the JMX connector server, JMX server will not be available remotely.", e);
                }
            }
        }

        public void stop() {
            mReporter.stop();
        }

        public void start() {
            mReporter.start();
        }

        /**
         * Closes the reporter first, which unregisters its beans, then stops the connector and
         * force-unexports the registry, releasing the port even with calls in progress. Failures
         * of the last two steps are ignored, so one cannot prevent the other.
         */
        public void close() {
            mReporter.close();
            try {
                if (null != mJmxConnectorServer) {
                    mJmxConnectorServer.stop();
                }
            } catch (IOException e) {
                // don't care.
            }
            try {
                if (null != mRegistry) {
                    UnicastRemoteObject.unexportObject(mRegistry, true);
                }
            } catch (IOException e) {
                // don't care.
            }
        }
    }

    /**
     * Waits until all non-daemon threads have finished and then stops the JMX connector server.
     */
    private static final class JVMCanExitMonitorThread extends Thread {
        /**
         * The server to stop once waiting ends; the thread has no other use for it.
         */
        private final JMXConnectorServer mJmxConnectorServer;

        private JVMCanExitMonitorThread(JMXConnectorServer theJmxConnectorServer) {
            mJmxConnectorServer = theJmxConnectorServer;
        }

        @Override
        public void run() {
            // Rescans after every join until a scan finds no thread left to wait for, so
            // non-daemon threads started during a wait are waited for too.
            boolean loop = true;
            try {
                while (loop) {
                    // Thread.enumerate copies at most the array's length and sees only this
                    // thread's group and its subgroups; the 100 spare slots leave room for threads
                    // created between activeCount() and the copy.
                    Thread[] all = new Thread[Thread.activeCount() + 100];
                    int count = Thread.enumerate(all);
                    // Cleared before each scan and set again only if some thread is joined.
                    loop = false;
                    for (int i = 0; i < count; i++) {
                        Thread t = all[i];
                        // The empty statements skip daemon threads, including this monitor, and
                        // threads named RMI Reaper or DestroyJavaVM; the first other thread found
                        // is joined.
                        if (t.isDaemon()) ;
                        else if (t.getName().startsWith("RMI Reaper")) ;
                        else if (t.getName().startsWith("DestroyJavaVM")) ;
                        else {
                            loop = true;
                            try {
                                // Waits for that one thread, then breaks to take a fresh snapshot,
                                // since the old one may be stale; an interrupt or other exception
                                // just leads to the next scan.
                                t.join();
                            } catch (Exception e) {
                                // don't care.
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                // Reached however the loop ends, including after an unexpected exception, so the
                // server is asked to stop in every case.
                try {
                    mJmxConnectorServer.stop();
                } catch (Exception ex) {
                    LOGGER.warn("There was an error stopping the JMX server", ex);
                }
            }
        }
    }

    /**
     * Hit-ratio gauge: callers record each lookup with lookup() and each hit with hit(), and
     * getValue() returns hits over lookups as a Double; with no lookups, RatioGauge yields NaN.
     */
    public interface CacheGauge extends Gauge<Double> {
        void hit();

        Timer.Context lookup();
    }

    /**
     * Ratio of one-minute rates. A lookup reaches the timer only when the context from
     * Timer.time() is stopped, so unstopped lookups lower the denominator. 3 hits per second
     * against 4 timed lookups per second gives 0.75.
     */
    private static class MeteredCacheGauge extends RatioGauge implements CacheGauge {

        private final Meter hits = new Meter();

        private final Timer calls = new Timer();

        @Override
        public void hit() {
            hits.mark();
        }

        @Override
        public Timer.Context lookup() {
            return calls.time();
        }

        /**
         * Both rates start at zero and change only on the meters' periodic ticks, so the ratio is
         * NaN until a tick follows some activity.
         */
        @Override
        public Ratio getRatio() {
            return Ratio.of(hits.getOneMinuteRate(), calls.getOneMinuteRate());
        }
    }

    /**
     * Ratio of lifetime totals in LongAdders, which accept concurrent increments without locking;
     * 30 hits over 40 lookups gives 0.75, and the value never decays.
     */
    private static class CountingCacheGauge extends RatioGauge implements CacheGauge {

        private final LongAdder hits = new LongAdder();

        private final LongAdder calls = new LongAdder();

        @Override
        public void hit() {
            hits.increment();
        }

        @Override
        public Timer.Context lookup() {
            // Counts the lookup at once and returns null instead of a timer context, so code that
            // may hold either kind of CacheGauge must check for null before stopping it.
            calls.increment();
            return null;
        }

        @Override
        public Ratio getRatio() {
            return Ratio.of(hits.longValue(), calls.longValue());
        }
    }

    /**
     * A standalone counting gauge, not registered anywhere.
     */
    public static CacheGauge cacheGauge() {
        return new CountingCacheGauge();
    }

    public static CacheGauge cacheGauge(MetricRegistry theRegistry, String theName) {
        return cacheGauge(theRegistry, theName, false);
    }

    public static CacheGauge cacheGaugeMetered(MetricRegistry theRegistry, String theName) {
        return cacheGauge(theRegistry, theName, true);
    }

    /**
     * Get-or-register: an existing gauge under the name is returned whatever its kind, so
     * theMetered only matters on first registration, and a gauge that is not a CacheGauge fails
     * the cast with ClassCastException. With no registry, each call returns a fresh, unshared
     * gauge.
     */
    private static CacheGauge cacheGauge(MetricRegistry theRegistry, String theName, boolean theMetered) {
        if (theRegistry != null) {
            CacheGauge gauge = (CacheGauge) theRegistry.getGauges().get(theName);

            if (gauge == null) {
                gauge = theMetered ? new MeteredCacheGauge() : new CountingCacheGauge();
                theRegistry.register(theName, gauge);
            }
            return gauge;
        } else {
            return theMetered ? new MeteredCacheGauge() : new CountingCacheGauge();
        }

    }

    /**
     * Get-or-register for supplier gauges: if a gauge already holds the name, it is returned and
     * theGauge is ignored. Each read of a new gauge calls get() again. With a null registry the
     * wrapper is returned unregistered.
     */
    public static <T> Gauge<T> gauge(MetricRegistry theRegistry, String theName, Supplier<T> theGauge) {
        if (theRegistry == null) {
            return theGauge::get;
        }

        Gauge registeredGauge = theRegistry.getGauges().get(theName);

        if (registeredGauge == null) {
            Gauge<T> gauge = theGauge::get;

            // A name held by a non-gauge metric is not seen by getGauges(), and register then
            // throws IllegalArgumentException.
            theRegistry.register(theName, gauge);
            registeredGauge = gauge;
        }
        return registeredGauge;
    }

    /**
     * Returns whatever the function returns, which may be theObj itself or a wrapper around it.
     */
    public static <T> T monitor(T theObj, Function<T, T> theMonitorFunction) {
        return theMonitorFunction.apply(theObj);
    }

    /**
     * Set the value of the named gauge of the registry, registering the gauge if there is none of that name.
     *
     * @throws IllegalArgumentException if the name is taken by a metric that is not such a gauge
     */
    public static void setGauge(final MetricRegistry theRegistry, final String theName, final long theValue) {
        settableGauge(theRegistry, theName).set(theValue);
    }

    /**
     * Set the value of the named gauge of the registry, registering the gauge if there is none of that name.
     */
    public static void setGauge(final MetricRegistry theRegistry, final String theName, final double theValue) {
        // The value is boxed to a Double, and the same IllegalArgumentException as in the long
        // version arises when the name holds another kind of metric.
        settableGauge(theRegistry, theName).set(theValue);
    }

    /**
     * Locks on the Metrics class, so two first calls for one name cannot both register; register
     * returns the new gauge for the caller to set at once. Registrations made elsewhere are
     * outside this lock. getMetrics() covers every metric type, so a counter or timer under the
     * name is rejected too.
     */
    private static synchronized ValueGauge settableGauge(final MetricRegistry theRegistry, final String theName) {
        final com.codahale.metrics.Metric aMetric = theRegistry.getMetrics().get(theName);
        if (aMetric == null) {
            return theRegistry.register(theName, new ValueGauge());
        }
        if (!(aMetric instanceof ValueGauge)) {
            throw new IllegalArgumentException("The metric " + theName + " is not a gauge whose value is set");
        }
        return (ValueGauge) aMetric;
    }

    /**
     * A gauge whose value is set, not computed
     */
    private static final class ValueGauge implements Gauge<Number> {
        /**
         * Volatile, so a value set on one thread is seen by readers on others; a new gauge reads 0
         * until its first set.
         */
        private volatile Number mValue = 0L;

        void set(final Number theValue) {
            mValue = theValue;
        }

        @Override
        public Number getValue() {
            return mValue;
        }
    }
}
