/*
 * Wraps a native storage kernel and the databases it holds. The static block loads the native
 * library and sets up native logging once per class load. KernelOptions collects settings in a
 * native options object, and open consumes it to get a kernel handle, then builds Java wrappers
 * for the transaction store, the database manager and every database the native side reports as
 * open. Databases are grouped by name into VersionedDatabaseManager entries in a concurrent map,
 * which the create, drop, rename and vacuum calls read and update. Disposal cancels native
 * background work, then releases the per-name managers, the shared managers and finally the kernel
 * handle.
 */
package com.drasator.starrocks;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.io.Files2;
import com.selrobex.common.memory.MemoryConfiguration;
import com.selrobex.common.memory.PredefinedMemoryRatio;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.mvcc.api.MutableTransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionStateListener;
import com.selrobex.drasator.Environment;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessManager;
import com.selrobex.drasator.server.ProcessNotFoundException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.drasator.starrocks.encryption.ServerKeyManager;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativeDatabaseManager;
import com.drasator.starrocks.index.NativeDatabaseOptions;
import com.drasator.starrocks.index.VersionedDatabaseManager;
import com.drasator.starrocks.metrics.NativeKernelStatistics;
import com.drasator.starrocks.mvcc.DirectTransactionStore;
import com.drasator.starrocks.mvcc.NativeTransactionStore;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.core.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The entry point into the native layer.
 */
public class NativeStorageKernel extends ThreadSafeNativeObject {

    private static final Logger LOGGER = LoggerFactory.getLogger(NativeStorageKernel.class);

    /**
     * Directory name resolved next to the data directory by the two-argument open, so a data
     * directory of /srv/db/data gives /srv/db/tmp_sst_data.
     */
    public static final String TMP_SST_DATA_DIR_NAME = "tmp_sst_data";
    public static final String DATA_DIR_NAME = "data";
    /**
     * Dot-prefixed file names. writeTxMarkerFile and readTxMarkerFile resolve their type argument
     * as a file name inside the given directory, so either constant can be passed there.
     */
    public static final String CREATE_TX_MARKER = ".create_txn";
    public static final String DROP_TX_MARKER = ".drop_txn";

    // Loads the native library and sets up native logging
    static {
        // The library has to be loaded before setupLogging, the first native method this block
        // reaches, can be called.
        StarrocksUtils.loadLibrary();

        // Optional path to a logging file; when the property is unset the value stays null and the
        // bundled resource is used instead.
        String aStarrocksLogConf = System.getProperty("com.drasator.starrocks.logconf", null);

        String aLoggingConf = null;

        try {
            // Every classpath root is listed and only logged, which shows at startup where
            // /log4c.ini would be looked up.
            Enumeration<URL> resourceUrls = NativeStorageKernel.class.getClassLoader().getResources("");
            while (resourceUrls.hasMoreElements()) {
                LOGGER.info("--> " + resourceUrls.nextElement());
            }

            // Without the system property, the bundled /log4c.ini is read from the classpath and
            // ${DRASATOR_HOME} is replaced with the server home. With it, the named file is read as
            // UTF-8 and used unchanged.
            if (aStarrocksLogConf == null) {
                String drasatorHome = Environment.getHome();
                // If the resource is missing, getResourceAsStream returns null and the reader
                // constructor throws; the catch below handles that like any other load failure.
                try (InputStreamReader aReader = new InputStreamReader(NativeStorageKernel.class.getResourceAsStream("/log4c.ini"))) {
                    aLoggingConf = IOUtils.toString(aReader).replace("${DRASATOR_HOME}", drasatorHome);
                }
            }
            else {
                aLoggingConf = Files2.toString(Paths.get(aStarrocksLogConf), StandardCharsets.UTF_8);
            }
        }
        catch (Throwable aEx) {
            LOGGER.warn("The native logging configuration file failed to load.  We will use a basic console logger. ", aEx);
        }

        // Runs on both paths, so after a failed load the native side receives null as its
        // configuration.
        initializeLogging(aLoggingConf);
    }

    /**
     * Temporary SST location handed to every VersionedDatabaseManager this kernel creates, and to
     * each NativeDatabase built during open.
     */
    private final Path mTmpSstLocation;
    private final Path mDataDir;

    private final NativeTransactionStore txnStore;
    private final NativeDatabaseManager dbMngr;
    /**
     * Maps a database name to the manager holding all versions of that database. Entries are added
     * in open and createDatabase, moved by renameDatabase, and removed by the vacuum paths and by
     * disposal.
     */
    private final ConcurrentMap<String, VersionedDatabaseManager> dbMngrMap;
    /**
     * Gives vacuum calls an exclusive per-database lock and is passed on to each new
     * VersionedDatabaseManager.
     */
    private final CancellationManager mCancellationManager;
    private final ServerKeyManager mServerKeyManager;

    /**
     * Private, so instances come only from open, which passes in wrappers built from the same
     * native builder handle that becomes this object's native address.
     */
    private NativeStorageKernel(long theNativeAddress,
                                NativeTransactionStore theTxnStore,
                                NativeDatabaseManager theDbMngr,
                                ConcurrentMap<String, VersionedDatabaseManager> theDbMngrMap,
                                Path theTmpSstLocation,
                                Path theDataDir,
                                CancellationManager theCancellationManager) {

        super(theNativeAddress);
        // The assert runs only when assertions are enabled; otherwise a null data directory is
        // stored and fails later in equals or hashCode.
        assert theDataDir != null : "No Data dir specified!";
        dbMngr = theDbMngr;
        mDataDir = theDataDir;
        txnStore = theTxnStore;
        dbMngrMap = theDbMngrMap;
        mTmpSstLocation = theTmpSstLocation;
        mCancellationManager = theCancellationManager;
        // The key manager is built on the same kernel handle, so it is only usable while this
        // kernel is not disposed.
        mServerKeyManager = new ServerKeyManager(theNativeAddress);

        // Paired with markReleased at the end of disposeInternal.
        Disposables.markCreated(this);
    }

