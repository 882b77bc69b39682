package com.drasator.starrocks;

import com.selrobex.common.base.Streams;
import com.selrobex.common.io.Files2;
import com.selrobex.common.memory.PredefinedMemoryRatio;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.mvcc.api.MutableTransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionStateListener;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativeDatabaseManager;
import com.drasator.starrocks.index.NativeDatabaseOptions;
import com.drasator.starrocks.index.VersionedDatabaseManager;
import com.drasator.starrocks.metrics.NativeKernelStatistics;
import com.drasator.starrocks.mvcc.DirectTransactionStore;
import com.drasator.starrocks.mvcc.NativeTransactionStore;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.core.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the native kernel handle together with the transaction store, the database manager and one
 * VersionedDatabaseManager per database name. All of them are released in disposeInternal, so none
 * should be disposed on its own while the kernel is live.
 */
public class NativeStorageKernel extends ThreadSafeNativeObject {

    private static final Logger LOGGER = LoggerFactory.getLogger(NativeStorageKernel.class);

    public static final String TMP_SST_DATA_DIR_NAME = "tmp_sst_data";
    public static final String DATA_DIR_NAME = "data";

    private final NativeTransactionStore txnStore;
    private final NativeDatabaseManager dbMngr;
    private final String mTmpSstLocation;

    private final ConcurrentMap<String, VersionedDatabaseManager> dbMngrMap;


    /*
     * ===============================================================================================================
     * Logging Initialization Goes Here - For the first time!
     * ===============================================================================================================
     */
    static {
        // The native library must be loaded before any native call, including setupLogging below,
        // can be resolved.
        StarrocksUtils.loadLibrary();
        // When this system property is unset, the bundled log4c.ini resource on the class path is
        // used instead.
        String aStarrocksLogConf = System.getProperty("com.drasator.starrocks.logconf", null);
        String aLoggingConf = null;
        try {
            // Logs each class path root, which shows where the bundled resource would be looked
            // up.
            Enumeration<URL> x = NativeStorageKernel.class.getClassLoader().getResources("");
            while (x.hasMoreElements()) {
                LOGGER.info("--> " + x.nextElement());
            }
            if (aStarrocksLogConf == null) {
                // If the resource is missing, getResourceAsStream yields null, the reader
                // constructor throws, and control goes to the catch below with aLoggingConf still
                // null.
                try (InputStreamReader aReader = new InputStreamReader(
                        NativeStorageKernel.class.getResourceAsStream("/log4c.ini"))) {
                    aLoggingConf = IOUtils.toString(aReader);
                }
            } else {
                aLoggingConf = Files2.toString(Paths.get(aStarrocksLogConf), StandardCharsets.UTF_8);
            }
        } catch (Throwable aEx) {
            LOGGER.warn("The native logging configuration file failed to load.  We will use a basic console logger. ", aEx);
        }
        // Runs even when loading failed, in which case null is passed on as the configuration.
        initializeLogging(aLoggingConf);
    }
    /*
     * ===============================================================================================================
     */

    /**
     * Basic constructor
     *  @param theNativeAddress     the memory map address of this kernel
     * @param theTxnStore          the transaction storage subsystem
     * @param theDbMngr            the logical database manager
     * @param theDbMngrMap         the high level set of databases that are defined (and live)
     * @param theTmpSstLocation    the directory for temporary sst files
     */
    private NativeStorageKernel(long theNativeAddress,
                                NativeTransactionStore theTxnStore,
                                NativeDatabaseManager theDbMngr,
                                ConcurrentMap<String, VersionedDatabaseManager> theDbMngrMap, String theTmpSstLocation) {
        // From here the kernel owns every handle passed in; disposeInternal frees them.
        super(theNativeAddress);

        txnStore = theTxnStore;
        dbMngr = theDbMngr;
        dbMngrMap = theDbMngrMap;
        mTmpSstLocation = theTmpSstLocation;
    }


