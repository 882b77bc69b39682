/*
 * Builds the dotted string names under which metrics are reported, using only string concatenation
 * of constants and arguments. There is no mutable state, so any method can be called in any order
 * and from any thread. Each nested class owns one prefix: Kernel uses "dbms" and "system", License
 * "dbms.license.", Database and Index "databases", Cluster "cluster", Virtual "virtual" and JVM
 * "jvm". Per-database and per-index names come from a name helper that takes the database and an
 * optional index, followed by a fixed suffix. isDatabaseMetric recognises all of those names by
 * their shared leading text.
 */
package com.selrobex.drasator.metrics;

/**
 * Static class to perform naming of the various metrics.
 */
public class MetricsNaming {

	/**
	 * All of the metrics will start with this base
	 */
	private static final String BASE = "";

	public static final String MEMTABLE = ".memtable";

	/**
	 * Determine is a metric is a database metric.
	 *
	 * @param theName the name of the metric
	 * @return <code>true</code> if the metric is for a database, <code>false</code> otherwise
	 */
	public static boolean isDatabaseMetric(String theName) {
		// Database.BASE is "databases", the same value as Index.BASE, so per-index names such as
		// "databases.db1#ix.numKeys" also return true. The test is a plain prefix match, and a
		// null name throws NullPointerException.
		return theName.startsWith(Database.BASE);
	}

	/**
	 * Names for server-wide values. Most sit under BASE ("dbms"). Uptime, OS, architecture, CPU
	 * usage and the database and user counts sit under SYSTEM_BASE ("system"), so they share no
	 * prefix with the rest.
	 */
	public final static class Kernel {

		public final static String BASE = "dbms";

		public final static String SYSTEM_BASE = "system";

		/**
		 * MEM, DBMS_MEMTABLE and BLOCK_CACHE nest inside one another, resolving to "dbms.memory",
		 * "dbms.memory.memtable" and "dbms.memory.blockcache".
		 */
		public final static String MEM = BASE + ".memory";

		public final static String DBMS_MEMTABLE = MEM + ".memtable";

		public final static String BLOCK_CACHE = MEM + ".blockcache";

		public final static String COMPACTIONS = BASE + ".compactions";