    /**
     * Two kernels count as equal when they share a data directory; native handles and database
     * maps are not compared. hashCode uses the same field so the two stay consistent.
     */
    @Override
    public boolean equals(Object theObj) {

        if (this == theObj) return true;

        if (!(theObj instanceof NativeStorageKernel)) return false;

        NativeStorageKernel other = (NativeStorageKernel) theObj;

        return mDataDir.equals(other.mDataDir);
    }

    @Override
    public int hashCode() {
        return mDataDir.hashCode();
    }

    /**
     * Allocates a direct buffer of NativeKernelStatistics.NATIVE_SIZE bytes in the platform's byte
     * order, lets the native side fill it, and parses the result. The finally block frees the
     * buffer whether parsing succeeds or throws.
     */
    public NativeKernelStatistics getStatistics() {
        ByteBuffer buffer = ByteBuffers.allocateDirect(NativeKernelStatistics.NATIVE_SIZE, ByteOrder.nativeOrder());
        try {
            getStatsInternal(nativeAddress, buffer);
            return NativeKernelStatistics.parseStruct(buffer);
        }
        finally {
            ByteBuffers.freeDirectByteBuffer(buffer);
        }
    }

    /**
     * Public entry to the same native logging setup the static initializer calls, for callers that
     * want to reapply a configuration later.
     */
    public static void initializeLogging(String theLogConfig) {
        setupLogging(theLogConfig);
    }

    public Path getTmpSstLocation() {
        return mTmpSstLocation;
    }

    public Path getDataDir() {
        return mDataDir;
    }

    /**
     * Returns null when no manager is registered under the name.
     */
    public VersionedDatabaseManager getVersionedDatabase(String name) {
        return dbMngrMap.get(name);
    }

    /**
     * Null means no manager exists for the name. Otherwise the version visible to theTxn is taken
     * from getSnapshot.
     */
    public NativeDatabase getDatabase(String name, Txn theTxn) throws IOException {
        VersionedDatabaseManager vdb = dbMngrMap.get(name);
        if (vdb == null) return null;
        return vdb.getSnapshot(theTxn);
    }

    /**
     * The default options come from try-with-resources, so they are closed when the delegate call
     * returns, whether it succeeds or throws.
     */
    public NativeDatabase createDatabase(String name, Txn theTxn) throws IOException {
        try (NativeDatabaseOptions opts = NativeDatabaseOptions.create()) {
            return createDatabase(name, theTxn, opts);
        }
    }

    /**
     * Get-or-create under concurrency. Two threads can both see null and each build a manager, but
     * putIfAbsent lets only one be stored. The loser disposes its own copy and continues with the
     * stored one, so every caller ends up working on the single registered manager.
     */
    public NativeDatabase createDatabase(String name, Txn theTxn, NativeDatabaseOptions dbOpts) throws IOException {
        VersionedDatabaseManager vdb = dbMngrMap.get(name);
        if (vdb == null) {
            vdb = new VersionedDatabaseManager(name, txnStore, dbMngr, mTmpSstLocation, mCancellationManager);
            VersionedDatabaseManager old = dbMngrMap.putIfAbsent(name, vdb);
            if (old != null) {
                vdb.dispose();
                vdb = old;
            }
        }

        return vdb.createDatabase(theTxn, dbOpts);
    }

    /**
     * Null when the name is unknown. The map entry is kept. Entries leave the map through the
     * vacuum paths, rename or disposal.
     */
    public TransactionStateListener drop(String theDbName, Txn theTxn) throws IOException {
        VersionedDatabaseManager vdb = dbMngrMap.get(theDbName);
        if (vdb == null) return null;
        return vdb.drop(theTxn);
    }

    /**
     * Acts only on the native side; dbMngrMap is left as it is.
     */
    public void dropDatabaseName(String theDbName) {
        dropDatabaseName(nativeAddress, theDbName);
    }

    /**
     * If nothing was registered under the old name, only the native rename takes effect. Otherwise
     * the old manager yields a replacement under the new name, and any manager already registered
     * under the new name is disposed once it has been displaced.
     */
    public void renameDatabase(String theOldDatabaseName, String theNewDatabaseName) {
        // The native rename runs before the map changes. Between remove and put, neither name can
        // be found.
        renameDatabase(nativeAddress, theOldDatabaseName, theNewDatabaseName);
        VersionedDatabaseManager aVersionedDatabaseManager = dbMngrMap.remove(theOldDatabaseName);
        if (aVersionedDatabaseManager == null) {
            return;
        }
        VersionedDatabaseManager aNewDBManager = aVersionedDatabaseManager.renameAndDispose(theNewDatabaseName);
        VersionedDatabaseManager aReplaced = dbMngrMap.put(theNewDatabaseName, aNewDBManager);
        if (aReplaced != null) {
            aReplaced.dispose();
        }
    }

    /**
     * Order matters. Native background work is cancelled first, then each per-name manager is
     * disposed and the map cleared, then the database manager and the transaction store are
     * disposed, and the kernel handle they were taken from is released last.
     */
    @Override
    protected void disposeInternal() {
        LOGGER.debug("Native kernel dispose beginning");

        cancelAllBackgroundWork(nativeAddress);
        dbMngrMap.values().forEach(VersionedDatabaseManager::dispose);
        dbMngrMap.clear();

        dbMngr.dispose();
        txnStore.dispose();
        nativeDispose(nativeAddress);


        Disposables.markReleased(this);

        LOGGER.info("Native Kernel is fully disposed");
    }

    /**
     * Derives the temporary SST directory as a sibling of the data directory, named by
     * TMP_SST_DATA_DIR_NAME, and delegates.
     */
    public static NativeStorageKernel open(final KernelOptions kernelOpts, CancellationManager theCancellationManager) throws IOException {

        Path tmpSstLocation = Paths.get(kernelOpts.getDataDirectory()).getParent().resolve(TMP_SST_DATA_DIR_NAME);
        return open(kernelOpts, tmpSstLocation, theCancellationManager);
    }