    public NativeKernelStatistics getStatistics() {
        // The buffer is direct and in native byte order because native code fills it as a struct
        // of NATIVE_SIZE bytes.
        ByteBuffer buffer = ByteBuffers.allocateDirect(NativeKernelStatistics.NATIVE_SIZE, ByteOrder.nativeOrder());
        try {
            getStatsInternal(nativeAddress, buffer);
            // Parsing must finish inside the try, since the finally frees the buffer the struct is
            // read from.
            return NativeKernelStatistics.parseStruct(buffer);
        }
        finally {
            ByteBuffers.freeDirectByteBuffer(buffer);
        }
    }

    /**
     * Enable/disable native logging.
     *
     * @param theLogConfig      the logging configuration
     * NOTE: for the first initialization effort all things that require a log (which is used when initializing utilities in the process)
     * NOTE: then things should function accordingly.  Further attempts to re-initialize should fail.
     * NOTE: log destructions for the time being are disabled forever.
     */
    public static void initializeLogging(String theLogConfig) {
        setupLogging(theLogConfig);
    }

    /**
     * Get the database associated with the given name.
     *
     * @param theName  the name
     * @param theTxn   the transaction view of the current state of the system
     * @return the database, if found in the system, null otherwise
     */
    public NativeDatabase getDatabase(String theName, Txn theTxn) throws IOException {
        // An unknown name returns null without touching the transaction.
        VersionedDatabaseManager vdb = dbMngrMap.get(theName);
        if (vdb == null) {
            return null;
        }
        return vdb.getSnapshot(theTxn);
    }

    /**
     * Create a new database in the system using the transactional context
     *
     * @param theName  the name of the database
     * @param theTxn   the transaction view of the current database
     * @return the created database
     */
    public NativeDatabase createDatabase(String theName, Txn theTxn)
            throws IOException {
        // The default options are closed when this returns, whether or not creation succeeded.
        try (NativeDatabaseOptions opts = NativeDatabaseOptions.create()) {
            return createDatabase(theName, theTxn, opts);
        }
    }

    /**
     * Create a new database in the system using the transactional context and the database options
     *
     * @param theName     the name of the database
     * @param theTxn      the transaction connection that is active
     * @param theDbOpts   the options that control various behavior of the database
     * @return the database, if it is created, will return null otherwise
     */
    public NativeDatabase createDatabase(String theName, Txn theTxn, NativeDatabaseOptions theDbOpts)
            throws IOException {
        // Two threads may both miss here for the same name.
        VersionedDatabaseManager vdb = dbMngrMap.get(theName);
        if (vdb == null) {
            vdb = new VersionedDatabaseManager(theName, txnStore, dbMngr, mTmpSstLocation);
            // Only the first putIfAbsent wins. The loser disposes its fresh manager and uses the
            // winner's, so exactly one manager per name stays in the map.
            VersionedDatabaseManager old = dbMngrMap.putIfAbsent(theName, vdb);
            if (old != null) {
                vdb.dispose();
                vdb = old;
            }
        }
        return  vdb.createDatabase(theTxn, theDbOpts);
    }

    /**
     * Drop the given logical database from the system.
     *
     * @param theDbName the name of the database to drop
     * @param theTxn    the transaction that is active within the system
     */
    public TransactionStateListener drop(String theDbName, Txn theTxn) throws IOException {
        // An unknown name returns null instead of a listener.
        VersionedDatabaseManager vdb = dbMngrMap.get(theDbName);
        if (vdb == null) {
            return null;
        }
        return vdb.drop(theTxn);
    }

    /**
     * Danger: ONLY DROP THE DATABASE NAME!  NOT ANY DATA OR THE MEMORY MAP!
     * @param theDbName
     * @throws IOException
     */
    public void dropDatabaseName(final String theDbName)
            throws IOException {

        // Only the native name entry is removed. The VersionedDatabaseManager for this name stays
        // in dbMngrMap.
        dropDatabaseName(nativeAddress, theDbName);
    }

