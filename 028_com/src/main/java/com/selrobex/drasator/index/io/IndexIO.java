/*
 * Reads, backs up, restores, repairs, verifies and drops indexes stored in a directory. read loads
 * the directory's metadata file, rebuilding or migrating it when upgrades are allowed, then hands
 * the directory to the newest registered reader that accepts the stored format version. backup
 * copies the options, dictionary and quads of one transaction snapshot to a sink; its repair mode
 * re-encodes every quad through a fresh dictionary. restore loads a backup's dictionary and then
 * its quads into a disk bulk loader. repairIndex fixes page managers, verifies per-order
 * checksums, and if needed rebuilds from a valid order in a temp directory that replaces the
 * original.
 */
package com.selrobex.drasator.index.io;

import com.carrotsearch.hppc.BitMixer;
import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.io.ByteSinks;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ByteWriters;
import com.selrobex.common.io.Files2;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.memory.util.Utilities;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.mvcc.api.oracle.TransactionStateListener;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.ObsoleteConnectableException;
import com.selrobex.drasator.dht.dictionary.HashDictionary;
import com.selrobex.drasator.index.AggregateIndexData;
import com.selrobex.drasator.index.BackendCache;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexCount;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrderSpecs;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexedCollectionManager;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.NaryIndex;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.SupportsContext;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.index.dictionary.ValueInliner;
import com.selrobex.drasator.index.disk.DiskIndexData;
import com.selrobex.drasator.index.disk.DiskIndexUtils;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.btree.BPlusForest;
import com.selrobex.drasator.index.disk.btree.KeysInfo;
import com.selrobex.drasator.index.disk.compression.QuadCompressors;
import com.selrobex.drasator.index.memory.CompactValueSerializer;
import com.selrobex.drasator.index.memory.ValueSerializer;
import com.selrobex.drasator.index.mvcc.MvccIndexData;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.spi.annotations.Disk;
import com.selrobex.drasator.spi.annotations.Memory;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.Backups;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Longs;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.starrocks.NativeStorageKernel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Injected as a Guice singleton, so the sorted reader lists, the loader factory and the
 * transaction and cancellation services are shared by every caller of these operations.
 */