    /**
     * Builds the kernel in stages from one native builder handle: open the native side, take the
     * RocksDB, transaction store and database manager handles from it, wrap each open database,
     * group the wrappers by name, and construct the kernel. kernelOpts is always disposed, so the
     * same options object cannot be passed to open twice.
     */
    public static NativeStorageKernel open(final KernelOptions kernelOpts, Path tmpSstLocation, CancellationManager theCancellationManager) throws IOException {
        LOGGER.debug("Initializing RocksDB-based storage for all databases");

        Stopwatch aWatch = Stopwatch.createStarted();

        // Assigned inside the try so that the finally block can dispose the options even when the
        // native open throws IOException.
        final long builderHandle;
        try {
            builderHandle = open(kernelOpts.nativeAddress);
        }
        finally {
            kernelOpts.dispose();
        }
        try {

            // All handles below are read from the builder handle. They are only valid while it
            // lives, which is why the catch block disposes it.
            final long rocksDbHandle = getRocksDbHandle(builderHandle);

            final long txnStoreHandle = getTxnStorePointer(builderHandle);
            final NativeTransactionStore txnStore = new DirectTransactionStore(txnStoreHandle);

            final long dbMngrHandle = getDatabaseManager(builderHandle);
            final NativeDatabaseManager dbMngr = new NativeDatabaseManager(dbMngrHandle, rocksDbHandle, builderHandle);

            // Each element is a native database handle. More than one handle can share a name; the
            // grouping below collects them.
            final long[] dbHandles = getOpenDatabases(builderHandle);

            // A TreeMap keeps the names sorted. Each name's list keeps the order in which
            // getOpenDatabases returned its handles.
            final Map<String, List<NativeDatabase>> dbMap = new TreeMap<>();

            for (long dbHandle : dbHandles) {

                // The temporary SST location and native address are set first, before the name is
                // read from the builder.
                final NativeDatabase.Builder dbBuilder = new NativeDatabase.Builder().tmpSstLocation(tmpSstLocation).nativeAddress(dbHandle);

                dbBuilder.rocksdbAddress(rocksDbHandle);
                dbBuilder.starrocksKernel(builderHandle);

                // Read after nativeAddress is set, since the builder gets it from that handle.
                String name = dbBuilder.getName();


                // Each getter below reads one handle or flag of the same native database, and the
                // builder gets all of them before build is called.
                dbBuilder.dictionary(getDictionaryCf(dbHandle));

                dbBuilder.valueTable(getValueTableCf(dbHandle));

                dbBuilder.setStatCharSet(getStatCharSetCf(dbHandle));

                dbBuilder.setStatPropSet(getStatPropSetCf(dbHandle));

                dbBuilder.setStatObjSet(getStatObjSetCf(dbHandle));

                dbBuilder.setStatTxSet(getStatTxCf(dbHandle));

                dbBuilder.setEqualityIndex(getEqualityIndex(dbHandle));

                dbBuilder.setEqualityTx(getEqualityTx(dbHandle));

                dbBuilder.setValid(getIsValid(dbHandle));

                // Groups versions by name. For example, handles A, B and C, where A and C are
                // named "x", give "x" mapped to [A, C] and B's name mapped to [B].
                dbMap.computeIfAbsent(name, k -> new LinkedList<>()).add(dbBuilder.build());
            }

            // Sized from the number of names rather than handles, since each name gets exactly one
            // manager.
            ConcurrentMap<String, VersionedDatabaseManager> finalDbMap = new ConcurrentHashMap<>(dbMap.size());

            for (Map.Entry<String, List<NativeDatabase>> dbEntry : dbMap.entrySet()) {

                String name = dbEntry.getKey();
                // Each manager gets every version found for its name, with the shared transaction
                // store and database manager.
                finalDbMap.put(name,
                        new VersionedDatabaseManager(name, txnStore, dbMngr, dbEntry.getValue(), tmpSstLocation, theCancellationManager));
            }

            aWatch.stop();

            // The elapsed time is logged in whole seconds, so a startup under one second is shown
            // as 0.
            LOGGER.info("Native Kernel initialized in {}", aWatch.elapsed(TimeUnit.SECONDS));

            // dataDir is a plain Java field, so it can still be read after the options were
            // disposed above.
            return new NativeStorageKernel(builderHandle, txnStore, dbMngr, finalDbMap, tmpSstLocation, Paths.get(kernelOpts.dataDir), theCancellationManager);
        }
        catch (Throwable t) {
            nativeDispose(builderHandle);
            Throwables.propagateIfPossible(t, IOException.class);
            return null;
        }
    }

    /**
     * Returns the same DirectTransactionStore wrapper that every VersionedDatabaseManager of this
     * kernel shares.
     */
    public MutableTransactionStore getTransactionStore() {
        return txnStore;
    }

    /**
     * Vacuums each registered database while holding that database's exclusive lock. A database
     * whose vacuum reports zero or fewer remaining versions is removed from the map and disposed.
     */
    @VisibleForTesting
    public void vacuumAllDatabases(final Txn activeTransaction) throws IOException {
        LOGGER.info("Vacuuming all databases");

        // The iterator is held outside the lambda so that the entry being vacuumed can be removed
        // through it from inside the locked operation.
        final Iterator<Map.Entry<String, VersionedDatabaseManager>> entryIter = dbMngrMap.entrySet().iterator();

        while (entryIter.hasNext()) {
            final Map.Entry<String, VersionedDatabaseManager> entry = entryIter.next();
            // obtain a lock for that database
            mCancellationManager.executeExclusiveDatabaseOperation(entry.getKey(),
                                                                   "Vacuuming",
                                                                   () -> {
                                                                       VersionedDatabaseManager aDatabaseManager = entry.getValue();
                                                                       // Zero or a negative count means no version is left.
                                                                       // For example, a remaining count of 2 keeps the
                                                                       // entry, and 0 drops it.
                                                                       int remaining = aDatabaseManager.vacuum(activeTransaction);
                                                                       if (remaining <= 0) {
                                                                           LOGGER.info("Dropped database {}", entry.getKey());
                                                                           // Removal comes before dispose, so the map never
                                                                           // holds an entry whose manager has already been
                                                                           // disposed.
                                                                           entryIter.remove();
                                                                           aDatabaseManager.dispose();
                                                                       }
                                                                       return null;
                                                                   });
        }
    }