    /**
     * Rename a given database name to a different name.  If the database exists within the underlying permanent
     * table.
     *
     * @param theOldDatabaseName    the old database name, that should be renamed
     * @param theNewDatabaseName    the new name that will be reindexed as the database
     */
    public void renameDatabase(final String theOldDatabaseName, final String theNewDatabaseName) {
        // The native rename happens first, then the map entry is moved to the new key.
        NativeStorageKernel.renameDatabase(nativeAddress, theOldDatabaseName, theNewDatabaseName);
        // Between this remove and the put below, neither name is in the map, so a concurrent
        // getDatabase for either one returns null.
        VersionedDatabaseManager aVersionedDatabaseManager = dbMngrMap.remove(theOldDatabaseName);
        if (aVersionedDatabaseManager == null) {
            return;
        }
        aVersionedDatabaseManager.rename(theNewDatabaseName);

        VersionedDatabaseManager aReplaced = dbMngrMap.put(theNewDatabaseName, aVersionedDatabaseManager);
        if (aReplaced != null) {
            aReplaced.dispose();
        }
    }

    @Override
    protected void disposeInternal() {
        // Background work is cancelled first, so nothing running natively outlives the handles
        // freed below.
        cancelAllBackgroundWork(nativeAddress);

        // Managers are disposed before dbMngr and txnStore, which every manager was built with.
        // The native kernel handle goes last.
        dbMngrMap.values().forEach(VersionedDatabaseManager::dispose);
        dbMngrMap.clear();
        dbMngr.dispose();
        txnStore.dispose();
        nativeDispose(nativeAddress);
    }

    /**
     * Open or create the storage subsystem using the given options.
     *
     * @param theOpts the configuration options
     * @return the initialized storage subsystem
     * @throws IOException
     */
    public static NativeStorageKernel open(KernelOptions theOpts) throws IOException {
        // The temp SST directory is a sibling of the data directory: "/var/db/data" gives
        // "/var/db/tmp_sst_data". The data directory must have a parent path, or getParent returns
        // null here.
        String tmpSstLocation = Paths.get(theOpts.getDataDirectory())
                .getParent()
                .resolve(TMP_SST_DATA_DIR_NAME)
                .toString();

        return open(theOpts, tmpSstLocation);
    }