		/**
		 * Puts "dbms." in front of the given text, so option("home.total.space") yields
		 * "dbms.home.total.space". The text is inserted as is, with no check for dots.
		 */
		public static String option(final String theOptionName) {
			return BASE + "." + theOptionName;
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

		public static String homeTotalSpace() {
			return option("home.total.space");
		}

		public static String homeFreeSpace() {
			return option("home.free.space");
		}

		public static String homeUsableSpace() {
			return option("home.usable.space");
		}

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

		/**
		 * The credentials cache counters go through option, so they live under
		 * "dbms.credentials.cache", not under SYSTEM_BASE or MEM.
		 */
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

		public static String numDatabases() {
			return SYSTEM_BASE + ".db.count";
		}

		public static String numUsers() {
			return SYSTEM_BASE + ".user.count";
		}

		public static String numRunningCompactions() {
			return COMPACTIONS + ".count";
		}

		/**
		 * Built from DBMS_MEMTABLE, giving "dbms.memory.memtable.flush.count".
		 * numRunningCompactions instead uses COMPACTIONS for "dbms.compactions.count", so the two
		 * counts sit in different branches.
		 */
		public static String numRunningFlushes() {
			return DBMS_MEMTABLE + ".flush.count";
		}

		public static String nativeReaderMemUsed() {
			return  MEM + ".native.reader.used";
		}

		public static String memtableSize() {
			return DBMS_MEMTABLE + ".size";
		}

		public static String activeMemtableSize() {
			return DBMS_MEMTABLE + ".active.size";
		}

		public static String immutableMemtableSize() {
			return DBMS_MEMTABLE + ".immutable.size";
		}

		public static String pinnedMemtableSize() {
			return DBMS_MEMTABLE + ".pinned.size";
		}

		/**
		 * Each block cache method places the cache's name between BLOCK_CACHE and a fixed suffix,
		 * for example blockCacheSize("lru") gives "dbms.memory.blockcache.lru.size". Because
		 * blockCacheMax appends ".size.max", this size name is also a prefix of the matching max
		 * name.
		 */
		public static String blockCacheSize(String theName) {
			return BLOCK_CACHE + "." + theName + ".size";
		}

		public static String pinnedBlockCacheSize(String theName) {
			return BLOCK_CACHE + "." + theName + ".pinned.size";
		}

		public static String blockCacheMax(String theName) {
			return BLOCK_CACHE + "." + theName + ".size.max";
		}

		public static String blockCacheRatio(String theName) {
			return BLOCK_CACHE + "." + theName + ".ratio";
		}

		public static String blockCacheHits(String theName) {
			return BLOCK_CACHE + "." + theName + ".hits";
		}

		public static String blockCacheMisses(String theName) {
			return BLOCK_CACHE + "." + theName + ".misses";
		}

		public static String blockCacheAdds(String theName) {
			return BLOCK_CACHE + "." + theName + ".add.count";
		}

		public static String blockCacheAddFailures(String theName) {
			return BLOCK_CACHE + "." + theName + ".add.failure.count";
		}

		public static String blockCacheIndexRatio(String theName) {
			return BLOCK_CACHE + "." + theName + ".index.ratio";
		}

		public static String blockCacheIndexHits(String theName) {
			return BLOCK_CACHE + "." + theName + ".index.hits";
		}

		public static String blockCacheIndexMisses(String theName) {
			return BLOCK_CACHE + "." + theName + ".index.misses";
		}

		public static String blockCacheFilterRatio(String theName) {
			return BLOCK_CACHE + "." + theName + ".filter.ratio";
		}

		public static String blockCacheFilterHits(String theName) {
			return BLOCK_CACHE + "." + theName + ".filter.hits";
		}

		public static String blockCacheFilterMisses(String theName) {
			return BLOCK_CACHE + "." + theName + ".filter.misses";
		}

		public static String blockCacheDataRatio(String theName) {
			return BLOCK_CACHE + "." + theName + ".data.ratio";
		}

		public static String blockCacheDataHits(String theName) {
			return BLOCK_CACHE + "." + theName + ".data.hits";
		}

		public static String blockCacheDataMisses(String theName) {
			return BLOCK_CACHE + "." + theName + ".data.misses";
		}

		public static String blockCacheBytesRead(String theName) {
			return BLOCK_CACHE + "." + theName + ".read";
		}

		public static String blockCacheBytesWritten(String theName) {
			return BLOCK_CACHE + "." + theName + ".written";
		}

		public static String blockCacheCachesIndexBlocks(String theName) {
			return BLOCK_CACHE + "." + theName + ".cachesIndexBlocks";
		}

		public static String blockCacheHasStrictCapacityLimit(String theName) {
			return BLOCK_CACHE + "." + theName + ".strictCapacity";
		}

		public static String blockCacheUsage(String theName) {
			return BLOCK_CACHE + "." + theName + ".usage";
		}

		public static String blockCachePinnedUsage(String theName) {
			return BLOCK_CACHE + "." + theName + ".pinnedUsage";
		}

		public static String blockCacheCapacity(String theName) {
			return BLOCK_CACHE + "." + theName + ".capacity";
		}

		public static String blockCacheIteratorCreated(String theName) {
			return BLOCK_CACHE + "." + theName + ".iteratorCreated";
		}

		public static String blockCacheIteratorDeleted(String theName) {
			return BLOCK_CACHE + "." + theName + ".iteratorDeleted";
		}

		public static String memHeapQueryBlocksUsed() {
			return MEM + ".heap.query.blocks.used";
		}

		public static String memHeapQueryBlocksMax() {
			return MEM + ".heap.query.blocks.max";
		}

		public static String memNativeQueryBlocksUsed() {
			return MEM + ".native.query.blocks.used";
		}

		public static String memNativeQueryBlocksMax() {
			return MEM + ".native.query.blocks.max";
		}

		public static String memHeapUsed() {
			return MEM + ".heap.used";
		}

		public static String memHeapMax() {
			return MEM + ".heap.max";
		}

		public static String memMappedUsed() {
			return MEM + ".mapped.used";
		}

		public static String memDirectBufferUsed() {
			return MEM + ".direct.buffer.used";
		}

		public static String memNativeMax() {
			return MEM + ".native.max";
		}

		public static String memNativeUsed() {
			return MEM + ".native.used";
		}

		/**
		 * The process memory figures sit under MEM plus ".system", for example
		 * "dbms.memory.system.rss", not under SYSTEM_BASE.
		 */
		public static String memRss() {
			return MEM + ".system.rss";
		}

		public static String memRssPeak() {
			return MEM + ".system.rss.peak";
		}

		public static String memVirtual() {
			return MEM + ".system.virtual";
		}

		public static String memRegionCount() {
			return MEM + ".system.regionCount";
		}

		public static String memPinnedSize() {
			return MEM + ".system.pinnedSize";
		}

		public static String pageSize() {
			return MEM + ".system.pageSize";
		}

		/**
		 * Builds a fresh array on every call, holding the version, type and id names in that
		 * order. Changes a caller makes to it do not affect later calls.
		 */
		public static String[] keys() {
			return new String[] { version(), type(), id() };
		}

		/**
		 * memUsedRato yields "dbms.memory.system.usageRatio", alongside the other MEM plus
		 * ".system" names.
		 */
		public static String memUsedRato() {
			return MEM + ".system.usageRatio";
		}
	}