    /**
     * Vacuums one database under its exclusive lock. cleanEmpty is false here, so the map entry
     * stays even when nothing is left.
     */
    public void vacuumDatabaseWithLock(String dbName, Txn mat) throws IOException {
        mCancellationManager.executeExclusiveDatabaseOperation(dbName, "Vacuuming Database", () -> {
            vacuumDatabaseNoLock(dbName, mat, false);
            return null;
        });
    }

    /**
     * Returns -1 when the name is unknown, otherwise the count from vacuum. When cleanEmpty is
     * true and the count is zero or less, the entry is removed and disposed. The caller is
     * responsible for any locking.
     */
    public int vacuumDatabaseNoLock(String dbName, Txn mat, boolean cleanEmpty) throws IOException {
        VersionedDatabaseManager vdb = dbMngrMap.get(dbName);
        if (vdb != null) {
            int s = vdb.vacuum(mat);
            if (cleanEmpty && s <= 0) {
                dbMngrMap.remove(dbName);
                vdb.dispose();
            }
            return s;
        }

        return -1;
    }


    public Set<String> getNativeDatabaseNames(Txn tx) {
        // Every registered name is looked up as a snapshot for tx. Null lookups are filtered out,
        // so names with no version visible to tx do not appear, and the result holds each
        // snapshot's own name.
        return dbMngrMap.keySet().stream().map(Streams.unchecked(db -> getDatabase(db, tx))).filter(Objects::nonNull).map(NativeDatabase::name).collect(Collectors.toSet());
    }

    public static KernelOptions newOptions(String dataDir) {
        // The data directory is given both to the native options and to the Java wrapper, which
        // later supplies it to open.
        return new KernelOptions(dataDir, newNativeOptions(dataDir));
    }
    
    /**
     * The options are passed to the native side in their toString form, and the returned array is
     * copied into a new mutable list.
     */
    public Collection<String> checkpoint(String dbName, Options theOptions) {
        String aOptions = theOptions.toString();
        String[] reply = checkpointInternal(nativeAddress, dbName, aOptions);

        return Lists.newArrayList(reply);
    }

    public ServerKeyManager getServerKeyManager() {
        return mServerKeyManager;
    }

    /**
     * Each call returns a new view that queries the native side every time it is asked, so process
     * lists are never cached.
     */
    public ProcessManager getNativeProcessManager() {
        return new ProcessManager() {

            @Nonnull
            @Override
            public Collection<ProcessInfo> getAllProcesses(Options theOptions) throws DrasatorException {
                // A null array from the native side is treated as no processes, and an empty list
                // is returned.
                final NativeProcessInfo[] processes = nativeProcesses(nativeAddress());
                if (processes == null) {
                    return new ArrayList<>();
                }

                final ArrayList<ProcessInfo> infos = new ArrayList<>();

                for (NativeProcessInfo i : processes) {
                    infos.add(i.info());
                }

                return infos;
            }

            @Override
            public void filterProcesses(Predicate<ProcessInfo> filter, Consumer<ProcessInfo> sink) {
                // Each native entry is converted once, and only entries that pass the filter are
                // passed to the sink.
                final NativeProcessInfo[] processes = nativeProcesses(nativeAddress());
                if (processes != null) {
                    for (NativeProcessInfo i : processes) {
                        final ProcessInfo info = i.info();
                        if (filter.test(info)) {
                            sink.accept(info);
                        }
                    }
                }
            }

            @Nonnull
            @Override
            public ProcessInfo getProcess(String theID) throws DrasatorException {
                // A null from the native lookup becomes a ProcessNotFoundException for the
                // requested ID.
                final NativeProcessInfo i = nativeProcess(nativeAddress(), theID);
                if (i != null) {
                    return i.info();
                }

                throw ProcessNotFoundException.create(theID);
            }

            @Override
            public void cancelProcess(String theID) throws DrasatorException {
                // Native processes can be listed and looked up, but not cancelled through this
                // view.
                throw new UnsupportedOperationException("cancelProcess() is not supported");
            }
        };
    }