    /**
     * Open or create the storage subsystem using the given options, where the temporary sst location is specificed
     * explicitly
     *
     * @param theOpts              the configuration options
     * @param theTmpSstLocation    the directory for temporary sst files
     * @return the initialized storage subsystem
     * @throws IOException
     */
    public static NativeStorageKernel open(KernelOptions theOpts, String theTmpSstLocation) throws IOException {
        final Stopwatch aWatch = Stopwatch.createStarted();

        LOGGER.debug("Initializing RocksDB-based storage for all databases");

        long builderHandle;
        try {
            // theOpts is consumed by this call. It is disposed in the finally whether open
            // succeeds or throws, so the same options object cannot be reused for another open.
            builderHandle = open(theOpts.nativeAddress);
        }
        finally {
            theOpts.dispose(); // make sure regardless of what is going on, we cleanup the kernel side
        }

        try {

            // Every handle below is read from the builder handle returned by open. On any failure
            // they are all abandoned, and the builder is disposed in the catch.
            long rocksDbHandle = getRocksDbHandle(builderHandle);
            long txnStoreHandle = getTxnStorePointer(builderHandle);

            NativeTransactionStore txnStore = new DirectTransactionStore(txnStoreHandle);

            long dbMngrHandle = getDatabaseManager(builderHandle);
            NativeDatabaseManager dbMngr = new NativeDatabaseManager(dbMngrHandle, rocksDbHandle, builderHandle);

            long[] dbHandles = getOpenDatabases(builderHandle);

            // A name may map to several native databases, so they are grouped in a list per name.
            // The TreeMap keeps names in sorted order, and each list keeps the order of
            // getOpenDatabases.
            Map<String, List<NativeDatabase>> dbMap = new TreeMap<>();
            for (long dbHandle : dbHandles) {
                // Each builder is filled with the kernel-wide handles first, then with the
                // per-database column-family and index handles read from dbHandle.
                NativeDatabase.Builder dbBuilder = new NativeDatabase.Builder().tmpSstLocation(theTmpSstLocation)
                                                                               .nativeAddress(dbHandle);

                dbBuilder.rocksdbAddress(rocksDbHandle);
                dbBuilder.starrocksKernel(builderHandle);
                String name = dbBuilder.getName();

                long dictHandle = getDictionaryCf(dbHandle);
                dbBuilder.dictionary(dictHandle);

                long valueHandle = getValueTableCf(dbHandle);
                dbBuilder.valueTable(valueHandle);

                long aStatCharSetCf = getStatCharSetCf(dbHandle);
                dbBuilder.setStatCharSet(aStatCharSetCf);

                long aStatPropSetCf = getStatPropSetCf(dbHandle);
                dbBuilder.setStatPropSet(aStatPropSetCf);

                long aStatObjSetCf = getStatObjSetCf(dbHandle);
                dbBuilder.setStatObjSet(aStatObjSetCf);

                long aStatTxCf = getStatTxCf(dbHandle);
                dbBuilder.setStatTxSet(aStatTxCf);

                long aEqualityIndex = getEqualityIndex(dbHandle);
                dbBuilder.setEqualityIndex(aEqualityIndex);

                long aEqualityTx = getEqualityTx(dbHandle);
                dbBuilder.setEqualityTx(aEqualityTx);

                dbBuilder.setValid(getIsValid(dbHandle));

                dbMap.computeIfAbsent(name, k -> new LinkedList<>()).add(dbBuilder.build());
            }

            // Sized to the number of distinct names, not the number of native handles.
            ConcurrentMap<String, VersionedDatabaseManager> finalDbMap = new ConcurrentHashMap<>(dbMap.size());

            for (Map.Entry<String, List<NativeDatabase>> dbEntry : dbMap.entrySet()) {
                String name = dbEntry.getKey();
                // Each name gets one manager that holds every native database found for it.
                finalDbMap.put(name, new VersionedDatabaseManager(name, txnStore, dbMngr, dbEntry.getValue(), theTmpSstLocation));
            }

            aWatch.stop();
            LOGGER.debug("RocksDB initialization done in {}", aWatch.elapsed(TimeUnit.SECONDS));

            return new NativeStorageKernel(builderHandle, txnStore, dbMngr, finalDbMap, theTmpSstLocation);
        }
        catch (Throwable t) {
            // Only the native builder handle is freed here. The Java wrappers created above are
            // dropped without their own dispose.
            nativeDispose(builderHandle); // In the case of an error, be *good citizen* and cleanup after yourself.
            // IOException, RuntimeException and Error are rethrown unchanged.
            Throwables.propagateIfPossible(t, IOException.class);
            return null;
        }
    }

    /**
     * Access the transaction-storage subsystem for the kernel
     *
     * @return  the storage subsystem responsible for managing transactions within Drasator
     */
    public MutableTransactionStore getTransactionStore() {
        // This is the same instance the kernel disposes on shutdown, so callers must not dispose
        // it themselves.
        return txnStore;
    }

    /**
     * "vacuum" all databases within this store by removing all unused values.
     *
     * @param theActiveTransaction  the most recent *active* transaction with the system
     */
    public void vacuumAllDatabases(Txn theActiveTransaction) throws IOException {

        // An explicit iterator is used so that exhausted entries can be removed while walking the
        // concurrent map.
        Iterator<Map.Entry<String, VersionedDatabaseManager>> entryIter = dbMngrMap.entrySet().iterator();
        while (entryIter.hasNext()) {
            Map.Entry<String, VersionedDatabaseManager> entry = entryIter.next();
            VersionedDatabaseManager aDatabaseManager = entry.getValue();

            int remaining = aDatabaseManager.vacuum(theActiveTransaction);
            // A manager with nothing left (zero or less remaining) is removed from the map first
            // and then disposed. If vacuum throws, the loop stops and later entries are not
            // vacuumed.
            if (remaining <= 0) {
                entryIter.remove();
                aDatabaseManager.dispose(); // remove any resources we might have at this time
            }
        }
    }