	public final static class License {

		/**
		 * Unlike the other BASE constants this one ends in a dot, so the methods below append
		 * their suffix directly. With the outer BASE empty it is "dbms.license.", which also
		 * begins with Kernel.BASE.
		 */
		public final static String BASE = MetricsNaming.BASE + "dbms.license.";

		public static String expiration() {
			return BASE + "expiration";
		}

		public static String quantity() {
			return BASE + "quantity";
		}

		public static String type() {
			return BASE + "type";
		}

		public static String voiceboxLimit() {
			return BASE + "voicebox.limit";
		}

		public static String uuid() {
			return BASE + "uuid";
		}
	}

	public static final class Database {

		public static final String BASE = MetricsNaming.BASE + "databases";

		/**
		 * Every per-database name starts here: name("db1") is "databases.db1" and state("db1") is
		 * "databases.db1.state". A null database becomes the text "null" through concatenation.
		 */
		public static String name(String theDb) {
			return BASE + "." + theDb;
		}

		public static String state(String theDb) {
			return name(theDb) + ".state";
		}

		public static String size(String theDb) {
			return name(theDb) + ".size";
		}

		public static String openConnections(String theDb) {
			return name(theDb) + ".openConnections";
		}

		public static String openTransactions(String theDb) {
			return name(theDb) + ".txns.openTransactions";
		}

		public static String txTimer(String theDb) {
			return name(theDb) + ".txns.speed";
		}

		public static String txSize(String theDb) {
			return name(theDb) + ".txns.size";
		}

		public static String added(String theDb) {
			return name(theDb) + ".added";
		}

		public static String deleted(String theDb) {
			return name(theDb) + ".deleted";
		}

		public static String queries(String theDb) {
			return name(theDb) + ".queries.speed";
		}

		public static String runningQueries(final String theDb) {
			return name(theDb) + ".queries.running";
		}

		public static String planCache(final String theDb) {
			return name(theDb) + ".planCache";
		}

		/**
		 * memory, liveDataSize, runningFlushCount, runningCompactionCount and numFiles give the
		 * same strings as the Index methods totalMemoryUsage, liveDataSize, runningFlushCount,
		 * runningCompactionCount and numFiles called with a null index. That holds because
		 * Index.name then adds nothing after the database.
		 */
		public static String memory(final String theDb) {
			return name(theDb) + ".memory.total";
		}

		public static String liveDataSize(final String theDb) {
			return name(theDb) + ".liveDataSize";
		}

		/**
		 * The suffix ".size.disk.total" begins with the ".size" that size appends, so a prefix
		 * match on size(db) also covers this name.
		 */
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

		public static String spilledBytes(final String theDb) {
			return name(theDb) + ".queries.memory.spilled";
		}

		public static String acquiredBytes(final String theDb) {
			return name(theDb) + ".queries.memory.acquired";
		}

		public static String numDocs(final String theDb) {
			return name(theDb) + ".search.numDocs";
		}

		public static String numFeatures(final String theDb) {
			return name(theDb) + ".numFeatures";
		}

		/**
		 * Uses "#" rather than "." after the database, the separator Index.name puts before an
		 * index. For "db1" the result is "databases.db1#dictionary.cache.hits", the same string as
		 * Index.name("db1", "dictionary") plus ".cache.hits".
		 */
		public static String dictionaryCacheHits(final String theDb) {
			return name(theDb) + "#dictionary.cache.hits";
		}

		public static String dictionaryCacheMisses(final String theDb) {
			return name(theDb) + "#dictionary.cache.misses";
		}
	}

	public static class Index {

		/**
		 * Holds the same value as Database.BASE, so index names nest under the database names and
		 * pass isDatabaseMetric.
		 */
		public static final String BASE = MetricsNaming.BASE + "databases";

		public static final String TOTAL_MEMTABLE_SIZE_SUFFIX = ".memtable.total.size.bytes";

		public static final String TABLE_READER = ".tableReaderMemory";