@Singleton
public final class IndexIO {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexIO.class);

    /**
     * The limit that should be used when reading an index.
     */
    public static final Option<IndexLimit> INDEX_LIMIT = Option.create(IndexLimit.KEY.getName());

    /**
     * The PrintStream where progress information should be sent.
     */
    public static final Option<PrintStream> DISPLAY_PROGRESS = Option.create("display.progress", null);

    /**
     * When true, missing index metadata is repaired, old metadata is migrated and an exception
     * is thrown if the index format is obsolete.
     */
    public static final Option<Boolean> OBSOLETE_INDEX_REQUIRES_UPGRADE = Option.create("index.obsolete.upgrade", true);

    /**
     * Entry names inside a backup sink: the copied index options, the compressed quad stream, and
     * the gzip dictionary of ID and value records.
     */
    public static final String BACKUP_META = "metadata.bk";

    public static final String BACKUP_INDEX = "index.bk";

    public static final String BACKUP_DICT = "dict.bk";

    /**
     * Metadata file inside an index directory; read requires it (or rebuilds it), and repairMeta
     * writes it twice.
     */
    public static final String INDEX_METADATA = "index.metadata";

    /**
     * A print stream over a null output stream, so anything printed to it is discarded; used where
     * callers ask for no progress.
     */
    public static final PrintStream NO_PROGRESS_OUTPUT;

	/**
	 * Both lists are sorted newest version first in the constructor, so get(0) is the current
	 * version and the first reader whose canRead matches is the newest one able to open the
	 * format.
	 */
	private final List<Reader> mDiskReaders;
    private final List<Reader> mMemReaders;
    private final IndexBulkLoaderFactory mFactory;
    private final Provider<IndexLimit> mLimit;

    /**
     * Serializes each dictionary value after its ID in DictionaryBackupWriter.
     */
    private final ValueSerializer mValueSerializer = new CompactValueSerializer();
    private final NativeStorageKernel mNativeStorageKernel;

    /**
     * Used only by drop, to run the storage kernel's drop inside a committed transaction.
     */
    private final TransactionOracle mTransactionOracle;
    private final CancellationManager mCancellationManager;

    static {
        // Runs once, when the class is initialized, so the backup properties are registered with
        // MetaProperties and the discarding stream exists before any instance method runs.
        MetaProperties.register(IndexIO.BackupOptions.class);
        NO_PROGRESS_OUTPUT = new PrintStream(ByteStreams.nullOutputStream());
    }

    /** Backup related options—**do not break things by changing these!** */
	public static final class BackupOptions implements MetaPropertyProvider {

		/**
		 * The size of the dictionary in the backup.
		 * Marked temporary as it is not persisted along with the rest of the backup metadata.
		 *
		 * @deprecated
		 */
		@Deprecated
		public static final InfoProperty<Long> DICT_SIZE =
                MetaProperty.info("backup.dict.size", Long.class).temporary().build();
	}

    /**
     * Create the IndexIO with the available index readers, sorted from the newest version to the oldest.
     *
     * @param theMemReaders the in memory reader factories implemented for this IndexIO Object
     * @param theDiskReaders the disk reader factories implemented for this IndexIO
     * @param theFactory the bulk loader factory
     * @param theLimit the current index limit
     */
    @Inject
    IndexIO(@Memory final Set<Reader> theMemReaders,
            @Disk final Set<Reader> theDiskReaders,
            final IndexBulkLoaderFactory theFactory,
            final Provider<IndexLimit> theLimit,
            final NativeStorageKernel theNativeStorageKernel,
            final TransactionOracle theTransactionOracle, final CancellationManager theCancellationManager) {
        // VersionComparator sorts by ascending version, so reversing it yields newest first;
        // readers with versions 3, 5 and 4 end up ordered 5, 4, 3.
        final Ordering<Reader> aOrder = Ordering.from(new VersionComparator()).reverse();

        mNativeStorageKernel = theNativeStorageKernel;

        mTransactionOracle = theTransactionOracle;

        // If a reader set is empty, read fails with an IndexOutOfBoundsException from get(0) for
        // that index type.
        mMemReaders  = aOrder.sortedCopy(theMemReaders);
        mDiskReaders = aOrder.sortedCopy(theDiskReaders);
        mCancellationManager = theCancellationManager;

        mFactory = theFactory;
        mLimit = theLimit;
	}

    /**
     * Attempt to read an index from the index directory with the default IndexLimit.
     *
     * @param theFile the directory containing the index
     * @return an index object with the required options to access it in Java
     * @throws IOException
     * @throws IndexException
     */
    public Index read(final File theFile) throws IOException, IndexException {
        // Uses the injected current limit and discards progress output; other options are left out
        // of the Options object.
        return read(theFile, Options.of(INDEX_LIMIT, mLimit.get(), DISPLAY_PROGRESS, NO_PROGRESS_OUTPUT));
    }


    /**
     * Read the index at the directory provided, repairing or migrating its metadata if required.
     *
     * @param theFile the index directory
     * @param theOptions any options required to read the index
     * @return the index described in the directory
     * @throws IOException
     * @throws IndexException
     */
    public Index read(final File theFile, final Options theOptions) throws IOException, IndexException {
        // A plain file or a missing path is rejected before any metadata is touched.
        if (!theFile.isDirectory()) {
            throw new IndexException(String.format("File (%s) is not a directory, could not find an index at this location", theFile));
        }
        // This one flag governs both rebuilding missing metadata and migrating old metadata, and
        // later whether an older format is rejected.
        final boolean isUpgrade = theOptions.get(OBSOLETE_INDEX_REQUIRES_UPGRADE);
        final File aMetaFile = new File(theFile, INDEX_METADATA);

        // Without a metadata file and with upgrades off, the caller gets FileNotFoundException.
        // With upgrades on, repairMeta writes the file and then calls read itself; the file exists
        // by then, so that inner read does not recurse again.
        if (!aMetaFile.exists()) {
            if (!isUpgrade) {
                throw new FileNotFoundException(aMetaFile + " is not found");
            }

            repairMeta(theFile);
        }

        final IndexMetadata aMeta = IndexMetadata.read(aMetaFile.toPath());

        // Metadata older than version 4 is rewritten in place. Writing a temp file first and then
        // copying it over the original means a failed write leaves the old file untouched. Any
        // IOException is only logged, and this load goes on with the in-memory metadata.
        if (aMeta.getMetadataVersion() < 4 && isUpgrade) {
            try {
                final Path aTmp = Files.createTempFile("metadata", ".tmp");

                IndexMetadata.write(aTmp, aMeta);

                Files.copy(aTmp, aMetaFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                try {
                    Files.delete(aTmp);
                }
                catch (IOException e) {
                    // Failing to delete the temp copy does not undo the migration; the metadata
                    // file has already been replaced.
                    LOGGER.error("Unable to delete temporary file {}", aTmp, e);
                }
            }
            catch (IOException e) {
                LOGGER.warn("Automatic migration of index metadata failed." +
                            "  We'll try again the next time this index is loaded");
            }
        }

        // The current version is taken from the first, newest reader of the index's type, memory
        // or disk.
        final long aCurrentVersion = aMeta.isMemory() ? mMemReaders.get(0).version() : mDiskReaders.get(0).version();
        // Readers are tried newest first, so the first match is the newest reader that understands
        // the stored format.
        final Reader aReader = (aMeta.isMemory() ? mMemReaders.stream() : mDiskReaders.stream())
                .filter(theReader -> theReader.canRead(aMeta.getIndexFormatVersion()))
                .findFirst().orElse(null);
        if (aReader == null) {
            throw new IndexException("Directory may contain a valid index, but an appropriate reader could not be found for the index type or version.");
        }
        else {
            // A reader may exist for an old format, yet when the upgrade flag is on the index is
            // still refused. For example, with a newest disk reader at version 5 and a stored
            // format of 4, the call throws ObsoleteConnectableException; with the flag off, the
            // version-4 reader opens the index.
            if (aCurrentVersion > aMeta.getIndexFormatVersion()) {
                if (theOptions.get(OBSOLETE_INDEX_REQUIRES_UPGRADE)) {
                    throw new ObsoleteConnectableException("Index format is obsolete, manual migration is required: " + theFile);
                }
            }

            final IndexLimit aLimit = theOptions.get(INDEX_LIMIT);

            // A null INDEX_LIMIT in the options falls back to the injected current limit.
            return aReader.read(theFile, aLimit != null ? aLimit : mLimit.get());
        }
    }

    /**
     * Backs up the index to the given sink with the default backup options.
     */
    public BackupResult backup(final Index theIndex, final Backup.BackupSink theDestination) throws IndexException, IOException {
        // Empty options, so every backup option takes its default from the options lookup.
        return backup(theIndex, theDestination, Options.empty());
    }

    /**
     * Create a backup of the index to the location provided with the provided BackupOptions.
     *
     * @param theIndex the index to back up
     * @param theDestination the place to write the backup
     * @param theOptions the options to use when creating the backup
     * @return a result object describing information about the backup
     * @throws IndexException
     * @throws IOException
     */
    public BackupResult backup(final Index theIndex, final Backup.BackupSink theDestination, final Options theOptions) throws IndexException, IOException {
        Preconditions.checkNotNull(theIndex, "Index cannot be null");
        Preconditions.checkNotNull(theDestination, "Backup destination cannot be null");

        // The connection and the cancellation point close when the backup ends, whether it
        // succeeds or fails; the reader opened inside closes before them.
        try (final IndexConnection aConn = theIndex.openConnection();

             final CancellationPoint aBackUpCancellationPoint = mCancellationManager.registerCancellationPoint("Database backup", theIndex.getName())) {

            // REPAIR selects backupRepair and also marks the backup metadata unsorted, because
            // that path writes quads with the unsorted compressor. PARTIAL matters only in repair
            // mode.
            final IndexOrder aIndexOrder = theOptions.get(com.selrobex.drasator.util.backup.BackupOptions.INDEX_ORDER);
            final boolean isRepair = theOptions.get(com.selrobex.drasator.util.backup.BackupOptions.REPAIR);
            final boolean isPartial = theOptions.get(com.selrobex.drasator.util.backup.BackupOptions.PARTIAL);

            final BackupMetadata.Builder aBackupMetadata = new BackupMetadata.Builder()
                                                                    .order(aIndexOrder)
                                                                    .sorted(!isRepair);
            LOGGER.debug("Backing up database {} using {}", theIndex.getName(), aIndexOrder);

            // The transaction gives the reader a single snapshot, so the dictionary and the quads
            // come from the same state.
            aConn.begin();

            try (final IndexReader aReader = aConn.getReader()){
                final MappingDictionary aDict = aReader.getMappings();

                // The maximum progress assumes one increment per quad and one per dictionary
                // entry, which is how backupRegular counts.
                final long aMaxProgress = aReader.estimatedSize() + aDict.size();

                final PrintStream aProgress = theIndex.getOptions().get(IndexOptions.PROGRESS_OUTPUT);

                final ProgressMonitor aMonitor = createProgressMonitor("Backing up " + theIndex.getName(), aMaxProgress, aProgress);

                // The index options are written to the meta entry first, as a copy taken from the
                // live index.
                Backups.backup(theIndex.getOptions().copy(), theDestination.get(BACKUP_META));

                final IndexStrategy aIndexStrategy = theIndex.getOptions().get(IndexOptions.INDEX_STRATEGY);
                LOGGER.debug("Using IndexStrategy for backup: {}", aIndexStrategy.toString());

                final BackupResult aResult = isRepair ?
                                             backupRepair(theDestination, isPartial, aReader, theIndex.getOptions(), aBackupMetadata, aMonitor, aBackUpCancellationPoint) :
                                             backupRegular(theDestination, aReader, aBackupMetadata, aMonitor, aBackUpCancellationPoint);

                // The backup metadata is written only after the chosen path returns, because
                // DictionaryBackupWriter.close records the dictionary size in this builder.
                aBackupMetadata.build().write(theDestination);

                aMonitor.stop();

                LOGGER.debug("Backed up {} for database {}", aResult, theIndex.getName());

                return aResult;
            }
        }
        catch (Exception e) {
            LOGGER.error("Error in creating backup", e);
            // IndexException and IOException reach the caller unchanged; any other exception,
            // including cancellation, is rethrown wrapped unchecked. Every failure is logged
            // first.
            Throwables.propagateIfPossible(e, IndexException.class, IOException.class);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Holds the number of quads written and the number of quads skipped. With default locale
     * grouping, 1234567 and 2 print as "1,234,567 triples (2 errors)", and a zero error count
     * drops the suffix.
     */
    public static class BackupResult {
        private final long backupCount;
        private final long errorCount;

        private BackupResult(long backupCount, long errorCount) {
            this.backupCount = backupCount;
            this.errorCount = errorCount;
        }

        public String toString() {
            return String.format("%,d triples", backupCount) +
                   (errorCount == 0 ? "" : String.format(" (%,d errors)", errorCount));
        }
    }
    

    /**
     * Copies the dictionary and the quads unchanged, one task after the other; IDs are kept, so
     * the index stream stays in the reader's order.
     */
    private BackupResult backupRegular(final Backup.BackupSink theDestination, final IndexReader aReader, final BackupMetadata.Builder metadata, final ProgressMonitor aMonitor, final CancellationPoint aBackUpCancellationPoint) throws ExecutionException, InterruptedException {
        // A mutable holder, because the lambda cannot assign a captured local; it counts quads
        // only.
        final MutableLong aCount = new MutableLong();

        final IndexOrder aIndexOrder = metadata.getOrder();

        final Callable<Void> aBackupIndex = () -> {
            final Stopwatch aWatch = Stopwatch.createStarted();

            // The ternary index is walked in the backup order without the backend cache, and the
            // sorted compressor depends on the quads arriving in that same order.
            try (SkippingIterator<Quad> aSkippingIterator = aReader.getTernaryIndex(aIndexOrder).iterator(BackendCache.Disabled);
                 OutputStream aIdxOut = theDestination.get(BACKUP_INDEX).openBufferedStream()) {

                final ObjectWriter<Quad> aWriter = QuadCompressors.sorted(aIndexOrder)
                                                                  .writer(ByteWriters.asByteWriter(aIdxOut));

                while (aSkippingIterator.hasNext()) {
                    aWriter.write(aSkippingIterator.next());
                    aCount.increment();
                    aMonitor.increment(1L);

                    // Checking after every quad lets a cancellation stop the copy mid-stream; the
                    // exception leaves through executeAndWait and backup.
                    aBackUpCancellationPoint.check();
                }

                // Flushing before the try block closes the stream pushes the compressor's buffered
                // bytes into the output.
                aWriter.flush();

            }

            LOGGER.debug("Finished backing up {} triples in {}", aCount, aWatch);

            return null;
        };

        final Callable<Void> aBackupDict = () -> {
            final Stopwatch aWatch = Stopwatch.createStarted();

            // Try-with-resources closes the entries iterator first and the writer last, so the
            // writer records the final dictionary size as it closes.
            try (DictionaryBackupWriter aDictWriter = new DictionaryBackupWriter(theDestination, metadata);
                 CloseableIterator<ObjectLongCursor<Value>> aEntries = aReader.getMappings().entries()) {

                while (aEntries.hasNext()) {
                    final ObjectLongCursor<Value> aCursor = aEntries.next();

                    // The cursor holds the value as its key and the ID as its value, so the pair
                    // is swapped to match write(id, value).
                    aDictWriter.write(aCursor.value, aCursor.key);

                    aMonitor.increment(1L);

                    aBackUpCancellationPoint.check();
                }
            }


            LOGGER.debug("Finished backing up dictionary in {}", aWatch);

            return null;
        };

        // The dictionary task runs first and the index task second, never at the same time.
        ExecutionGroup.sequential().add(aBackupDict).add(aBackupIndex).executeAndWait();

        // The result counts quads written; this path never skips any, so the error count is zero.
        return new BackupResult(aCount.getValue(), 0);
    }

    /**
     * Utility object that writes a compressed dictionary to a backup location.
     */
    private class DictionaryBackupWriter implements AutoCloseable {
        /**
         * The gzip-wrapped buffered stream for the dictionary entry; closing it finishes the gzip
         * data.
         */
        private final OutputStream mOut;
        private final ByteWriter mByteWriter;
        private final BackupMetadata.Builder mBuilder;

        // Number of entries written, reported to the backup metadata builder on close
        private long mSize = 0;

        DictionaryBackupWriter(final Backup.BackupSink theDestination, final BackupMetadata.Builder theBuilder) throws IOException {
            mOut = ByteSinks.gzip(theDestination.get(BACKUP_DICT)).openBufferedStream();
            mByteWriter = ByteWriters.asByteWriter(mOut);
            mBuilder = theBuilder;
        }

        /**
         * Each record is the ID as a long followed by the serialized value; mSize counts the
         * records.
         */
        void write(final long theID, final Value theValue) throws IOException {
            mByteWriter.writeLong(theID);
            mValueSerializer.write(theValue, mByteWriter);

            mSize++;
        }

        @Override
        public void close() throws IOException {
            // The size goes to the builder before the stream closes, so it holds the number of
            // records actually written, including after an early close.
            mBuilder.dictSize(mSize);
            mOut.close();
        }
    }

    /**
     * Wraps a bulk loader's dictionary builder: each value gets a new ID, and each ID not seen
     * before and not inlined is also written to the backup dictionary. The backup dictionary then
     * holds exactly the values that the re-encoded quads refer to.
     */
    private class DictionaryRebuilder {
        /** The dictionary being rebuilt. */
        private final MappingDictionaryBuilder mMappings;

        /** The dictionary backup writer. */
        private final DictionaryBackupWriter mWriter;

        /**
         * The highest ID written so far; values whose ID is not above it are not written again.
         */
        private long mLastId = -3L;

        private DictionaryRebuilder(final MappingDictionaryBuilder theMappings, final DictionaryBackupWriter theWriter) {
            mMappings = theMappings;
            mWriter = theWriter;
        }

        /**
         * This relies on the builder handing out rising IDs, so an ID no greater than mLastId
         * counts as written already. Example: "a" gets 10 and is written, and mLastId becomes 10;
         * "a" again returns 10 and is skipped; "b" gets 11 and is written. Inlined IDs are never
         * written.
         */
        long add(final Value theValue) throws IOException {
            final long aId = mMappings.add(theValue);
            if (aId > mLastId && !ValueInliner.isInlined(aId)) {
                if (theValue instanceof IRI) {
                    final IRI uri = (IRI) theValue;
                    // If the namespace ID lies between the last written ID and this value's ID,
                    // this add created it, so it is written first and the records stay in
                    // ascending ID order. Example: with mLastId at 10, namespace 11 and IRI 12, it
                    // writes 11 and then 12.
                    if (uri.localName().length() > 0) {
                        // the namespace may have been added along with the IRI, so write it first
                        final IRI ns = Values.iri(uri.namespace());
                        final long nsID = mMappings.getID(ns);
                        if (nsID > mLastId && nsID < aId) {
                            mWriter.write(nsID, ns);
                        }
                    }
                }
                mWriter.write(aId, theValue);
                // Only the value's ID is stored; a namespace written just before has a lower ID,
                // so it is covered too.
                mLastId = aId;
            }
            // The ID is returned whether or not a record was written, so repeated and inlined
            // values still encode correctly.
            return aId;
        }

    }

    /**
     * Re-encodes each quad through the reader's dictionary and a fresh one. A quad whose subject,
     * predicate, object or present context cannot be decoded counts as an error; it ends the
     * backup unless the backup is partial, in which case the quad is skipped.
     */
    private BackupResult backupRepair(final Backup.BackupSink theDestination, final boolean isPartial, final IndexReader theReader, final Metadata theIndexOptions, final BackupMetadata.Builder theBackupMetadata, final ProgressMonitor theMonitor, final CancellationPoint theCancellationPoint) throws IOException, IndexException {
        final Stopwatch aWatch = Stopwatch.createStarted();

        final IndexOrder aIndexOrder = theBackupMetadata.getOrder();

        // The repaired dictionary is rebuilt through a bulk loader while the quads are
        // written unsorted.

        // copy the index options with the current index limit
        final Metadata aIndexOptions = theIndexOptions.copy();

        aIndexOptions.set(IndexLimit.KEY, mLimit.get());

        aIndexOptions.remove(IndexOptions.DIFF_INDEX_SIZE);

        // index loader needs a temporary directory
        final Path aTempDir = Files2.createTempDir();

        // The bulk loader is used only for its dictionary builder and is never built. Its temp
        // directory is deleted in the finally block, which runs after all four resources have
        // closed.
        try (SkippingIterator<Quad> aIter = theReader.getTernaryIndex(aIndexOrder).iterator(BackendCache.Disabled);
             OutputStream aIdxOut = theDestination.get(BACKUP_INDEX).openBufferedStream();
             DictionaryBackupWriter aDictWriter = new DictionaryBackupWriter(theDestination, theBackupMetadata);
             IndexBulkLoader aLoader = mFactory.createDiskIndexBulkLoader(aTempDir.toFile(), aIndexOptions))
        {
            final DictionaryRebuilder aMappings = new DictionaryRebuilder(aLoader.getMappings(), aDictWriter);
            // The new IDs follow first appearance rather than the source order, so the quads are
            // written with the unsorted compressor.
            final ObjectWriter<Quad> aWriter = QuadCompressors.unsorted(aIndexOrder)
                                                              .writer(ByteWriters.asByteWriter(aIdxOut));

            int backupCount = 0, errorCount = 0;

            while (aIter.hasNext()) {
                final Quad quad = aIter.next();

                final Value s = theReader.getMappings().getValue(quad.getX());
                final Value p = theReader.getMappings().getValue(quad.getY());
                final Value o = theReader.getMappings().getValue(quad.getZ());
                // A context of -1L means the quad has no graph, so nothing is looked up and c
                // stays null.
                final Value c = quad.getContext() == -1L ? null : theReader.getMappings().getValue(quad.getContext());

                // && binds tighter than ||, so a null c counts as an error only when the quad
                // actually has a context.
                if (s == null || p == null || o == null || quad.hasContext() && c == null) {
                    errorCount++;

                    final String msg = String.format("Failed to decode a triple:%n\tEncoded : %s%n\tSubject : %s%n\tProperty: %s%n\tObject  : %s%n\tGraph   : %s%n", quad, s, p, o, c);

                    // Without the partial option, the first undecodable quad aborts the backup;
                    // the finally block still deletes the temp directory.
                    if (!isPartial) {
                        throw new IndexException("Error creating the backup, use partial backup option: " + msg);
                    }

                    // Only print 1000 warnings
                    if (errorCount < 1000) {
                        LOGGER.warn(msg);
                    }
                    else if (errorCount == 1000) {
                        LOGGER.warn("Too many warnings printed during backup, suppressing further warnings.");
                    }

                    // Skipped quads still advance progress and honor cancellation, just like
                    // written ones.
                    theMonitor.increment(1L);
                    theCancellationPoint.check();
                    continue;
                }

                final long x = aMappings.add(s);
                final long y = aMappings.add(p);
                final long z = aMappings.add(o);
                // A quad without a graph keeps -1L as its context in the re-encoded quad.
                final long ctx = (c == null) ? -1L : aMappings.add(c);

                final Quad newQuad = Quads.create(x, y, z, ctx);

                backupCount++;
                aWriter.write(newQuad);

                theMonitor.increment(1L);
                theCancellationPoint.check();
            }

            theMonitor.stop();

            // Flushing before the stream closes pushes the compressor's buffered data into the
            // index entry.
            aWriter.flush();

            LOGGER.debug("Finished backing up {} in {}", backupCount, aWatch);

            return new BackupResult(backupCount, errorCount);
        }
        finally {
            // since we don't need it anymore at this point
            Files2.deleteRecursively(aTempDir);
        }
    }


    /**
     * The format version of a backup (from its backup metadata, else its older version entry), or 0
     * when the backup has none that can be read.
     */
    public int getVersion(final Backup theBackup) {
        // Any failure while reading the backup metadata is logged and reported as version 0.
        try {
            return BackupMetadata.read(theBackup, Metadata.create()).getVersion();
        }
        catch (Exception e) {
            LOGGER.warn("Invalid backup version", e);
            return 0;
        }
    }

    /**
     * Restore a backup to an index directory, assigning all of the default
     * options to the index at that location.
     *
     * @param theBackup the location of the backup that should be restored
     * @return an index object that can be used to read from the newly created index
     * @throws IndexException
     * @throws IOException
     */
    public Index restore(final Backup theBackup) throws IndexException, IOException {
        // Passes a null directory on to the overload, which hands it to the bulk loader factory.
        return restore(theBackup, null);
    }

    /**
     * Restore a backup to the directory, setting the default options when creating the index
     * and then loading in the dictionary and indexes.
     *
     *
     * @param theBackup a backup location
     * @param theIndexDir the location to restore the index to
     * @return an index at that location
     * @throws IndexException
     * @throws IOException
     */
    public Index restore(final Backup theBackup, final File theIndexDir) throws IndexException, IOException {
        Preconditions.checkNotNull(theBackup, "Backup location cannot be null");

        return restore(new DefaultIndexBackup(theBackup), theIndexDir);
    }

    public Index restore(final IndexBackup theBackup, final File theIndexDir) throws IndexException, IOException {
        final Metadata aMetadata;

        try {
            // The backup's options are copied so the changes below do not alter them; a failure
            // here ends up as IndexException or IOException.
            aMetadata = theBackup.getOptions().copy();
        } catch (final Exception theE) {
            LOGGER.error("Error in restoring from backup", theE);
            Throwables.propagateIfPossible(theE, IndexException.class, IOException.class);
            throw new IndexException(theE);
        }

        // Memory databases are rejected before any loader or directory is created.
        if (IndexOptions.isMemory(aMetadata)) {
            throw new UnsupportedOperationException("Cannot restore memory databases");
        }

        // The restored index always uses NO_AGGREGATE_INDEXES, whatever strategy the backup
        // recorded.
        aMetadata.set(com.selrobex.drasator.index.IndexOptions.INDEX_STRATEGY, IndexStrategy.NO_AGGREGATE_INDEXES);

        // Restore progress goes to this class's log4j logger through a print stream instead of a
        // console.
        final PrintStream theProgress = IoBuilder.forLogger(IndexIO.class).buildPrintStream();

        theProgress.printf("Restoring database %s%n", aMetadata.get(DatabaseOptions.NAME));

        LOGGER.debug("Restoring database {}", aMetadata.get(DatabaseOptions.NAME));

        // The current limit replaces any limit stored in the backup.
        aMetadata.set(IndexLimit.KEY, mLimit.get());

		// use restore mode for the create mode of the dictionary
        aMetadata.set(HashDictionary.CREATE_MODE, HashDictionary.CreateMode.RESTORE);

        // The loader closes after build returns. Failures inside the inner try are logged and
        // rethrown as IndexException or IOException; failures from creating or closing the loader
        // propagate as they are.
        try (IndexBulkLoader aLoader = mFactory.createDiskIndexBulkLoader(theIndexDir, aMetadata)) {

            try (final CancellationPoint aRestoreCancellationPoint = mCancellationManager.registerCancellationPoint("Database restore", aMetadata.get(DatabaseOptions.NAME))) {
                // The dictionary is loaded before the quads, and both share one cancellation
                // point.
                restoreDictionary(theBackup, aLoader, theProgress, aRestoreCancellationPoint);
                restoreIndex(theBackup, aLoader, theProgress, aRestoreCancellationPoint);

                return aLoader.build();
            }
            catch (final Exception theE) {
                LOGGER.error("Error in restoring from backup", theE);
                Throwables.propagateIfPossible(theE, IndexException.class, IOException.class);
                throw new IndexException(theE);
            }
        }
    }

    /**
     * Progress is reported every 1% above one million items, otherwise every 10%. For example,
     * 5,000,000 quads report every 50,000 and 200,000 report every 20,000.
     */
    private static ProgressMonitor createProgressMonitor(final String theName, final long theCount, final PrintStream theOutput) {
        return ProgressMonitor.builder(theName)
                              .maxProgress(theCount)
                              .output(theOutput)
                              .reportIntervalPercent(theCount > 1_000_000L ? 1 : 10)
                              .build();
    }

    private static void restoreIndex(final IndexBackup theBackup, final IndexBulkLoader theLoader, final PrintStream theOutput, final CancellationPoint theCancellationPoint) throws Exception {
        // The quad count from the backup only sizes the progress monitor.
        final long aCount = theBackup.getQuadCount();
        final ProgressMonitor aMonitor = createProgressMonitor("Restoring index", aCount, theOutput);

        try (CloseableIterator<Quad> aQuads = theBackup.getQuads()) {
            // quads are loaded in batches of 1M
            final BufferList<Quad> aList = BufferLists.fixed(1_000_000);

            final IndexUpdater<Quad> aUpdater = theLoader.updater();

            while (aQuads.hasNext()) {
                final Quad aQuad = aQuads.next();

                // add returns true once the fixed list is full, so each batch is exactly 1,000,000
                // quads. Example: 2,500,000 quads load as two full batches during the loop and
                // 500,000 after it.
                if (aList.add(aQuad)) {
                    // list is full
                    aMonitor.increment(aList.size());

                    // load the data into the index.
                    aUpdater.values(aList);
                    aList.clear();
                }

                // Cancellation is checked after every quad, not only at batch boundaries.
                theCancellationPoint.check();
            }

            // if there's anything left in the buffer, we can flush it now
            if (!aList.isEmpty()) {
                // Loads the final partial batch; an empty backup loads nothing here.
                aMonitor.increment(aList.size());

                aUpdater.values(aList);
            }

            aMonitor.stop();
        }
    }

    private static void restoreDictionary(final IndexBackup theBackup, final IndexBulkLoader theLoader, final PrintStream theOutput, final CancellationPoint theCancellationPoint) {
        // The loader's dictionary reads the dictionary entry itself, using the progress stream and
        // cancellation point given.
        theLoader.getMappings().loadDictionary(theBackup, theOutput, theCancellationPoint);
    }

    public void drop(final String theDatabaseName) {
        // Runs as an exclusive operation on the database. The kernel's drop happens inside a
        // transaction that is committed before both listener callbacks run, and the database name
        // is released last.
        mCancellationManager.<Void>executeExclusiveDatabaseOperation(theDatabaseName, "Drop database", () -> {
                    Txn aTxn = null;
                    try {
                        aTxn = mTransactionOracle.beginTransaction(true);
                        final TransactionStateListener dropAction = mNativeStorageKernel.drop(theDatabaseName, aTxn);
                        mTransactionOracle.commit(aTxn);

                        dropAction.onCommit();

                        dropAction.minimumActiveTransactionExceeded();

                        mNativeStorageKernel.dropDatabaseName(theDatabaseName);

                        return null;
                    }
                    catch (final Throwable theE) {
                        // A failure at any step rolls the transaction back if one was begun; an
                        // IOException from the rollback is attached to the original failure as
                        // suppressed.
                        if (aTxn != null) {
                            try {
                                mTransactionOracle.rollback(aTxn);
                            } catch (final IOException theE1) {
                                theE.addSuppressed(theE1);
                            }
                        }

                        // The original failure, with any suppressed rollback error, is rethrown.
                        throw Utilities.rethrow(theE);
                    }
                }
        );
    }


    /**
     * Opens the index at the given location and repairs it if it is not valid.
     *
     * @param theIndexDir the index directory
     * @param theOutput  a stream to record all progress
     * @return <code>true</code> if the index was repaired, <code>false</code> otherwise
     */
    public boolean repair(File theIndexDir, PrintStream theOutput) throws IndexException, IOException {

        // Existence is checked before the directory test, so a missing path gives
        // FileNotFoundException rather than IndexException.
        if (!theIndexDir.exists()) {
            throw new FileNotFoundException("The index directory does not exist");
        }

        if (!theIndexDir.isDirectory()) {
            throw new IndexException("File is not a directory, could not find an index at this location");
        }

        // Opens with no limit and upgrades off, so an obsolete format can still be opened for
        // repair, but missing metadata makes read throw FileNotFoundException instead of being
        // rebuilt.
        Index aIndex = read(theIndexDir, Options.of(INDEX_LIMIT, IndexLimit.UNLIMITED, OBSOLETE_INDEX_REQUIRES_UPGRADE, false));

        try {
            // The index opened here is closed quietly in every case; the repaired index, if any,
            // is closed by repair(Index).
            return repair(aIndex, theOutput);
        }
        finally {
            IndexUtils.closeQuietly(aIndex);
        }
    }

    /**
     * Repair the index, that is rebuilding indexes from a valid index.  However, if the index is already valid,
     * returns the index itself.
     *
     * @return a repaired index or the original index
     */
    public Index repairIndex(Index theIndex, PrintStream theOutput) throws IndexException, IOException {
        final Path theIndexDir = theIndex.getLocation();
        PrintStream aOutput = theOutput != null ? theOutput : NO_PROGRESS_OUTPUT;

        final String aSuccessMsg = "Database " + theIndexDir.getFileName() + " was repaired successfully.";
        // Memory indexes come back unchanged, and so does a valid disk index; any other return
        // value is a new Index.
        if (theIndex.getOptions().get(IndexOptions.INDEX_TYPE) == IndexOptions.IndexType.Memory) {
            aOutput.println("Persisted memory databases cannot be repaired.");
            return theIndex; // db is not changed, no need to re-open
        }

        aOutput.println("Trying to repair " + theIndexDir.getFileName() + " database, this might take a while depending on database size.");

        // The page manager is repaired first, so a problem limited to page bookkeeping can be
        // fixed without rebuilding; verify then judges the result.
        boolean aRepaired = repairPageManager(theIndex);

        IndexVerifyResult aResult = verify(theIndex);
        if (aResult.isValid()) {
            if (!aRepaired) {
                aOutput.println("No errors detected.");
            }
            else {
                aOutput.println(aSuccessMsg);
            }

            // db is not changed, it is valid, return here
            return theIndex;
        }

        // Verification distinguishes an index that cannot be repaired from one that is repairable
        // but has no order fit to rebuild from; each case throws its own message.
        if (aResult.getRepairability() == IndexVerifyResult.Repairability.NOT_POSSIBLE) {
            LOGGER.warn("Index cannot be repaired, result was {}", aResult);
            throw new IndexException("Index cannot be repaired!");
        }

        // Find the best index against which we can test to repair the other indexes
        Optional<IndexOrder> aOptional = aResult.getRepairIndex();
        if (!aOptional.isPresent()) {
            LOGGER.warn("Index cannot be repaired, result was {}", aResult);
            throw new IndexException("Index appears to be repairable, but a repair index could not be found.");
        }

        IndexOrder aOrder = aOptional.get();

        // The rebuilt index is written into this temp directory, which later replaces the original
        // directory.
        Path aBackup = Files2.createTempDir();

        // Once we know this index is good, open a transaction, and then use the iterator to be rebuilt
        IndexConnection aConn = null;
        IndexBulkLoader aLoader = null;
        try {
            // As in backupRepair, the copied options get the current limit and lose the
            // differential index size before the loader is created.
            Metadata aIndexOptions = theIndex.getOptions().copy();
            aIndexOptions.set(IndexLimit.KEY, mLimit.get());
            aIndexOptions.remove(IndexOptions.DIFF_INDEX_SIZE);

            // Memory databases returned above; this factory builds disk indexes only.
            aLoader = mFactory.createDiskIndexBulkLoader(aBackup.toFile(), aIndexOptions);

            // A transaction gives one snapshot of the repair order and the old dictionary.
            aConn = theIndex.openConnection();
            aConn.begin();

            IndexReader aReader = aConn.getReader();
            IndexUpdater<Quad> aUpdater = aLoader.updater();
            try (CloseableIterator<Quad> aIter = aReader.getTernaryIndex(aOrder).iterator(BackendCache.Disabled)) {
                while (aIter.hasNext()) {
                    Quad aQuad = aIter.next();

                    // Each quad of the chosen valid order is decoded with the old dictionary and
                    // re-encoded with the loader's, so IDs are reassigned and every other order is
                    // rebuilt from this one.
                    Value s = aReader.getMappings().getValue(aQuad.getX()),
                        p = aReader.getMappings().getValue(aQuad.getY()),
                        o = aReader.getMappings().getValue(aQuad.getZ()),
                        c = aQuad.getContext() == -1 ? null : aReader.getMappings().getValue(aQuad.getContext());

                    long x = aLoader.getMappings().add(s),
                        y = aLoader.getMappings().add(p),
                        z = aLoader.getMappings().add(o),
                        ctx = (c == null ? -1 : aLoader.getMappings().add(c));

                    aUpdater.value(Quads.create(x, y, z, ctx));
                }
            }
        }
        catch (final Throwable theE) {
            // On failure the loader is closed with its close errors suppressed into the original,
            // the temp directory is removed, and the original is rethrown.
            AutoCloser.closeSuppressedBy(theE, aLoader);
            try {
                Files2.deleteRecursively(aBackup);
            }
            catch (final Exception theE1) {
                theE.addSuppressed(theE1);
            }
            throw theE;
        }
        finally {
            // The connection and the original index are closed on success as well, before its
            // database is dropped and its directory deleted.
            IndexUtils.closeQuietly(aConn);
            IndexUtils.closeQuietly(theIndex);
        }

        // The rebuilt index takes the original name.
        Index aRepairedIndex = aLoader.build(theIndex.getName());

        // This results in the current index being deleted and the name freed up for use with a new index.
        drop(theIndex.getName());

        // The storage kernel entry named after the temp directory is renamed to the name that drop
        // has just freed.
        mNativeStorageKernel.renameDatabase(aBackup.toFile().getName(), theIndex.getName());

        // The old directory is deleted, then the temp directory is moved into its place, so the
        // returned index ends up at the original path.
        Files2.deleteRecursively(theIndexDir);

        Files2.moveDirectory(aBackup, theIndexDir);

        return aRepairedIndex;
    }

    /**
     * repairIndex returns the same object exactly when nothing was rebuilt, so an identity check
     * tells the two cases apart; a rebuilt index is closed before true is returned.
     */
    public boolean repair(final Index theIndex, final PrintStream theOutput) throws IndexException, IOException {
        final Index aRepairedIndex = repairIndex(theIndex, theOutput);

        if (aRepairedIndex == theIndex) {
            return false;
        }
        else {
            IndexUtils.closeQuietly(aRepairedIndex);
            return true;
        }
    }

    /**
     * Applies to disk indexes only. For aggregate data, the differential forest is repaired for
     * both diff specs, and the base data's forest for the base spec. Any exception is logged and
     * gives false, after which the full verify and rebuild still run.
     */
    private boolean repairPageManager(final Index theIndex) {
        if (theIndex.getOptions().get(IndexOptions.INDEX_TYPE) != IndexOptions.IndexType.Disk) {
            return false;
        }

        try {
            boolean aRepaired = false;
            IndexData theData = theIndex.getData();
            try {
                final Iterable<IndexOrder> aOrders = theData.getOrders();
                if (theData instanceof AggregateIndexData) {
                    IndexedCollectionManager aManager = (((AggregateIndexData) theData).getDifferentialIndexManager());
                    if (aManager instanceof BPlusForest) {
                        BPlusForest aForest = (BPlusForest) aManager;
                        aRepaired = repairForest(aForest, aOrders, IndexOrderSpecs.DIFF_ADD, IndexOrderSpecs.DIFF_REM);
                    }

                    theData = theData.getBaseData();
                }

                if (theData instanceof DiskIndexData) {
                    BPlusForest aForest = (((DiskIndexData) theData).getForest());

                    // |= keeps true if either forest was repaired.
                    aRepaired |= repairForest(aForest, aOrders, IndexOrderSpecs.BASE);
                }
            }
            finally {
                // theData may by now be the base data; it is disposed only when that final object
                // is MvccIndexData.
                if (theData instanceof MvccIndexData) {
                    theData.dispose();
                }
            }
            return aRepaired;
        }
        catch (Exception theE) {
            // if we fail during the repair of the page manager, log warn, try full repair
            LOGGER.warn("Repairing page manager failed, will continue with full repair: {}", theE.getMessage());

            return false;
        }
    }

    /**
     * Reads the keys info of each spec for every order and takes the highest page number they
     * list, then passes it to the page manager's repair. Example: two orders with the DIFF_ADD and
     * DIFF_REM specs read four keys infos; if none lists a page, -1 is passed.
     */
    private boolean repairForest(final BPlusForest theForest, final Iterable<IndexOrder> theOrders, final IndexOrderSpecs... theTypes) throws IOException {
        long aMaxPage = -1;

        LOGGER.debug("Repairing {}", theForest);

        PageManager aKeys = theForest.getKeys();

        for (IndexOrderSpecs aIndexType : theTypes) {
            for (IndexOrder aOrder : theOrders) {
                KeysInfo<?> aKeysInfo = DiskIndexUtils.getKeysIO(aKeys, aIndexType.getSpec(aOrder)).read();
                final LongIterator aPages = aKeysInfo.getPages();

                while (aPages.hasNext()) {
                    aMaxPage = Math.max(aMaxPage, aPages.next());
                }
            }
        }

        LOGGER.debug("Max page: {}", aMaxPage);

        return theForest.getPages().repair(aMaxPage);
    }
    public IndexVerifyResult verify(final Index theIndex) throws IndexException {
        // Every order's checksum and the dictionary checks are computed in parallel inside one
        // transaction; failures leave the defaults set below.
        final long aExpectedSize = theIndex.size();
        final IndexStrategy aStrategy = theIndex.getOptions().get(com.selrobex.drasator.index.IndexOptions.INDEX_STRATEGY);
        final MappingDictionary aDict = theIndex.getMappings();
        final String aName = theIndex.getName();

        // estimated the sizes of the things quick & dirty based on the main index and the dictionary

        final int aDictProgressWeight = 10;

        // even if a particular index is broken, it won't exceed the size of the whole thing
        final long aMaxProgress = aExpectedSize * aStrategy.getOrders().size() + 10L * aDict.size();

        final ProgressMonitor aProgress = ProgressMonitor.create("Verifying index " + aName, aMaxProgress, IoBuilder.forLogger(IndexIO.class).buildPrintStream());

        final AtomicBoolean aDictConsistent = new AtomicBoolean(true);
        final AtomicBoolean aDictComplete = new AtomicBoolean(true);

        final Map<IndexOrder, IndexVerifyResult.IndexChecksum> aIndexHashes = Maps.newConcurrentMap();

        // Every order starts with a (-1, -1) checksum, so an order whose task never stores a
        // result still shows up as broken.
        aStrategy.getOrders().forEach(aOrder -> aIndexHashes.put(aOrder, new IndexVerifyResult.IndexChecksum(-1, -1)));

        // Failures during verification are logged and leave the default checksums in place
        IndexUtils.doInTx(theIndex, aReader -> {

            try (CancellationPoint aCancellationPoint = mCancellationManager.registerCancellationPoint("Index verify " + aName, theIndex.getName())){
                final DictionaryCompletenessChecker aDictionaryCompletenessChecker = new DictionaryCompletenessChecker(aDict);

                // check in parallel
                final ExecutionGroup aExecGroup = ExecutionGroup.concurrent(DrasatorExecutor.get());
                for (final IndexOrder aOrder : aStrategy.getOrders()) {

                    aExecGroup.add(() -> {
                        // Only the SPO task feeds the completeness checker, so its unsynchronized
                        // fields are used by a single thread. Without SPO in the strategy, the
                        // checker sees no quads and reports complete.
                        final Consumer aProcessor = aOrder.equals(IndexOrder.SPO) ? aDictionaryCompletenessChecker : x -> {};
                        final NaryIndex<?> aIndex = IndexUtils.getNaryIndex(aReader,aOrder);

                        // The buffered monitor collects increments in batches of 10,000 before
                        // passing them to the shared monitor.
                        final IndexVerifyResult.IndexChecksum aHash = computeHash(aIndex, aProcessor, ProgressMonitor.newBufferedMonitor(aProgress, 10_000L), aCancellationPoint);

                        // Stored under the order the index reports, replacing the prefilled
                        // sentinel.
                        aIndexHashes.put(aIndex.order(), aHash);

                        // no else. If the index is broken, the hash set will indicate it.

                        return null;
                    });
                }

                aExecGroup.add(() -> {
                    // dictionary size estimate is relative to other indexes; its size was previously multiplied by 10
                    // above
                    final ProgressMonitor aDictProgress = ProgressMonitor.newMultiplyingMonitor(ProgressMonitor.newBufferedMonitor(aProgress, 10_000L), aDictProgressWeight);
                    if (!isDictionaryConsistent(aReader.getMappings(), aDictProgress, aCancellationPoint)) {
                        aDictConsistent.set(false);
                    }

                    return null;
                });

                aExecGroup.executeAndWait();
                // Read only after executeAndWait, so the SPO task has finished feeding the
                // checker.
                aDictComplete.set(aDictionaryCompletenessChecker.isComplete());
            }
            catch (final Exception e) {
                // Cancellation or task failures are logged at debug level only; the result still
                // reflects whatever checksums were stored.
                LOGGER.debug("Error during validation", e);
            }

            return null;
        });

        theIndex.getStatistics().getPropertyStatistics();
        theIndex.getStatistics().getObjectStatistics();

        aProgress.stop();

        return new IndexVerifyResult(aName, aIndexHashes, aDictConsistent.get(), aDictComplete.get(), true);
    }

    /**
     * Checks to see if the dictionary is complete
     */
    private class DictionaryCompletenessChecker implements Consumer<Quad> {

        private final MappingDictionary dict;
        private boolean isComplete = true;

        /**
         * -3L differs from the -1L no-context marker, so the first quad's context, including -1L,
         * is always compared.
         */
        private long lastS = -3L, lastP = -3L, lastO = -3L, lastC = -3L;

        private DictionaryCompletenessChecker(final MappingDictionary theDict) {
            dict = theDict;
        }

        @Override
        public void accept(final Quad quad) {
            // Lookups are skipped when an ID repeats the previous quad's, which is common in SPO
            // order. Example: after (5,7,9,-1), the quad (5,7,10,-1) only looks up 10.
            if (lastS != quad.getX()) {
                if (dict.getValue(quad.getX()) == null) {
                    isComplete = false;
                }
                lastS = quad.getX();
            }

            if (lastP != quad.getY()) {
                if (dict.getValue(quad.getY()) == null) {
                    isComplete = false;
                }
                lastP = quad.getY();
            }

            if (lastO != quad.getZ()) {
                if (dict.getValue(quad.getZ()) == null) {
                    isComplete = false;
                }
                lastO = quad.getZ();
            }

            if (lastC != quad.getContext()) {
                // The -1L no-context marker is never looked up, so quads without a graph cannot
                // mark the dictionary incomplete.
                if (quad.getContext() != -1L && dict.getValue(quad.getContext()) == null) {
                    isComplete = false;
                }
                lastC = quad.getContext();
            }
        }

        boolean isComplete() {
            return isComplete;
        }
    }

    /**
     * Each entry's ID must map back from its value via getID, and the number of entries must equal
     * size(). The first mismatch returns false at once, and any throwable, including cancellation,
     * also gives false.
     */
    public boolean isDictionaryConsistent(final MappingDictionary theDict, final ProgressMonitor theProgress, final CancellationPoint theCancellationPoint) {
        try {
            long aSize = 0;

            try (final CloseableIterator<ObjectLongCursor<Value>> it = theDict.entries()) {
                while (it.hasNext()) {
                    final ObjectLongCursor<Value> aCursor = it.next();
                    theCancellationPoint.check();
                    theProgress.increment(1L);

                    final Value aVal = aCursor.key;
                    final long aID = aCursor.value;

                    final long aVerifyID = theDict.getID(aVal);

                    if (aID != aVerifyID) {
                        LOGGER.warn("Dictionary ID inconsistent for {}: {} != {}", aVal, aID, aVerifyID);
                        return false;
                    }
                    else {
                        aSize++;
                    }
                }
            }

            if (theDict.size() == aSize) {
                return true;
            }
            else {
                LOGGER.warn("Dictionary size invalid: {} != {}", theDict.size(), aSize);
                return false;
            }
        } catch (final Throwable theE) {
            LOGGER.warn("Dictionary invalid", theE);
            return false;
        }
    }

    private static abstract class IndexHasher<T extends SupportsContext> {
        /**
         * Both fields are plain sums, so the checksum does not depend on iteration order, and long
         * overflow wraps without error.
         */
        protected long count = 0, hash = 0;
        abstract void put(final T theItem);
        IndexVerifyResult.IndexChecksum hash() {
            return new IndexVerifyResult.IndexChecksum(count, hash);
        }
    }

    private static class TernaryIndexHash extends IndexHasher<Quad> {
        @Override
        void put(final Quad quad) {
            count++;
            // Mixes the four IDs with shifts and XOR, then BitMixer.mix64. Example: x=4, y=1, z=2,
            // context=-1 gives -1 ^ 2 ^ 1 ^ 4 = -8, because an arithmetic shift keeps -1 >> 2 at
            // -1.
            final long qhash = (quad.getContext() >> 2) ^ (quad.getX() >> 1) ^ quad.getY() ^ (quad.getZ() << 1);
            hash += BitMixer.mix64(qhash);
        }
    }

    private static class CountIndexHash<T extends IndexCount> extends IndexHasher<T> {
        @Override
        void put(final T theItem) {
            // For count orders only the summed counts are compared; the hash stays zero.
            count += theItem.getCount();
        }
    }

    /**
     * Hash the index using a monoid.
     */
    private <T extends SupportsContext> IndexVerifyResult.IndexChecksum computeHash(final NaryIndex<T> theIndex, final Consumer<T> theProcessor, final ProgressMonitor theProgress, final CancellationPoint theCancellationPoint) {
        // Ternary orders hash individual quads, while every other order only sums counts; the raw
        // casts bridge the generic types.
        final IndexHasher<T> aHasher = theIndex.order().isTernary() ? (IndexHasher<T>) (IndexHasher) new TernaryIndexHash() : (IndexHasher<T>) (IndexHasher) new CountIndexHash();
        long aCount = 0;

        try {
            try (final CloseableIterator<T> aIter = theIndex.iterator(BackendCache.Disabled)) {
                while (aIter.hasNext()) {
                    final T aNext = aIter.next();
                    theCancellationPoint.check();
                    theProcessor.accept(aNext);
                    aHasher.put(aNext);
                    // Progress advances by the change in count, which is one per quad for ternary
                    // orders and the entry's count for count orders, so every order is measured in
                    // quads.
                    theProgress.increment( aHasher.count - aCount);
                    aCount = aHasher.count;
                }
                theProgress.stop();
            }
        } catch (final Exception e) {
            // negate the count so that the index is designated as malformed
            aHasher.count = aHasher.count == 0 ? Long.MIN_VALUE : -aHasher.count;
            LOGGER.debug("Malformed index " + theIndex.order(), e);
        }

        return aHasher.hash();
    }

    private static class VersionComparator implements Comparator<Reader> {

        /**
         * {@inheritDoc}
         */
        public int compare(final Reader o1, final Reader o2) {
            // Ascending by version; the constructor reverses it.
            return Longs.compare(o1.version(), o2.version());
        }
    }

    /**
     * Writes provisional version-4 metadata with the disk defaults and the directory name, opens
     * the index with it, scans it for inlined literals and the total size, then rewrites the file
     * with the derived options.
     */
    private IndexMetadata repairMeta(final File theIndexDir) throws IOException, IndexException {
        final Metadata aOpts = Metadata.create();

        final long aIdxVer = 4L;

        aOpts.setAll(DiskOptions.defaults());

        // use the name of the directory where the index is located as the database name
        aOpts.set(DatabaseOptions.NAME, theIndexDir.getName());

        IndexMetadata aMeta = new IndexMetadata(4L, aIdxVer, aOpts);

        IndexMetadata.write(new File(theIndexDir, INDEX_METADATA).toPath(), aMeta);

        // now we compute the default values of the metadata
        final Index aIndex;

        try {
            // The upgrade option is not set here, and AUTO_UPGRADE is off. If the format turns out
            // to be obsolete, the provisional metadata stays on disk and is returned.
            aIndex = read(theIndexDir, Options.of(INDEX_LIMIT, IndexLimit.UNLIMITED,
                    DrasatorConfiguration.AUTO_UPGRADE, false,
                    DISPLAY_PROGRESS, NO_PROGRESS_OUTPUT));
        }
        catch (final ObsoleteConnectableException e) {
            // no point continuing
            return aMeta;
        }

        try {
            long aCount = 0;
            boolean aCanonical = false;

            // Figure out if we have any inlined values. Assume that if we do, we don't have arbitrary IDs
            try (final IndexConnection aConnection = aIndex.openConnection()) {
                aConnection.begin();

                try (final IndexReader aReader = aConnection.getReader()) {
                    // With OSPC present, objects are read across all graphs without contexts;
                    // otherwise the O order is read for context -1L. The scan stops at the first
                    // inlined ID.
                    try (final SkippingIterator<UnaryCount> aIterator = aReader.getOrders().contains(IndexOrder.OSPC) ?
                            IteratorBuilder.create(aReader, IndexOrder.O_NOC, IteratorBuilder.CountsRequired.No, BackendCache.Disabled, new DummyCancellationPoint()).contexts(ID.ALL_GRAPHS).iterator() :
                            IteratorBuilder.create(aReader, IndexOrder.O, IteratorBuilder.CountsRequired.No, BackendCache.Disabled, new DummyCancellationPoint()).context(-1L).iterator()) {

                        while (aIterator.hasNext()) {
                            final UnaryCount aEntry = aIterator.next();
                            if (ValueInliner.isInlined(aEntry.getX())) {
                                aCanonical = true;
                                break;
                            }
                        }
                    }
                }

                try (final IndexReader aReader = aConnection.getReader()) {

                    // The size is the sum of every context's count in the context index.
                    try (final SkippingIterator<ContextCount> aIterator = aReader.getContextIndex().iterator()) {
                        while (aIterator.hasNext()) {
                            final ContextCount aEntry = aIterator.next();
                            aCount += aEntry.getCount();
                        }
                    }
                }

                aConnection.commit();
            }

            aOpts.set(IndexOptions.CANONICAL_LITERALS, aCanonical);
            aOpts.set(IndexOptions.INDEX_STRATEGY, IndexStrategy.REDUCED_QUADS);
            aOpts.set(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Disk);
            aOpts.set(IndexOptions.LAST_COMMITTED_TX, UUID.randomUUID());
            aOpts.set(IndexOptions.PERSIST, true);
            aOpts.set(IndexOptions.STATS_UPDATE_COUNT, Long.MAX_VALUE);
            aOpts.set(IndexOptions.SIZE, aCount);
        }
        finally {
            // The index is closed before the metadata file it was opened with is overwritten.
            aIndex.close();
        }

        aMeta = new IndexMetadata(4L, aIdxVer, aOpts);

        // Replaces the provisional file with the derived options: canonical literals, reduced
        // quads strategy, disk type, persistence, the counted size, a fresh random transaction ID
        // and the maximum statistics update count.
        IndexMetadata.write(new File(theIndexDir, INDEX_METADATA).toPath(), aMeta);

        return aMeta;
    }


}