    /**
     * "vacuum" the values for just the specified database with the new active transaction
     *
     * @param theDbName             the name of the database
     * @param theActiveTransaction  the most recent active *active* transaction with the system
     */
    public void vacuumDatabase(String theDbName, Txn theActiveTransaction) throws IOException {
        // Never drops the manager, even when nothing remains after the vacuum.
        vacuumDatabase(theDbName, theActiveTransaction, false);
    }

    /**
     * "vacuum" the values for just the specified database with the new active transaction.  Optionally, if there is no
     * remaining portion of the database, drop the state from the underlying (in-memory) version manager.
     *
     * @param theDbName             the name of the database
     * @param theActiveTransaction  the most recent active *active* transaction with the system
     * @param dropEmpty             use this variable to signal if we should drop the database
     */
    public void vacuumDatabase(String theDbName, Txn theActiveTransaction, boolean dropEmpty) throws IOException {
        // An unknown name is a no-op.
        VersionedDatabaseManager vdb = dbMngrMap.get(theDbName);
        if (vdb != null) {
            int s = vdb.vacuum(theActiveTransaction);
            // The manager is kept when dropEmpty is false, even if nothing remains.
            if (dropEmpty && s <= 0) {
                dbMngrMap.remove(theDbName);
                vdb.dispose();
            }
        }
    }

    public Set<String> getNativeDatabaseNames(final Txn tx) {
        // Only names whose snapshot is visible to tx are returned, since null snapshots are
        // filtered out. Names are read from each database, not from the map keys.
        return dbMngrMap.keySet().stream()
                        .map(Streams.unchecked(db -> getDatabase(db, tx)))
                        .filter(Objects::nonNull)
                        .map(NativeDatabase::name)
                        .collect(Collectors.toSet());
    }

    public static KernelOptions newOptions(final String dataDir) {
        // The native options created here are disposed by open, so the returned object is meant
        // for a single open call.
        return new KernelOptions(dataDir, newNativeOptions(dataDir));
    }

    private static native long newNativeOptions(String dbPath);
    private static native void dispose_options(long handle);
    private static native void setMemoryBudgetInternal(long theOptionsAddress, long theMemoryBudget);
    private static native void setMemoryModeInternal(long theOptionsAddress, int theMemoryMode);
    private static native void setBloomBitsPerKeyInternel(long theOptionsAddress, int theBloomBitsPerKey);
    private static native void setParallelismInternal(long theOptionsAddress, int theParallelism);
    private static native void setGatherRocksNativeStatisticsInternal(long theOptionsAddress, boolean theGather);
    private static native void setNumCfLevelsInternal(long theOptionsAddress, int theNumColumnFamilyLevel);
    private static native void setBlockSizeInternal(long theOptionsAddress, long theBlockSize);
    private static native void setBlockCacheStrictCapacityInternal(long theOptionsAddress, boolean theBlockCacheStrictCapacity);
    private static native void setCacheIndexBlocksInternal(long theOptionsAddress, boolean theCacheIndexBlocks);
    private static native void setDictionaryBlockCacheStrictCapacityInternal(long theOptionsAddress, boolean theDictionaryCacheStrictCapacity);
    private static native void setDictionaryWriteBufferSizeInternal(long theOptionsAddress, long theDictWriteBufferSize);
    private static native void setCacheDictionaryIndexBlocksInternal(long theOptionsAddress, boolean theCacheDictIndexBlocks);
    private static native void setTxnBlockCacheStrictCapacityInternal(long theOptionsAddress, boolean theTxnCacheStrictCapacity);
    private static native void setTxnWriteBufferSizeInternal(long theOptionsAddress, long theTxnWriteBufferSize);
    private static native void setCacheTxnIndexBlocksInternal(long theOptionsAddress, boolean theCacheTxnIndexBlocks);
    private static native void setMaxWalSizeInternal(long theOptionsAddress, long theMaxWalSize);

    /**
     * All handles in these declarations are raw native pointers passed as long.
     */
    private static native void nativeDispose(long theNativeAddress);