		/**
		 * Resolves to ".tableReaderMemory.bytes", the text tableReaderMemory appends. Like
		 * TOTAL_MEMTABLE_SIZE_SUFFIX, it is public so the exact suffix is available outside the
		 * method that uses it.
		 */
		public static final String TABLE_READER_SIZE_SUFFIX = TABLE_READER + ".bytes";

		/**
		 * A null index leaves the database name alone: name("db1", null) is "databases.db1" and
		 * name("db1", "ix") is "databases.db1#ix". Every Index method and Level builds on this.
		 */
		public static String name(String theDb, String theIndex) {
			String aName = BASE + "." + theDb;

			if (theIndex != null) {
				aName += "#" + theIndex;
			}

			return aName;
		}

		public static String numFiles(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".files.total";
		}

		public static String runningFlushCount(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".flushes.running";
		}

		public static String runningCompactionCount(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".compactions.running";
		}

		public static String liveDataSize(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".liveDataSize";
		}

		public static String numKeys(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".numKeys";
		}

		public static String numLevels(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".numLevels";
		}

		public static String backgroundErrors(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".backgroundErrors";
		}

		public static String pendingCompactions(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".compactions.pending";
		}

		public static String pendingFlushes(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".flushes.pending";
		}

		public static String tableReaderMemory(String theDb, String theIndex) {
			return name(theDb, theIndex) + TABLE_READER_SIZE_SUFFIX;
		}

		public static String immutableMemtableCount(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".memtable.immutable.count";
		}

		public static String totalMemtableSize(String theDb, String theIndex) {
			return name(theDb, theIndex) + TOTAL_MEMTABLE_SIZE_SUFFIX;
		}

		public static String totalUnpinnedMemtableSize(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".memtable.unpinned.size.bytes";
		}

		public static String totalPinnedMemtableSize(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".memtable.pinned.size.bytes";
		}

		public static String totalActiveMemtableSize(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".memtable.active.size.bytes";
		}

		public static String totalImmutableMemtableSize(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".memtable.immutable.size.bytes";
		}

		public static String immutableMemtableEntries(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".memtable.immutable.entries";
		}

		public static String activeMemtableEntries(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".memtable.active.entries";
		}

		public static String memtableStalls(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".memtable.memtableStalls";
		}

		public static String memtableSlowdowns(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".memtable.memtableSlowdowns";
		}

		/**
		 * ".stalls" is a prefix of the stallsPendingCompaction, l0Stalls and
		 * l0StallsWithCompaction names, and ".slowdowns" likewise of the slowdown names. A prefix
		 * match on totalStalls or totalSlowdowns therefore also picks up those finer counts.
		 */
		public static String totalStalls(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".stalls";
		}

		public static String totalSlowdowns(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".slowdowns";
		}

		public static String stallsPendingCompaction(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".stalls.pendingCompaction";
		}

		public static String slowdownsPendingCompaction(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".slowdowns.pendingCompaction";
		}

		public static String l0Slowdowns(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".slowdowns.l0";
		}

		public static String l0Stalls(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".stalls.l0";
		}

		public static String l0SlowdownsWithCompaction(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".slowdowns.l0.withCompaction";
		}

		public static String l0StallsWithCompaction(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".stalls.l0.withCompaction";
		}

		public static String numFilesCompacting(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".numFilesCompacting";
		}

		public static String completedCompactions(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".compactions.completed";
		}

		public static String compactionBytesRead(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".compactions.read.bytes";
		}

		public static String compactionBytesWritten(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".compactions.written.bytes";
		}

		/**
		 * This name and the two time names below use the singular ".compaction", while the
		 * counters above use the plural ".compactions". The two groups therefore share no prefix.
		 */
		public static String compactionReadThroughput(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".compaction.read.throughput.bytesPerSec";
		}

		public static String compactionWriteThroughput(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".compaction.write.throughput.bytesPerSec";
		}

		public static String totalCompactionTime(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".compaction.time.sec";
		}

		public static String avgCompactionTime(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".compaction.time.avg.sec";
		}

		public static String writeAmplification(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".writeAmplification";
		}

		public static String keysCompacted(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".compaction.keysProcessed";
		}

		public static String keysDropped(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".compaction.keysDropped";
		}

		public static String totalMemoryUsage(String theDb, String theIndex) {
			return name(theDb, theIndex) + ".memory.total";
		}

		/**
		 * Builds names for one level of an index. The caller supplies a prefix that goes before
		 * the level marker, and the whole piece sits after the index name.
		 */
		public static class Level {