    /**
     * Writes a marker file holding the begin timestamp of the given transaction.
     * @param directory
     * @param tx
     * @param type
     * @throws IOException
     */
    public static void writeTxMarkerFile(Path directory, Txn tx, String type) throws IOException {
        // CREATE with TRUNCATE_EXISTING replaces any earlier marker of the same type. The
        // timestamp is written as decimal UTF-8 text with no newline, so a begin timestamp of 1234
        // gives the four bytes "1234".
        Path marker = directory.resolve(type);
        try (OutputStream s = Files.newOutputStream(marker, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            s.write(String.valueOf(tx.beginTimestamp()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reverses writeTxMarkerFile. The file's text is parsed as a number and looked up in the
     * transaction store. An absent file, a read error, text that is not a number, or a
     * NoSuchElementException from the lookup each give an empty Optional.
     */
    public Optional<Txn> readTxMarkerFile(Path directory, String type) {
        Path marker = directory.resolve(type);
        if (Files.exists(marker)) {
            try {
                String content = new String(Files.readAllBytes(marker), StandardCharsets.UTF_8);
                // parseLong accepts no surrounding whitespace, so a marker holding "1234" followed
                // by a newline is treated as unreadable and gives an empty result.
                long txnId = Long.parseLong(content);
                return Optional.of(txnStore.getTransaction(txnId));
            }
            catch (NoSuchElementException | IOException | NumberFormatException e) {
                return Optional.empty();
            }
        }
        else {
            return Optional.empty();
        }
    }

    /**
     * Called first in disposeInternal, before any Java wrapper is released.
     */
    private static native void cancelAllBackgroundWork(long nativeAddress);

    private static native String[] checkpointInternal(long nativeAddress, String dbName, String options);

    /**
     * List all processes.
     *
     * @param nativeAddress a pointer to the native storage kernel.
     * @return a list of currently running processes.
     */
    private static native NativeProcessInfo[] nativeProcesses(long nativeAddress);

    /**
     * Return information about a specific process.
     *
     * @param nativeAddress a pointer to the native storage kernel.
     * @param processId     the ID of the process to look up.
     * @return the retrieved process information or {@code null} if no
     * such process exists.
     */
    private static native NativeProcessInfo nativeProcess(long nativeAddress, String processId);

    /**
     * Holds kernel settings in a native options object at nativeAddress. Each setter checks its
     * argument in Java where a rule exists, passes the value straight to the native side and
     * returns this for chaining. open disposes the object, so settings must be complete before
     * that call.
     */
    public static class KernelOptions extends ThreadUnsafeNativeObject {

        private final String dataDir;

        /**
         * Package-private; callers outside the package get instances from
         * NativeStorageKernel.newOptions.
         */
        KernelOptions(String theDataDir, long theNativeAddress) {
            super(theNativeAddress);
            this.dataDir = theDataDir;
        }


        /**
         * No range check is made on the budget before it is passed on.
         */
        public KernelOptions setMemoryBudget(long memoryBudget) {
            NativeStorageKernel.setMemoryBudgetInternal(nativeAddress, memoryBudget);
            return this;
        }

        /**
         * Translates the Java enum into the integer code the native setters expect: DEFAULT 1,
         * READ_OPTIMIZED 2, WRITE_OPTIMIZED 3, BULK_LOAD 4. Any other constant throws
         * UnsupportedOperationException.
         */
        private int getStarrocksMode(PredefinedMemoryRatio mode) {
            int starrocksMode;
            switch (mode) {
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
                    throw new UnsupportedOperationException("Unknown memory mode");
            }
            return starrocksMode;
        }

        /**
         * Sets the mode code first, then sends each component ratio for that mode as a fraction of
         * one.
         */
        public KernelOptions setMemoryMode(PredefinedMemoryRatio mode) {

            int aStarrocksMode = getStarrocksMode(mode);
            NativeStorageKernel.setMemoryModeInternal(nativeAddress, aStarrocksMode);

            ImmutableMap<MemoryConfiguration.StarrocksComponent, Integer> aRatiosMap = mode.getStarrocksRatios();
            for (Map.Entry<MemoryConfiguration.StarrocksComponent, Integer> aEntry : aRatiosMap.entrySet()) {

                // Ratios are stored as whole percentages and divided by a float, so 40 becomes
                // 0.4f and 125 becomes 1.25f.
                float aValue = aEntry.getValue().intValue() / 100.f;
                // The switch has no default, so a component not listed here is skipped without an
                // error.
                switch (aEntry.getKey()) {
                    case MEMTABLE:
                        setMemoryMemtableWeights(aStarrocksMode, aValue);
                        break;
                    case BLOCK_CACHE:
                        setMemoryBlockCacheWeights(aStarrocksMode, aValue);
                        break;
                    case DICT_BLOCK_CACHE:
                        setMemoryDictBlockCacheWeights(aStarrocksMode, aValue);
                        break;
                    case TXN_BLOCK_CACHE:
                        setMemoryTxnBlockCacheWeights(aStarrocksMode, aValue);
                        break;
                    case UNTRACKED_MEMORY:
                        setMemoryUntrackedMemoryWeight(aStarrocksMode, aValue);
                        break;
                }
            }

            return this;
        }

        private void setMemoryMemtableWeights(int theStarrocksMode, float theValue) {
            NativeStorageKernel.setMemoryMemtableWeightsInternal(nativeAddress, theStarrocksMode, theValue);
        }

        private void setMemoryBlockCacheWeights(int theStarrocksMode, float theValue) {
            NativeStorageKernel.setMemoryBlockCacheWeightsInternal(nativeAddress, theStarrocksMode, theValue);
        }

        private void setMemoryDictBlockCacheWeights(int theStarrocksMode, float theValue) {
            NativeStorageKernel.setMemoryDictBlockCacheWeightsInternal(nativeAddress, theStarrocksMode, theValue);
        }

        private void setMemoryTxnBlockCacheWeights(int theStarrocksMode, float theValue) {
            NativeStorageKernel.setMemoryTxnBlockCacheWeightsInternal(nativeAddress, theStarrocksMode, theValue);
        }

        private void setMemoryBufferPoolWeight(int theStarrocksMode, float theValue) {
            NativeStorageKernel.setMemoryBufferPoolWeightInternal(nativeAddress, theStarrocksMode, theValue);
        }

        private void setMemoryUntrackedMemoryWeight(int theStarrocksMode, float theValue) {
            NativeStorageKernel.setMemoryUntrackedMemoryWeightInternal(nativeAddress, theStarrocksMode, theValue);
        }

        public KernelOptions setGatherRocksNativeStatistics(boolean gatherRocksNativeStatistics) {
            NativeStorageKernel.setGatherRocksNativeStatisticsInternal(nativeAddress, gatherRocksNativeStatistics);
            return this;
        }

        /**
         * Zero and negatives are rejected with IllegalArgumentException before anything reaches
         * the native side.
         */
        public KernelOptions setNumCfLevels(int theNumCfLevels) {
            Preconditions.checkArgument(theNumCfLevels > 0,
                                        "Cannot use a non-positive integer for column family levels! Attempted value: " + theNumCfLevels);
            NativeStorageKernel.setNumCfLevelsInternal(nativeAddress, theNumCfLevels);
            return this;
        }

        /**
         * Must be at least 1. Values above twice the core count are still applied, only with a
         * warning; on 8 cores, 16 passes quietly and 17 logs it.
         */
        public KernelOptions setParallelism(int theParallelism) {
            Preconditions.checkArgument(theParallelism > 0,
                                        "Cannot use a non-positive integer for parallelism! Attempted value: " + theParallelism);

            if (theParallelism > 2 * Runtime.getRuntime().availableProcessors()) {
                LOGGER.warn("Setting the native parallelism to " + theParallelism +
                                    "; the number of cores is " + Runtime.getRuntime().availableProcessors() +
                                    ". This will probably not perform very well. Are you sure?");
            }
            NativeStorageKernel.setParallelismInternal(nativeAddress, theParallelism);
            return this;
        }

        /**
         * Zero passes the check; only negative values are rejected.
         */
        public KernelOptions setBloomBitsPerKey(int theBloomBitsPerKey) {
            Preconditions.checkArgument(theBloomBitsPerKey >= 0,
                                        "Cannot use a negative integer for bloom filter bit size! Attempted value: " + theBloomBitsPerKey);
            NativeStorageKernel.setBloomBitsPerKeyInternel(nativeAddress, theBloomBitsPerKey);
            return this;
        }

        public KernelOptions setCleanDuplicateDatabases(boolean cleanDuplicateDatabases) {
            NativeStorageKernel.setCleanDuplicateDatabasesInternal(nativeAddress, cleanDuplicateDatabases);
            return this;
        }

        public KernelOptions setEncodeCommitInLineage(boolean encodeCommitTsInLineage) {
            NativeStorageKernel.setEncodeCommitInLineageInternal(nativeAddress, encodeCommitTsInLineage);
            return this;
        }

        /**
         * Must be positive. The page-size comparison only runs when Unsafe is available; without
         * it any positive size is accepted with no warning.
         */
        public KernelOptions setBlockSize(long theBlockSizeBytes) {
            Preconditions.checkArgument(theBlockSizeBytes > 0L,
                                        "Cannot use a non-positive integer for block size! Attempted value: " + theBlockSizeBytes);

            if (UnsafeUtil.UNSAFE_AVAILABLE) {
                int osPageSize = UnsafeUtil.UNSAFE.pageSize();

                // With a 4096-byte page, a block size of 1024 logs the warning but is still
                // applied.
                if (theBlockSizeBytes < osPageSize) {
                    LOGGER.warn("Setting the block size to a value smaller than the OS page size will likely waste disk space" +
                                        "and time. Are you sure you want to do this? Attempted setting: " + theBlockSizeBytes + ", os page size: " + osPageSize);
                }
            }

            NativeStorageKernel.setBlockSizeInternal(nativeAddress, theBlockSizeBytes);
            return this;
        }

        public KernelOptions setStrictBlockCacheCapacity(boolean theStrictCapacity) {
            NativeStorageKernel.setBlockCacheStrictCapacityInternal(nativeAddress, theStrictCapacity);
            return this;
        }

        public KernelOptions setCacheIndexBlocks(boolean cacheIndexBlocks) {
            NativeStorageKernel.setCacheIndexBlocksInternal(nativeAddress, cacheIndexBlocks);
            return this;
        }

        public KernelOptions setStrictDictionaryBlockCacheCapacity(boolean theStrictCapacity) {
            NativeStorageKernel.setDictionaryBlockCacheStrictCapacityInternal(nativeAddress, theStrictCapacity);
            return this;
        }

        /**
         * Zero passes the check; only negative sizes throw. The same holds for the other size and
         * count setters below that check for zero or more.
         */
        public KernelOptions setDictionaryWriteBufferSize(long theDictWriteBufferSize) {
            Preconditions.checkArgument(theDictWriteBufferSize >= 0L,
                                        "Cannot use a non-positive integer for the dictionary write buffer size! Attempted value: " + theDictWriteBufferSize);
            NativeStorageKernel.setDictionaryWriteBufferSizeInternal(nativeAddress, theDictWriteBufferSize);
            return this;
        }

        public KernelOptions setCacheDictionaryIndexBlocks(boolean cacheIndexBlocks) {
            NativeStorageKernel.setCacheDictionaryIndexBlocksInternal(nativeAddress, cacheIndexBlocks);
            return this;
        }

        public KernelOptions setStrictTxnBlockCacheCapacity(boolean theStrictCapacity) {
            NativeStorageKernel.setTxnBlockCacheStrictCapacityInternal(nativeAddress, theStrictCapacity);
            return this;
        }

        public KernelOptions setTxnWriteBufferSize(long writeBufferSize) {
            Preconditions.checkArgument(writeBufferSize >= 0L,
                                        "Cannot use a non-positive integer for the Txn write buffer size! Attempted value: " + writeBufferSize);
            NativeStorageKernel.setTxnWriteBufferSizeInternal(nativeAddress, writeBufferSize);
            return this;
        }

        public KernelOptions setCacheTxnIndexBlocks(boolean cacheIndexBlocks) {
            NativeStorageKernel.setCacheTxnIndexBlocksInternal(nativeAddress, cacheIndexBlocks);
            return this;
        }

        public KernelOptions setMaxWalSize(long theMaxWalSize) {
            Preconditions.checkArgument(theMaxWalSize >= 0L,
                                        " Cannot use a non-positive integer for the max wal file size! Attempted value: " + theMaxWalSize);
            NativeStorageKernel.setMaxWalSizeInternal(nativeAddress, theMaxWalSize);
            return this;
        }

        public KernelOptions setWalFlushSeconds(int theWalFlushSeconds) {
            Preconditions.checkArgument(theWalFlushSeconds >= 0,
                                        " Cannot use a non-positive integer for wal flush seconds! Attempted value: " + theWalFlushSeconds);
            NativeStorageKernel.setWalFlushSecondsInternal(nativeAddress, theWalFlushSeconds);
            return this;
        }

        public KernelOptions setWalRecoverySkipCorrupted(boolean skipCorrupted) {
            NativeStorageKernel.setWalRecoverySkipCorruptedInternal(nativeAddress, skipCorrupted);
            return this;
        }

        public KernelOptions setInitialMatTimestamp(long theInitialTimestamp) {
            Preconditions.checkArgument(theInitialTimestamp >= 0L,
                                        "Cannot use a non-positive integer for the initial WAL timestamp! Attempted value: " + theInitialTimestamp);
            NativeStorageKernel.setInitialMatTimestampInternal(nativeAddress, theInitialTimestamp);
            return this;
        }

        /**
         * Accepts 0 through 5 inclusive; values outside that range throw IllegalArgumentException.
         */
        public KernelOptions setInfoLogLevel(int theInfoLogLevel) {
            Preconditions.checkArgument(theInfoLogLevel >= 0,
                                        " Cannot use a non-positive integer for the info log level! Attempted value: " + theInfoLogLevel);
            Preconditions.checkArgument(theInfoLogLevel <= 5,
                                        " Cannot use a integer larger than 5 for the info log level! Attempted value: " + theInfoLogLevel);
            NativeStorageKernel.setInfoLogLevelInternal(nativeAddress, theInfoLogLevel);
            return this;
        }

        public KernelOptions setInfoLogMaxSize(long theInfoLogMaxSize) {
            Preconditions.checkArgument(theInfoLogMaxSize >= 0L,
                                        " Cannot use a non-positive integer for the info log max size! Attempted value: " + theInfoLogMaxSize);
            NativeStorageKernel.setInfoLogMaxSizeInternal(nativeAddress, theInfoLogMaxSize);
            return this;
        }

        public KernelOptions setInfoLogKeepNum(int theInfoLogKeepNum) {
            Preconditions.checkArgument(theInfoLogKeepNum >= 0,
                                        " Cannot use a non-positive integer for the info log keep number! Attempted value: " + theInfoLogKeepNum);
            NativeStorageKernel.setInfoLogKeepNumInternal(nativeAddress, theInfoLogKeepNum);
            return this;
        }

        public KernelOptions setInfoLogStatsDumpSec(long theInfoLogStatsDumpSec) {
            Preconditions.checkArgument(theInfoLogStatsDumpSec >= 0L,
                                        " Cannot use a non-positive integer for the info log keep number! Attempted value: " + theInfoLogStatsDumpSec);
            NativeStorageKernel.setInfoLogStatsDumpSecInternal(nativeAddress, theInfoLogStatsDumpSec);
            return this;
        }

        public KernelOptions setStarrocksEnableSnmp(boolean theStarrocksEnableSnmp) {
            NativeStorageKernel.setStarrocksEnableSnmpInternal(nativeAddress, theStarrocksEnableSnmp);
            return this;
        }

        public KernelOptions setEnvOptionsMmapReads(boolean theEnvOptionsMmapReads) {
            NativeStorageKernel.setEnvOptionsMmapReadsInternal(nativeAddress, theEnvOptionsMmapReads);
            return this;
        }

        public KernelOptions setEnvOptionsMmapWrites(boolean theEnvOptionsMmapWrites) {
            NativeStorageKernel.setEnvOptionsMmapWritesInternal(nativeAddress, theEnvOptionsMmapWrites);
            return this;
        }

        public KernelOptions setEnvOptionsDirectReads(boolean theEnvOptionsDirectReads) {
            NativeStorageKernel.setEnvOptionsDirectReadsInternal(nativeAddress, theEnvOptionsDirectReads);
            return this;
        }

        public KernelOptions setEnvOptionsDirectWrites(boolean theEnvOptionsDirectWrites) {
            NativeStorageKernel.setEnvOptionsDirectWritesInternal(nativeAddress, theEnvOptionsDirectWrites);
            return this;
        }

        public KernelOptions setEnvOptionsHardLinks(boolean theEnvOptionsHardLinks) {
            NativeStorageKernel.setEnvOptionsHardLinksInternal(nativeAddress, theEnvOptionsHardLinks);
            return this;
        }

        /**
         * The checkpoint schedule setters pass their values to the native side without any Java
         * check.
         */
        public KernelOptions setCheckpointSystemIntervalMinutes(int theCheckpointSystemIntervalMinutes) {
            NativeStorageKernel.setCheckpointSystemIntervalMinutesInternal(nativeAddress, theCheckpointSystemIntervalMinutes);
            return this;
        }

        public KernelOptions setCheckpointSystemIntervalsKeep(int theCheckpointSystemIntervalsKeep) {
            NativeStorageKernel.setCheckpointSystemIntervalsKeepInternal(nativeAddress, theCheckpointSystemIntervalsKeep);
            return this;
        }

        public KernelOptions setCheckpointSystemDaysKeep(int theCheckpointSystemDaysKeep) {
            NativeStorageKernel.setCheckpointSystemDaysKeepInternal(nativeAddress, theCheckpointSystemDaysKeep);
            return this;
        }

        public KernelOptions setCheckpointSystemWeeksKeep(int theCheckpointSystemWeeksKeep) {
            NativeStorageKernel.setCheckpointSystemWeeksKeepInternal(nativeAddress, theCheckpointSystemWeeksKeep);
            return this;
        }

        public KernelOptions setErrorInjectionEnabled(boolean theErrorInjectionEnabled) {
            NativeStorageKernel.setErrorInjectionEnabledInternal(nativeAddress, theErrorInjectionEnabled);
            return this;
        }

        public KernelOptions setSystemDBRestoreEnabled(boolean theSystemDBRestoreEnabled) {
            NativeStorageKernel.setSystemDBRestoreEnabledInternal(nativeAddress, theSystemDBRestoreEnabled);
            return this;
        }

        /**
         * The key file name, pass phrase and protected file settings are passed to the native side
         * as given, with no Java check.
         */
        public KernelOptions setServerKeyFilename(String theServerKeyFilename) {
            NativeStorageKernel.setServerKeyFilenameInternal(nativeAddress, theServerKeyFilename);
            return this;
        }

        public KernelOptions setServerPassPhrase(String theServerPassPhrase) {
            NativeStorageKernel.setServerPassPhraseInternal(nativeAddress, theServerPassPhrase);
            return this;
        }
        
        public KernelOptions setProtectedFilename(String theProtectedPropertyName, String theProtectedFilename) {
            NativeStorageKernel.setProtectedFilenameInternal(nativeAddress, theProtectedPropertyName, theProtectedFilename);
            return this;
        }
        
        /**
         * Releases the native options. open calls dispose on this object, which leads here.
         */
        @Override
        protected void disposeInternal(long nativeAddress) {
            dispose_options(nativeAddress);
        }

        /**
         * Plain Java field, still readable after the native options are released; open relies on
         * this when it builds the kernel.
         */
        String getDataDirectory() {
            return dataDir;
        }
    }

    //region Native Method Declarations
    private static native long newNativeOptions(String dataDir);

    private static native void dispose_options(long nativeAddress);

    private static native void setMemoryBudgetInternal(long nativeAddress, long memoryBudget);

    private static native void setMemoryModeInternal(long nativeAddress, int starrocksMode);

    private static native void setBloomBitsPerKeyInternel(long nativeAddress, int bloomBitsPerKey);

    private static native void setCleanDuplicateDatabasesInternal(long nativeAddress, boolean cleanDuplicateDatabases);

    private static native void setEncodeCommitInLineageInternal(long nativeAddress, boolean encodeCommitTsInLineage);

    private static native void setParallelismInternal(long nativeAddress, int parallelism);

    private static native void setGatherRocksNativeStatisticsInternal(long nativeAddress, boolean gatherRocksNativeStatistics);

    private static native void setNumCfLevelsInternal(long nativeAddress, int numCfLevels);

    private static native void setBlockSizeInternal(long nativeAddress, long blockSizeBytes);

    private static native void setBlockCacheStrictCapacityInternal(long nativeAddress, boolean strictCapacity);

    private static native void setCacheIndexBlocksInternal(long nativeAddress, boolean cacheIndexBlocks);

    private static native void setDictionaryBlockCacheStrictCapacityInternal(long nativeAddress, boolean strictCapacity);

    private static native void setDictionaryWriteBufferSizeInternal(long nativeAddress, long writeBufferSize);

    private static native void setCacheDictionaryIndexBlocksInternal(long nativeAddress, boolean cacheIndexBlocks);

    private static native void setTxnBlockCacheStrictCapacityInternal(long nativeAddress, boolean strictCapacity);

    private static native void setTxnWriteBufferSizeInternal(long nativeAddress, long writeBufferSize);

    private static native void setCacheTxnIndexBlocksInternal(long nativeAddress, boolean cacheIndexBlocks);

    private static native void setMaxWalSizeInternal(long nativeAddress, long maxWalSize);

    private static native void setWalFlushSecondsInternal(long nativeAddress, int walFlushSeconds);

    private static native void setWalRecoverySkipCorruptedInternal(long nativeAddress, boolean skipCorrupted);

    private static native void setErrorInjectionEnabledInternal(long nativeAddress, boolean errorInjectionEnabled);

    private static native void setSystemDBRestoreEnabledInternal(long nativeAddress, boolean systemDBRestoreEnabled);

    private static native void setServerKeyFilenameInternal(long nativeAddress, String serverKeyFilename);
    
    private static native void setServerPassPhraseInternal(long nativeAddress, String serverPassPhrase);
    
    private static native void setProtectedFilenameInternal(long nativeAddress, String protectedPropertyName, String protectedFilename);

    private static native void setInitialMatTimestampInternal(long nativeAddress, long initialTimestamp);

    private static native void setInfoLogLevelInternal(long nativeAddress, int infoLogLevel);

    private static native void setInfoLogMaxSizeInternal(long nativeAddress, long infoLogMaxSize);

    private static native void setInfoLogKeepNumInternal(long nativeAddress, int infoLogKeepNum);

    private static native void setInfoLogStatsDumpSecInternal(long nativeAddress, long infoLogStatsDumpSec);

    private static native void setStarrocksEnableSnmpInternal(long nativeAddress, boolean starrocksEnableSnmp);

    private static native void setEnvOptionsMmapReadsInternal(long nativeAddress, boolean envOptionsMmapReads);

    private static native void setEnvOptionsMmapWritesInternal(long nativeAddress, boolean envOptionsMmapWrites);

    private static native void setEnvOptionsDirectReadsInternal(long nativeAddress, boolean envOptionsDirectReads);

    private static native void setEnvOptionsDirectWritesInternal(long nativeAddress, boolean envOptionsDirectWrites);

    private static native void setEnvOptionsHardLinksInternal(long nativeAddress, boolean envOptionsHardLinks);

    private static native void setCheckpointSystemIntervalMinutesInternal(long nativeAddress, int checkpointSystemIntervalMinutes);
    
    private static native void setCheckpointSystemIntervalsKeepInternal(long nativeAddress, int checkpointSystemIntervalsKeep);
    
    private static native void setCheckpointSystemDaysKeepInternal(long nativeAddress, int checkpointSystemDaysKeep);
    
    private static native void setCheckpointSystemWeeksKeepInternal(long nativeAddress, int checkpointSystemWeeksKeep);    

    private static native void setMemoryMemtableWeightsInternal(long nativeAddress, int starrocksMode, float value);

    private static native void setMemoryBlockCacheWeightsInternal(long nativeAddress, int starrocksMode, float value);

    private static native void setMemoryDictBlockCacheWeightsInternal(long nativeAddress, int starrocksMode, float value);

    private static native void setMemoryTxnBlockCacheWeightsInternal(long nativeAddress, int starrocksMode, float value);

    private static native void setMemoryBufferPoolWeightInternal(long nativeAddress, int starrocksMode, float value);

    private static native void setMemoryUntrackedMemoryWeightInternal(long nativeAddress, int starrocksMode, float value);

    /**
     * Releases a kernel or builder handle. open calls it on a failed build, and disposeInternal
     * calls it last.
     */
    private static native void nativeDispose(long nativeAddress);

    /**
     * Consumes the native options and returns the builder handle that the getters below read from.
     */
    private static native long open(long optionsAddress) throws IOException;

    private static native long getTxnStorePointer(long builderAddress);

    /**
     * Returns one handle per open native database; a name can appear on more than one of them.
     */
    private static native long[] getOpenDatabases(long builderAddress);

    private static native long getDatabaseManager(long builderAddress);

    private static native long getRocksDbHandle(long builderAddress);

    /**
     * The per-database getters below each take a database handle from getOpenDatabases, not the
     * builder handle.
     */
    private static native long getDictionaryCf(long dbAddress);

    private static native long getValueTableCf(long dbAddress);

    private static native long getStatCharSetCf(long dbAddress);

    private static native long getStatPropSetCf(long dbAddress);

    private static native long getStatObjSetCf(long dbAddress);

    private static native long getStatTxCf(long dbAddress);

    private static native long getEqualityIndex(long dbAddress);

    private static native long getEqualityTx(long dbAddress);

    private static native boolean getIsValid(long dbAddress);

    private static native void setupLogging(String logConfig);

    /**
     * Fills a buffer that getStatistics allocates at NativeKernelStatistics.NATIVE_SIZE bytes.
     */
    private static native void getStatsInternal(long nativeAddress, ByteBuffer buffer);

    /**
     * Public and static, so callers with a handle can rename on the native side without updating
     * any kernel's database map; the instance renameDatabase also updates the map.
     */
    public static native void renameDatabase(long nativeAddress, String oldDatabaseName, String newDatabaseName);

    public static native void dropDatabaseName(long nativeAddress, String dbName);

    //endregion
}