    private static native long open(long theKernelOptionAddress) throws IOException;
    private static native long getTxnStorePointer(long theNativeAddress);
    private static native long[] getOpenDatabases(long theNativeAddress);
    private static native long getDatabaseManager(long theNativeAddress);
    private static native long getRocksDbHandle(long theNativeAddress);
    private static native long getDictionaryCf(long theNativeAddress);
    private static native long getValueTableCf(long theNativeAddress);
    private static native long getStatCharSetCf(long theNativeAddress);
    private static native long getStatPropSetCf(long theNativeAddress);
    private static native long getStatObjSetCf(long theNativeAddress);
    private static native long getStatTxCf(long theNativeAddress);
    private static native long getEqualityIndex(long theNativeAddress);
    private static native long getEqualityTx(long theNativeAddress);
    private static native boolean getIsValid(long theNativeAddress);

    private static native void setupLogging(String theStarrocksLogConfFile);
    private static native void getStatsInternal(final long theNativeAddress, final ByteBuffer theBuffer);

    public static native void renameDatabase(final long theNativeAddress,
                                             final String theOldName,
                                             final String theNewName);
    public static native void dropDatabaseName(final long theNativeAddress,
                                               final String theDatabaseName);

    private static native void cancelAllBackgroundWork(long theNativeAddress);

    /**
     * Options for configuring the native Starrocks kernel.
     */
    public static class KernelOptions extends ThreadUnsafeNativeObject {
        private final String dataDir;

        /**
         * Basic constructor - the native address must already be instantiated at this point.  It cannot be
         * instantiated via the JNI constructor routine.
         *
         * @param theNativeAddress  the pointer to the options instance
         */
        KernelOptions(String theDataDir, long theNativeAddress) {
            super(theNativeAddress);

            this.dataDir = theDataDir;
        }

        /**
         * Set the total memory allocation amount used by the kernel.  Within Drasator, most calls to new databases with
         * this kernel will invoke the buffer budgets that are set within this configuration.
         *
         * @param theMemoryBudget   the total memory - in bytes - that is allowed by the native kernel.
         *
         * @return  the active context of the options instance (for chaining)
         */
        public KernelOptions setMemoryBudget(long theMemoryBudget) {
            setMemoryBudgetInternal(nativeAddress, theMemoryBudget);
            return this;
        }

        /**
         * Toggle on and off different memory modes, which adjust the allocation maps associated with the databases.
         *
         * @param theMode
         *
         * @return the active context of the options instance (for chaining)
         */
        public KernelOptions setMemoryMode(PredefinedMemoryRatio theMode) {

            final int starrocksMode;
            // A null mode throws NullPointerException from the switch. Each constant is mapped by
            // name to a fixed integer code, so reordering the enum does not change what is passed.
            switch (theMode) {
                case DEFAULT:
                    starrocksMode = 1;
                    break;
                case READ_OPTIMIZED:
                    starrocksMode = 2;
                    break;
                case WRITE_OPTIMIZED:
                    starrocksMode = 3;
                    break;
                case BULK_LOAD:
                    starrocksMode = 4;
                    break;
                default:
                    // Reached only by an enum constant that has no case above.
                    throw new UnsupportedOperationException("Unknown memory mode");
            }
            setMemoryModeInternal(nativeAddress, starrocksMode);
            return this;
        }

        /**
         * Change whether or not to gather performance statistics from across the system.  They are optional.
         *
         * @param theGatherRocksNativeStatistics  whether we should gather internal statistics pertaining to the
         *                                        health of the native kernel.
         * @return the active context of the options instance (for chaining)
         */
        public KernelOptions setGatherRocksNativeStatistics(boolean theGatherRocksNativeStatistics) {
            setGatherRocksNativeStatisticsInternal(nativeAddress, theGatherRocksNativeStatistics);
            return this;
        }