			/**
			 * Appends ".l" and the level number, so level("cf", 2) is "cf.l2". A negative level
			 * gives a name such as "cf.l-1".
			 */
			public static String level(String theMetricPrefix, int theLevel) {
				return theMetricPrefix +
				       ".l" + theLevel;
			}

			/**
			 * files("db1", "ix", "cf", 2) gives "databases.db1#ix.cf.l2.files". Here name is the
			 * enclosing Index.name, reachable unqualified from this nested class.
			 */
			public static String files(String theDb, String theIndex, String theMetricPrefix, int theLevel) {
				return name(theDb, theIndex) + "." + Level.level(theMetricPrefix, theLevel) + ".files";
			}

			public static String liveDataSize(String theDb, String theIndex, String theMetricPrefix, int theLevel) {
				return name(theDb, theIndex) + "." + Level.level(theMetricPrefix, theLevel) + ".liveDataSize";
			}

			public static String numKeys(String theDb, String theIndex, String theMetricPrefix, int theLevel) {
				return name(theDb, theIndex) + "." + Level.level(theMetricPrefix, theLevel) + ".numKeys";
			}
		}
	}

	public static final class Cluster {

		public static final String BASE = MetricsNaming.BASE + "cluster";

		/**
		 * getBase starts from this constant rather than BASE, although both hold "cluster".
		 */
		public static final String CLUSTER = "cluster";

		/**
		 * getBase(null) gives "cluster" and getBase("db1") gives "cluster.db1". These names do not
		 * start with "databases", so isDatabaseMetric returns false even for per-database cluster
		 * metrics.
		 */
		public static String getBase(String theDatabase) {
			String aBase = CLUSTER;
			if (theDatabase != null) {
				aBase += "." + theDatabase;
			}
			return aBase;
		}

		/**
		 * The only cluster name that always passes a null database, so it is fixed to
		 * "cluster.sync.check.count".
		 */
		public static String syncChecks() {
			return getBase(null) + ".sync.check.count";
		}

		public static String syncAttempts(String theDb) {
			return getBase(theDb) + ".sync.attempt.count";
		}

		public static String syncFailures(String theDb) {
			return getBase(theDb) + ".sync.failure.count";
		}

		public static String syncSuccess(String theDb) {
			return getBase(theDb) + ".sync.success.count";
		}

		public static String fullSyncAttempts(String theDb) {
			return getBase(theDb) + ".fullsync.attempts";
		}

		public static String fullSyncFailures(String theDb) {
			return getBase(theDb) + ".fullsync.failures";
		}

		public static String fullSyncSuccess(String theDb) {
			return getBase(theDb) + ".fullsync.success.count";
		}

		public static String syncsRunning(String theDb) {
			return getBase(theDb) + ".sync.running";
		}

		/**
		 * With "db1" this yields "cluster.db1.sync.lastSuccessful.timestamp", beside the sync
		 * counters. A null database drops the database part, as in getBase.
		 */
		public static String lastSuccessfulSync(String theDb) {
			return getBase(theDb) + ".sync.lastSuccessful.timestamp";
		}

		public static String lastFailedSync(String theDb) {
			return getBase(theDb) + ".sync.lastFailed.timestamp";
		}

		public static String lastSuccessfulFullSync(String theDb) {
			return getBase(theDb) + ".fullsync.lastSuccessful.timestamp";
		}

		public static String lastFailedFullSync(String theDb) {
			return getBase(theDb) + ".fullsync.lastFailed.timestamp";
		}
	}

	public static final class Virtual {

		public static final String BASE = MetricsNaming.BASE + "virtual";

		/**
		 * VIRTUAL_GRAPHS is "virtual.total.virtualGraphs" and DATA_SOURCES is
		 * "virtual.total.dataSources". totalVirtualGraphs simply returns the first constant.
		 */
		public static final String VIRTUAL_GRAPHS = BASE + ".total.virtualGraphs";

		public static final String DATA_SOURCES = BASE + ".total.dataSources";

		public static String totalVirtualGraphs() {
			return VIRTUAL_GRAPHS;
		}

		/**
		 * Appends the type after a dot, so totalDataSourceType("csv") gives
		 * "virtual.total.dataSources.csv". A null type becomes the text "null".
		 */
		public static String totalDataSourceType(String theType) {
			return DATA_SOURCES + "." + theType;
		}
	}

	public static final class JVM {

		public static final String BASE = MetricsNaming.BASE + "jvm";

		/**
		 * Resolves to "jvm.threads". JVM offers only constants and no builder methods.
		 */
		public static final String THREADS = BASE + ".threads";
	}
}