        /**
         * Change the underlying counts of how many levels each column family can use.
         *
         * @param theNumCfLevels    the number of levels that are internal defined for each table
         *
         * @return the active context of the options instance (for chaining)
         */
        public KernelOptions setNumCfLevels(int theNumCfLevels) {
            // Zero and negative level counts are rejected before anything reaches native code.
            Preconditions.checkArgument(theNumCfLevels > 0,
                                        "Cannot use a non-positive integer for column family levels! Attempted value: " +  theNumCfLevels);
            setNumCfLevelsInternal(nativeAddress, theNumCfLevels);
            return this;
        }

        /**
         * Set the total parallelism (including background threads) thatn may be used within the native kernel.  Please
         * be respectful of your computational resources.
         *
         * @param theParallelism    the total thread count
         *
         * @return the active context of the options instance (for chaining)
         */
        public KernelOptions setParallelism(int theParallelism) {
            Preconditions.checkArgument(theParallelism > 0,
                                        "Cannot use a non-positive integer for parallelism! Attempted value: " +  theParallelism);

            // Values above twice the core count only log a warning and are still applied; with 8
            // cores, 17 or more warns.
            if (theParallelism > (2 * Runtime.getRuntime().availableProcessors())) {
                LOGGER.warn("Setting the native parallelism to " + theParallelism + "; the number of cores is " +
                                    Runtime.getRuntime().availableProcessors() + ". This will probably not perform very well. Are you sure?");
            }

            setParallelismInternal(nativeAddress, theParallelism);
            return this;
        }

        /**
         * Set the default bit size of the bloom filter that is used within the native system.
         *
         * @param theBloomBitsPerKey    the number of bits to use per key
         *
         * @return the active context of the options instance (for chaining)
         */
        public KernelOptions setBloomBitsPerKey(int theBloomBitsPerKey) {
            // Must be at least 1.
            Preconditions.checkArgument(theBloomBitsPerKey > 0,
                                        "Cannot use a non-positive integer for bloom filter bit size! Attempted value: " +  theBloomBitsPerKey);

            setBloomBitsPerKeyInternel(nativeAddress, theBloomBitsPerKey);
            return this;
        }

        /**
         * Set the block size to be used within the native system for all internal, block-modified operations.  This is
         * the building block of the use of the SST file.
         *
         * @param theBlockSizeBytes     the number of bytes to use as the block size
         *
         * @return the active context of the options instance (for chaining)
         */
        public KernelOptions setBlockSize(long theBlockSizeBytes) {
            Preconditions.checkArgument(theBlockSizeBytes > 0,
                                        "Cannot use a non-positive integer for block size! Attempted value: " +  theBlockSizeBytes);
            // The page size check runs only when Unsafe is available. Otherwise any positive size
            // is applied without warning.
            if (UnsafeUtil.UNSAFE_AVAILABLE) {
                final int osPageSize = UnsafeUtil.UNSAFE.pageSize();

                // if the attempted value is smaller than the os page size, let's warn this person they are wasting
                // disk space and time.

                if (theBlockSizeBytes < osPageSize) {
                    LOGGER.warn("Setting the block size to a value smaller than the OS page size will likely waste disk space" +
                                        "and time. Are you sure you want to do this? Attempted setting: " + theBlockSizeBytes + ", os page size: " + osPageSize);
                }
            }

            setBlockSizeInternal(nativeAddress, theBlockSizeBytes);
            return this;
        }

        /**
         * Enable or disable the strict capacity block size cache.  (See native kernel documentation for more detailed
         * information.
         *
         * @param theStrictCapacity whether or not to use the strict capacity block size caching
         *
         * @return the active context of the options instance (for chaining)
         */
        public KernelOptions setStrictBlockCacheCapacity(boolean theStrictCapacity) {
            setBlockCacheStrictCapacityInternal(nativeAddress, theStrictCapacity);
            return this;
        }

        /**
         * Set whether or not we should block level based indices
         *
         * @param cacheIndexBlocks  whether we should cache indexing blocks for the tables
         *
         * @return the active context of the options instance (for chaining)
         */
        public KernelOptions setCacheIndexBlocks(boolean cacheIndexBlocks) {
            setCacheIndexBlocksInternal(nativeAddress, cacheIndexBlocks);
            return this;
        }

        /**
         * Enable or disable the strict capacity block size cache for the dictionary column family.  (See native kernel
         * documentation for more detailed information.
         *
         * @param theStrictCapacity whether or not to use the strict capacity block size caching
         *
         * @return the active context of the options instance (for chaining)
         */
        public KernelOptions setStrictDictionaryBlockCacheCapacity(boolean theStrictCapacity) {
            setDictionaryBlockCacheStrictCapacityInternal(nativeAddress, theStrictCapacity);
            return this;
        }

        /**
         * Set the dictionary options write buffer that internally to the native Starrocks kernel is used.
         *
         * @param theDictWriteBufferSize   write buffer size
         * @return the active context of the options instance (for chaining)
         */
        public KernelOptions setDictionaryWriteBufferSize(long theDictWriteBufferSize) {
            // Zero is accepted; only negative sizes are rejected.
            Preconditions.checkArgument(theDictWriteBufferSize >= 0,
                                        "Cannot use a non-positive integer for the dictionary write buffer size! Attempted value: " +  theDictWriteBufferSize);
            setDictionaryWriteBufferSizeInternal(nativeAddress, theDictWriteBufferSize);
            return this;
        }

        /**
         * Set whether or not we should block index blocks for the dictionary column family
         *
         * @param cacheIndexBlocks  whether or not to cache dictionary index blocks
         *
         * @return the active context of the options instance (for chaining)
         */
        public KernelOptions setCacheDictionaryIndexBlocks(boolean cacheIndexBlocks) {
            setCacheDictionaryIndexBlocksInternal(nativeAddress, cacheIndexBlocks);
            return this;
        }

        /**
         * Enable or disable the strict capacity block size cache for the transaction column family.  (See native kernel
         * documentation for more detailed information.
         *
         * @param theStrictCapacity whether or not to use the strict capacity block size caching
         *
         * @return the active context of the options instance (for chaining)
         */
        public KernelOptions setStrictTxnBlockCacheCapacity(boolean theStrictCapacity) {
            setTxnBlockCacheStrictCapacityInternal(nativeAddress, theStrictCapacity);
            return this;
        }

        /**
         * Set the Txn buffer size internally used by the native Starrocks kernel.
         *
         * @param writeBufferSize  the value of the buffer size
         *
         * @return the active context of the options instance (for chaining)
         */
        public KernelOptions setTxnWriteBufferSize(long writeBufferSize) {
            // Zero is accepted; only negative sizes are rejected.
            Preconditions.checkArgument(writeBufferSize >= 0,
                                        "Cannot use a non-positive integer for the Txn write buffer size! Attempted value: " +  writeBufferSize);
            setTxnWriteBufferSizeInternal(nativeAddress, writeBufferSize);
            return this;
        }

        /**
         * Set whether or not we should block index blocks for the transaction column family
         *
         * @param cacheIndexBlocks  whether or not to cache txn index blocks
         *
         * @return the active context of the options instance (for chaining)
         */
        public KernelOptions setCacheTxnIndexBlocks(boolean cacheIndexBlocks) {
            setCacheTxnIndexBlocksInternal(nativeAddress, cacheIndexBlocks);
            return this;
        }

        /**
         * Set the max wal file info
         *
         * @param theMaxWalSize     the maximum size for the wal files to group together
         *
         * @return the active context of the options instance (for chaining)
         */
        public KernelOptions setMaxWalSize(long theMaxWalSize) {
            // Zero is accepted; only negative sizes are rejected.
            Preconditions.checkArgument(theMaxWalSize >= 0,
                                        " Cannot use a non-positive integer for the max wal file size! Attempted value: " +  theMaxWalSize);
            setMaxWalSizeInternal(nativeAddress, theMaxWalSize);
            return this;
        }

        @Override
        protected void disposeInternal(long theNativeAddress) {
            dispose_options(theNativeAddress);
        }

        String getDataDirectory() {
            return dataDir;
        }
    }
}
