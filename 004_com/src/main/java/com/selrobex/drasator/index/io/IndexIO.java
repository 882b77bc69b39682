/*
 * Opens, backs up, restores, drops, verifies and repairs on-disk and in-memory quad indexes.
 * Opening reads the index.metadata file, rebuilding it from the data when it is missing, and picks
 * the highest-versioned bound reader that accepts the stored format. A backup writes options, a
 * version number, the dictionary (ID plus serialized value) and the SPOC quads to named entries of
 * a sink, and a restore feeds those entries into a disk bulk loader, dictionary first.
 * Verification counts entries in every order concurrently and checks the dictionary, and repair
 * rebuilds all orders from the first valid ternary order into a temporary directory that then
 * replaces the original.
 */
package com.selrobex.drasator.index.io;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.cache.SupportsCache;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.io.ByteSinks;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ByteWriters;
import com.selrobex.common.io.Files2;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.io.PageManager;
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
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexedCollectionManager;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.NaryCountIndex;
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
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.starrocks.NativeStorageKernel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.ToLongFunction;
import java.util.stream.Stream;

import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Provide basic utilities for working with Index instances, such as reading, backing up, restoring, repairing and verifying</p>
 */
@Singleton
public final class IndexIO {

	/**
	 * Shared logger; failures during backup, restore and verification are logged here before being
	 * rethrown or turned into a failed result.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(IndexIO.class);

	/**
	 * Option carrying the IndexLimit to open with; read falls back to the injected provider when
	 * the option holds null.
	 */
	public static final Option<IndexLimit> INDEX_LIMIT = Option.create(IndexLimit.KEY.getName());

	/**
	 * Option for a progress stream, null by default; internal opens pass NO_PROGRESS_OUTPUT.
	 */
	public static final Option<PrintStream> DISPLAY_PROGRESS = Option.create("display.progress", null);

	/** When true, missing or old index metadata is migrated automatically and obsolete index formats are rejected */
	public static final Option<Boolean> OBSOLETE_INDEX_REQUIRES_UPGRADE = Option.create("index.obsolete.upgrade", true);

	/**
	 * Backup entry holding the copied index options.
	 */
	public static final String BACKUP_META = "metadata.bk";

	/**
	 * Backup entry holding the compressed SPOC quad stream.
	 */
	public static final String BACKUP_INDEX = "index.bk";

	/**
	 * Backup entry holding the gzipped dictionary, each record a long ID followed by the
	 * serialized value.
	 */
	public static final String BACKUP_DICT = "dict.bk";

	/**
	 * Backup entry holding a single long: the number of dictionary records written.
	 */
	public static final String BACKUP_DICT_SIZE = "dict_size.bk";

	/**
	 * Name of the metadata file inside an index directory, read by read and verify and rewritten
	 * by repairMeta.
	 */
	public static final String INDEX_METADATA = "index.metadata";

	/**
	 * Backup entry holding BACKUP_VERSION_CURRENT as four big-endian bytes; restore refuses
	 * backups that lack it.
	 */
	public static final String BACKUP_VERSION = "version";

	/**
	 * Version written by backup; getVersion returns it from a backup, or 0 when the entry is
	 * absent or unreadable.
	 */
	public static final int BACKUP_VERSION_CURRENT = 2;

	/**
	 * Stream that discards everything, used wherever progress output is not wanted.
	 */
	public static final PrintStream NO_PROGRESS_OUTPUT = new PrintStream(ByteStreams.nullOutputStream());

	static {
		// Registers BackupOptions when the class loads, so its property is known to MetaProperties
		// before any backup metadata is handled.
		MetaProperties.register(BackupOptions.class);
	}

	/**
	 * Provides the meta property for a backup's dictionary size.
	 */
	public static final class BackupOptions implements MetaPropertyProvider {
		/**
		 * Info property named backup.dict.size holding a Long.
		 */
		public static final InfoProperty<Long> DICT_SIZE = MetaProperty.info("backup.dict.size", Long.class).build();
	}

	/** Readers for Disk indexes */
	private final List<Reader> mDiskReaders;

	/** Readers for memory indexes */
	private final List<Reader> mMemReaders;

	/** Factory for index bulk loaders */
	private final IndexBulkLoaderFactory mFactory;

	/** Index limits */
	private final Provider<IndexLimit> mLimit;

	/** Tool for serializing values in backups */
	private final ValueSerializer mValueSerializer = new ValueSerializer();

	/**
	 * Storage kernel used to drop databases and to rename the rebuilt database during repair.
	 */
	private final NativeStorageKernel mNativeStorageKernel;

	/**
	 * Oracle supplying the transaction under which drop removes a database.
	 */
	private final TransactionOracle mTransactionOracle;

	@Inject
	IndexIO(@Memory Set<Reader> theMemReaders,
	        @Disk Set<Reader> theDiskReaders,
	        IndexBulkLoaderFactory theFactory,
	        Provider<IndexLimit> theLimit,
	        NativeStorageKernel theNativeStorageKernel,
	        TransactionOracle theTransactionOracle) {

		// readers are kept sorted so that the highest version comes first
		final Ordering<Reader> aOrder = Ordering.from(new VersionComparator()).reverse();

		// Kernel and oracle are needed only by drop and repairIndex.
		mNativeStorageKernel = theNativeStorageKernel;
		mTransactionOracle = theTransactionOracle;

		// Sorted copies in descending version order: index 0 holds the newest reader and stream
		// filters meet newer readers first. Both sets must be non-empty, since read calls get(0)
		// on the list for the index kind.
		mMemReaders = aOrder.sortedCopy(theMemReaders);
		mDiskReaders = aOrder.sortedCopy(theDiskReaders);

		mFactory = theFactory;
		mLimit = theLimit;
	}
	
	/**
	 * This function opens an index located in a given directory
	 */
	public Index read(final File theFile) throws IOException, IndexException {
		// Uses the provider's current limit and discards progress output;
		// OBSOLETE_INDEX_REQUIRES_UPGRADE keeps its default of true.
		return read(theFile, Options.of(INDEX_LIMIT, mLimit.get(), DISPLAY_PROGRESS, NO_PROGRESS_OUTPUT));
	}

	/**
	 * This function opens an index located in a given directory with additional input options
	 */
	public Index read(final File theFile, final Options theOptions) throws IOException, IndexException {

		// The index is a directory; a plain file or a missing path fails here before any metadata
		// is touched.
		if (!theFile.isDirectory()) {
			throw new IndexException(String.format("File (%s) is not a directory, could not find an index at this location", theFile));
		}

		// This one flag controls metadata migration, repair of a missing metadata file, and
		// rejection of obsolete formats further down.
		boolean isUpgrade = theOptions.get(OBSOLETE_INDEX_REQUIRES_UPGRADE);

		// read the meta
		File aMetaFile = new File(theFile, INDEX_METADATA);
		// Without metadata the index can only be opened when upgrades are allowed, in which case
		// repairMeta writes a metadata file rebuilt from the data.
		if (!aMetaFile.exists()) {
			if (!isUpgrade) {
				throw new FileNotFoundException(aMetaFile + " is not found");
			}
			repairMeta(theFile);
		}

		// Read after the repair step, so aMetaFile exists on both paths.
		IndexMetadata aMeta = IndexMetadata.read(aMetaFile.toPath());

		// Metadata older than version 4 is rewritten in place when upgrading; the in-memory aMeta
		// is used as read either way.
		if (aMeta.getMetadataVersion() < 4 && isUpgrade) {
			// upgrade meta
			try {
				// Writing to a temporary file first means the real metadata file is overwritten
				// only after a complete write succeeded.
				Path aTmp = Files.createTempFile("metadata", ".tmp");

				IndexMetadata.write(aTmp, aMeta);

				// REPLACE_EXISTING is required because the original metadata file is still
				// present.
				Files.copy(aTmp, aMetaFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

				try {
					Files.delete(aTmp);
				}
				catch (IOException theE) {
					// A leftover temporary file is only logged; the migration itself already
					// succeeded.
					LOGGER.error("Unable to delete temporary file {}", aTmp, theE);
				}
			}
			catch (IOException theE) {
				// Migration failure is not fatal: the index still opens with the old metadata and
				// the rewrite is attempted on the next open.
				LOGGER.warn("Automatic migration of index metadata failed.  We'll try again the next time this index is loaded");
			}
		}

		// Newest reader version of the matching kind, compared below with the index's own format
		// version.
		long aCurrentVersion = aMeta.isMemory() ? mMemReaders.get(0).version() : mDiskReaders.get(0).version();

		Stream<Reader> aReaders = aMeta.isMemory() ? mMemReaders.stream() : mDiskReaders.stream();

		// Because the list is sorted newest first, this picks the newest reader that accepts the
		// stored format.
		Reader aReader = aReaders.filter((theReader) -> theReader.canRead(aMeta.getIndexFormatVersion())).findFirst().orElse(null);

		if (aReader == null) {
			throw new IndexException("Directory may contain a valid index, but an appropriate reader could not be found for the index type or version.");
		}

		// Example: readers at versions 5 and 4 and an index at format 4 select reader 4, but with
		// upgrades required the newer reader 5 makes the index obsolete and this throws. Verify
		// and repair pass false, so they open the same index with reader 4.
		if (aCurrentVersion > aMeta.getIndexFormatVersion() && theOptions.get(OBSOLETE_INDEX_REQUIRES_UPGRADE)) {
			throw new ObsoleteConnectableException("Index format is obsolete, manual migration is required: " + theFile);
		}

		IndexLimit aLimit = theOptions.get(INDEX_LIMIT);

		// A null limit in the options falls back to the provider.
		return aReader.read(theFile, (aLimit != null ? aLimit : mLimit.get()));
	}

	/**
	 * Backs up into a directory-backed sink, then returns the backup that sink produced.
	 */
	public Backup backup(final Index theIndex, final File theDestination) throws IndexException, IOException {
		// The directory is used as given; it is not cleared first.
		Backup.BackupSink aSink = Backups.toDirectory(theDestination);

		backup(theIndex, aSink);

		return aSink.createBackup();
	}

	/**
	 * Invoke a backup of the index to a given location.
	 *
	 * @param theIndex the index to backup.
	 * @param theDestination where to store the backup. This location is not emptied first for the backup. The caller is responsible for setting that up first.
	 * @throws IndexException if any problems occur during the backup.
	 */
	public void backup(final Index theIndex, final Backup.BackupSink theDestination) throws IndexException, IOException {

		// Null index or destination fails with NullPointerException, which the catch below
		// rethrows unchecked.
		Preconditions.checkNotNull(theIndex, "Index cannot be null");
		Preconditions.checkNotNull(theDestination, "Backup destination cannot be null");

		IndexConnection aConn = null;
		// Streams opened inside the two tasks are registered with this Closer and closed when the
		// try exits, after both tasks have finished.
		try (Closer aCloser = Closer.create()){
			aConn = theIndex.openConnection();

			LOGGER.debug("Backing up database {}", theIndex);

			// open a transaction to read the index from
			aConn.begin();

			try (IndexReader aReader = aConn.getReader()) {
				MappingDictionary aDict = aReader.getMappings();

				// Progress total is one step per quad plus one per dictionary entry, matching the
				// increments made in the two tasks.
				long aMaxProgress = aReader.estimatedSize() + aDict.size();
				final PrintStream aProgress = theIndex.getOptions().get(IndexOptions.PROGRESS_OUTPUT);
				final ProgressMonitor aMonitor = createProgressMonitor("Backing up", aMaxProgress, aProgress);

				// Backup database options
				Backups.backup(theIndex.getOptions().copy(), theDestination.get(BACKUP_META));

				// Ints.toByteArray yields four big-endian bytes, the format getVersion reads back.
				theDestination.get(BACKUP_VERSION).write(Ints.toByteArray(BACKUP_VERSION_CURRENT));

				final IndexStrategy aIndexStrategy = theIndex.getOptions().get(IndexOptions.INDEX_STRATEGY);
				LOGGER.debug("Using IndexStrategy for backup: {}", aIndexStrategy.toString());

				// Quads are exported in SPOC order through a compressor tied to that order, so the
				// stream is written in the sort order the compressor was created for.
				Callable<Void> aBackupIndex = () -> {
					Stopwatch aWatch = Stopwatch.createStarted();

					final OutputStream aIdxOut = theDestination.get(BACKUP_INDEX).openBufferedStream();
					aCloser.register(aIdxOut);
					final IndexOrder aIndexOrder = IndexOrder.SPOC;
					ObjectWriter<Quad> aWriter = QuadCompressors.sorted(aIndexOrder).writer(ByteWriters.asByteWriter(aIdxOut));
					// Export the quads
					try (SkippingIterator<Quad> aSkippingIterator = aReader.getTernaryIndex(aIndexOrder).iterator(BackendCache.Disabled)) {
						while (aSkippingIterator.hasNext()) {
							aWriter.write(aSkippingIterator.next());
							aMonitor.increment(1);
						}
						// Flush pushes buffered compressed data into aIdxOut before the Closer
						// closes it.
						aWriter.flush();
					}
					LOGGER.debug("Finished backing up triples in {}", aWatch);
					return null;
				};

				// Exports each dictionary entry as its long ID followed by the value written by
				// mValueSerializer, and counts the records.
				Callable<Void> aBackupDict = () -> {
					Stopwatch aWatch = Stopwatch.createStarted();
					// Export the dictionary
					OutputStream aDictOut = ByteSinks.gzip(theDestination.get(BACKUP_DICT)).openBufferedStream();
					aCloser.register(aDictOut);
					ByteWriter aByteWriter = ByteWriters.asByteWriter(aDictOut);

					long aSize = 0;

					try (CloseableIterator<ObjectLongCursor<Value>> aEntries = aDict.entries()) {
						while (aEntries.hasNext()) {
							ObjectLongCursor<Value> aCursor = aEntries.next();
							aByteWriter.writeLong(aCursor.value);
							mValueSerializer.write(aCursor.key, aByteWriter);
							aMonitor.increment(1);
							aSize++;
						}
					}

					// The record count goes into a separate uncompressed entry so a reader can
					// learn the dictionary size without decompressing the dictionary.
					OutputStream aDictSizeOut = theDestination.get(BACKUP_DICT_SIZE).openStream();
					aCloser.register(aDictSizeOut);
					ByteWriters.asByteWriter(aDictSizeOut).writeLong(aSize);

					LOGGER.debug("Finished backing up dictionary in {}", aWatch);
					return null;
				};

				// Back up the dictionary first and the index after it
				ExecutionGroup.sequential()
				              .add(aBackupDict)
				              .add(aBackupIndex)
				              .executeAndWait();

				// Stopped only on success; on failure the catch rethrows instead.
				aMonitor.stop();
			} // End aReader block
		}
		catch (Exception aEx) {
			LOGGER.error("Error in creating backup", aEx);
			// IndexException and IOException pass through unchanged; any other exception is
			// propagated unchecked by Throwables.propagate.
			Throwables.propagateIfPossible(aEx, IndexException.class, IOException.class);
			throw Throwables.propagate(aEx);
		}
		finally {
			// Runs on success and on failure, closing the connection opened for the backup.
			IndexUtils.closeQuietly(aConn);
		}
	}

	/**
	 * Reads the backup format version, returning 0 when the entry is missing, shorter than four
	 * bytes, or fails to read.
	 */
	public int getVersion(final Backup theBackup) {
		if (theBackup.keys().contains(BACKUP_VERSION)) {
			try (InputStream aIn = theBackup.get(BACKUP_VERSION).openStream()) {
				byte[] bytes = new byte[4];
				// Only a single read is made, so four bytes must arrive in that call for a nonzero
				// result.
				int aRead = aIn.read(bytes);
				return aRead == 4 ? Ints.fromByteArray(bytes) : 0;
			}
			catch (Exception e) {
				LOGGER.warn("Invalid backup version", e);
				return 0;
			}
		}
		else {
			return 0;
		}
	}

	public Index restore(final Backup theBackup) throws IndexException, IOException {
		// Restores with no index directory given to the bulk loader factory.
		return restore(theBackup, null);
	}

	public Index restore(final Backup theBackup, final File theIndexDir) throws IndexException, IOException {

		Preconditions.checkNotNull(theBackup, "Backup location cannot be null");

		// Backups without a version entry are treated as written by version 3 or earlier.
		boolean aPre40Version = !theBackup.keys().contains(BACKUP_VERSION);

		if (aPre40Version) {
			throw new UnsupportedOperationException("The backup is created with Drasator version 3 or earlier and cannot be restored");
		}
		else {
			// Wraps the raw backup so its entries are read through the IndexBackup interface.
			return restore(new DefaultIndexBackup(theBackup), theIndexDir);
		}
	}

	public Index restore(final IndexBackup theBackup, final File theIndexDir) throws IndexException, IOException {

		try {
			// A copy of the backup options is changed below, so the backup itself stays untouched.
			Metadata aMetadata = theBackup.getOptions().copy();

			if (IndexOptions.isMemory(aMetadata)) {
				// Thrown inside the try, so callers receive this wrapped in an IndexException by
				// the catch below.
				throw new UnsupportedOperationException("Cannot restore memory databases");
			}

			// The restored index always uses NO_AGGREGATE_INDEXES, whatever strategy the backup had
			aMetadata.set(IndexOptions.INDEX_STRATEGY, IndexStrategy.NO_AGGREGATE_INDEXES);

			// Progress text goes to the log through a log4j-backed PrintStream rather than to the
			// console.
			PrintStream theProgress = IoBuilder.forLogger(IndexIO.class).buildPrintStream();

			theProgress.printf("Restoring database %s%n", aMetadata.get(DatabaseOptions.NAME));
			LOGGER.debug("Restoring database {}", aMetadata.get(DatabaseOptions.NAME));

			// Limits come from the current provider rather than from the backup's stored options.
			aMetadata.set(IndexLimit.KEY, mLimit.get());

			// Puts the hash dictionary into restore mode before the loader is created from these
			// options.
			aMetadata.set(HashDictionary.CREATE_MODE, HashDictionary.CreateMode.RESTORE);

			final IndexBulkLoader aLoader = mFactory.createDiskIndexBulkLoader(theIndexDir, aMetadata);

			// Restore the dictionary first, then the index
			restoreDictionary(theBackup, aLoader, theProgress);
			// The dictionary is restored first because restoreDictionary adds each value under its
			// ID as stored in the backup, and the quads restored here refer to those same IDs.
			restoreIndex(theBackup, aLoader, theProgress);

			// The loader builds the final index only after both streams are fully consumed.
			return aLoader.build();
		}
		catch (Exception aEx) {
			LOGGER.error("Error in restoring from backup", aEx);
			Throwables.propagateIfPossible(aEx, IndexException.class, IOException.class);

			// Any other exception, including unchecked ones, is wrapped into an IndexException.
			throw new IndexException(aEx);
		}
	}

	/**
	 * Builds a monitor that reports every 1% for counts above 1,000,000 and every 10% otherwise;
	 * for example 5,000,000 quads yield 100 reports, 50,000 yield 10.
	 */
	private static ProgressMonitor createProgressMonitor(String theName, long theCount, PrintStream theOutput) {
		return ProgressMonitor.builder(theName)
		                      .maxProgress(theCount)
		                      .output(theOutput)
		                      .reportIntervalPercent(theCount > 1000000 ? 1 : 10)
		                      .build();
	}

	/**
	 * Restores the statements from a backup.
	 */
	private static void restoreIndex(final IndexBackup theBackup,
		final IndexBulkLoader theLoader,
		PrintStream theOutput) throws Exception {

		// The stored quad count only sizes the progress monitor; the loop runs until the iterator
		// ends.
		long aCount = theBackup.getQuadCount();
		ProgressMonitor aMonitor = createProgressMonitor("Restoring index", aCount, theOutput);

		try (CloseableIterator<Quad> aQuads = theBackup.getQuads()) {
			// A fixed buffer of up to 1,000,000 quads batches updates to the loader.
			final BufferList<Quad> aList = BufferLists.fixed(1000000);
			final IndexUpdater<Quad> aUpdater = theLoader.updater();

			while (aQuads.hasNext()) {
				Quad aQuad = aQuads.next();
				// A true result from add is taken as the moment to hand the whole batch to the
				// updater and empty the buffer for the next run of quads.
				if (aList.add(aQuad)) {
					aMonitor.increment(aList.size());
					aUpdater.values(aList);
					aList.clear();
				}
			}

			// Get everything not yet written to the loader
			if (!aList.isEmpty()) {
				aMonitor.increment(aList.size());
				aUpdater.values(aList);
			}

			aMonitor.stop();
		}
	}

	private static void restoreDictionary(final IndexBackup theBackup,
		final IndexBulkLoader theLoader,
		PrintStream theOutput) throws Exception {

		// The value count only sizes the progress monitor.
		long aCount = theBackup.getValueCount();
		ProgressMonitor aMonitor = createProgressMonitor("Restoring Dictionary", aCount, theOutput);

		try (CloseableIterator<ObjectLongCursor<Value>> aEntries = theBackup.getValues()) {
			MappingDictionaryBuilder aDictionaryBuilder = theLoader.getMappings();

			while (aEntries.hasNext()) {
				ObjectLongCursor<Value> aEntry = aEntries.next();
				long aId = aEntry.value;
				Value aValue = aEntry.key;
				// Each value keeps the ID it had in the backup, so the restored quads' IDs resolve
				// without translation.
				aDictionaryBuilder.add(aValue, aId);

				aMonitor.increment(1);
			}

			aMonitor.stop();
		}
	}

	/**
	 * Drop the index by removing all associated resources.
	 */
	public void drop(final String theDatabaseName) {
		// Kept outside the try so the catch can tell whether a transaction was started and needs
		// rolling back.
		Txn aTxn = null;

		try {
			aTxn = mTransactionOracle.beginTransaction(false);

			// The kernel's drop returns a listener that is registered with the oracle after the
			// commit.
			TransactionStateListener dropAction = mNativeStorageKernel.drop(theDatabaseName, aTxn);

			// Commits the drop before the listener is registered and the database name is
			// released.
			mTransactionOracle.commit(aTxn);

			mTransactionOracle.registerStateListener(dropAction, true);

			// Releases the database name last; repairIndex relies on this to reuse the name for
			// the rebuilt database.
			mNativeStorageKernel.dropDatabaseName(theDatabaseName);
		}
		catch (Throwable theE) {
			// Any failure rolls back the transaction if one was started; a rollback IOException is
			// rethrown in place of the original failure.
			if (aTxn != null) {
				try {
					mTransactionOracle.rollback(aTxn);
				}
				catch (IOException theE1) {
					throw Utilities.rethrow(theE1);
				}
			}

			// Rethrows the original Throwable, checked or not.
			throw Utilities.rethrow(theE);
		}
	}

	/**
	 * Opens the index at the given location and repairs it if it is not valid.
	 *
	 * @param theIndexDir the index directory
	 * @param theOutput  a stream to record all progress
	 * @return <code>true</code> if the index was repaired, <code>false</code> otherwise
	 */
	public boolean repair(File theIndexDir, PrintStream theOutput) throws IndexException, IOException {

		// A missing path fails with FileNotFoundException and an existing non-directory with
		// IndexException, before read is called.
		if (!theIndexDir.exists()) {
			throw new FileNotFoundException("The index directory does not exist");
		}

		if (!theIndexDir.isDirectory()) {
			throw new IndexException("File is not a directory, could not find an index at this location");
		}

		// Unlimited resources and no upgrade requirement, so an obsolete format still opens for
		// repair.
		Index aIndex = read(theIndexDir, Options.of(INDEX_LIMIT, IndexLimit.UNLIMITED, OBSOLETE_INDEX_REQUIRES_UPGRADE, false));

		try {
			return repair(aIndex, theOutput);
		}
		finally {
			// The opened index is closed whether or not repair succeeded.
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
		// The directory is captured up front; after a rebuild it is deleted and replaced by the
		// temporary build directory.
		final Path theIndexDir = theIndex.getLocation();
		// A null stream is replaced for the messages below; verify still receives the stream as
		// passed.
		PrintStream aOutput = theOutput != null ? theOutput : NO_PROGRESS_OUTPUT;

		final String aSuccessMsg = "Database " + theIndexDir.getFileName() + " was repaired successfully.";
		// Memory indexes are returned unchanged, which makes the boolean repair report false.
		if (theIndex.getOptions().get(IndexOptions.INDEX_TYPE) == IndexOptions.IndexType.Memory) {
			aOutput.println("Persisted memory databases cannot be repaired.");
			return theIndex; // db is not changed, no need to re-open
		}

		aOutput.println("Trying to repair " + theIndexDir.getFileName() + " database, this might take a while depending on database size.");

		// Page-manager repair runs before verification so that verification reads the trimmed page
		// files.
		boolean aRepaired = repairPageManager(theIndex);

		IndexVerifyResult aResult = verify(theIndex, theOutput);
		// If verification passes, the same object is returned even when the page manager was
		// repaired, so the boolean repair reports false in that case too.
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

		// Repair needs at least one valid ternary order and a complete dictionary; otherwise there
		// is no source to rebuild from.
		if (!aResult.isRepairable()) {
			LOGGER.warn("Index cannot be repaired, result was {}", aResult);
			throw new IndexException("Index cannot be repaired!");
		}

		// Find the best index against which we can test to repair the other indexes
		Optional<IndexOrder> aOptional = aResult.findRepairIndex();
		if (!aOptional.isPresent()) {
			LOGGER.warn("Index cannot be repaired, result was {}", aResult);
			throw new IndexException("Index appears to be repairable, but a repair index could not be found.");
		}

		IndexOrder aOrder = aOptional.get();

		// The rebuilt index is written to this temporary directory first; the original stays
		// untouched until the build is done.
		Path aBackup = Files2.createTempDir();

		// Once we know this index is good, open a transaction, and then use the iterator to be rebuilt
		IndexConnection aConn = null;
		IndexBulkLoader aLoader = null;
		try {
			Metadata aIndexOptions = theIndex.getOptions().copy();
			// The rebuilt index uses the current limits, and the differential size setting is
			// removed from the copied options.
			aIndexOptions.set(IndexLimit.KEY, mLimit.get());
			aIndexOptions.remove(IndexOptions.DIFF_INDEX_SIZE);

			if (IndexOptions.isDisk(aIndexOptions)) {
				aLoader = mFactory.createDiskIndexBulkLoader(aBackup.toFile(), aIndexOptions);
			}
			else {
				aLoader = mFactory.createMemIndexBulkLoader(aBackup.toFile(), aIndexOptions);
			}

			// Reads come from one transaction so the rebuild sees a single snapshot of the source
			// order.
			aConn = theIndex.openConnection();
			aConn.begin();

			IndexReader aReader = aConn.getReader();
			IndexUpdater<Quad> aUpdater = aLoader.updater();
			try (CloseableIterator<Quad> aIter = aReader.getTernaryIndex(aOrder).iterator(BackendCache.Disabled)) {
				while (aIter.hasNext()) {
					Quad aQuad = aIter.next();

					// Each ID is resolved to its Value in the old dictionary; a context of -1
					// means no context and is not looked up.
					Value s = aReader.getMappings().getValue(aQuad.getX()),
						p = aReader.getMappings().getValue(aQuad.getY()),
						o = aReader.getMappings().getValue(aQuad.getZ()),
						c = aQuad.getContext() == -1 ? null : aReader.getMappings().getValue(aQuad.getContext());

					// Values are re-added to the new dictionary, which returns the ID to use in
					// the new index; -1 contexts stay -1.
					long x = aLoader.getMappings().add(s),
						y = aLoader.getMappings().add(p),
						z = aLoader.getMappings().add(o),
						ctx = (c == null ? -1 : aLoader.getMappings().add(c));

					aUpdater.value(Quads.create(x, y, z, ctx));
				}
			}
		}
		finally {
			IndexUtils.closeQuietly(aConn);
			// The source index is closed before building because its database is dropped and its
			// directory deleted below.
			IndexUtils.closeQuietly(theIndex);
		}

		// Built under the original name so the repaired index carries the same name as before.
		Index aRepairedIndex = aLoader.build(theIndex.getName());

		// This results in the current index being deleted and the name freed up for use with a new index.
		drop(theIndex.getName());

		mNativeStorageKernel.renameDatabase(aBackup.toFile().getName(), theIndex.getName());

		// The old directory is removed and the temporary build directory moved into its place.
		Files2.deleteRecursively(theIndexDir);

		Files2.moveDirectory(aBackup, theIndexDir);

		return aRepairedIndex;
	}

	/**
	 * Returns true only when repairIndex produced a new index, which is then closed; false means
	 * the index was already valid or was a memory index.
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
	 * Repairs the page files of a disk index, covering the differential forest of an aggregate
	 * index and the base forest. Returns whether any forest was repaired; a failure here yields
	 * false so that verification and full repair still run.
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
				// For an aggregate index the differential forest is handled here and then theData
				// moves to the base data for the disk check below.
				if (theData instanceof AggregateIndexData) {
					IndexedCollectionManager aManager = (((AggregateIndexData) theData).getDifferentialIndexManager());
					if (aManager instanceof BPlusForest) {
						BPlusForest aForest = (BPlusForest) aManager;
						// Differential forests keep separate key sets for additions and removals,
						// so both specs are scanned.
						aRepaired = repairForest(aForest, aOrders, IndexOrderSpecs.DIFF_ADD, IndexOrderSpecs.DIFF_REM);
					}

					theData = theData.getBaseData();
				}

				if (theData instanceof DiskIndexData) {
					BPlusForest aForest = (((DiskIndexData) theData).getForest());

					// OR-combined so a repair of either forest reports true.
					aRepaired |= repairForest(aForest, aOrders, IndexOrderSpecs.BASE);
				}
			}
			finally {
				// Disposal checks the variable as it stands now, which after an aggregate index is
				// the base data.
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
	 * Finds the highest page referenced by the keys of every order under every given spec, and
	 * lets the page manager repair relative to it. Example: pages 3, 7 and 5 across all orders
	 * give 7; with no pages at all, -1 is passed.
	 */
	private boolean repairForest(final BPlusForest theForest, final Iterable<IndexOrder> theOrders, final IndexOrderSpecs... theTypes) throws IOException {
		long aMaxPage = -1;

		LOGGER.debug("Repairing {}", theForest);

		PageManager aKeys = theForest.getKeys();

		// Every spec-order pair is scanned, so a page used by any one of them is counted.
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

	public IndexVerifyResult verify(final File theFile) throws IOException, IndexException {
		return verify(theFile, NO_PROGRESS_OUTPUT);
	}

	public IndexVerifyResult verify(final File theFile, final PrintStream theOutput) throws IndexException, IOException {
		// Opens with unlimited resources and no upgrade requirement so that obsolete formats can
		// still be checked.
		return verify(read(theFile, Options.of(INDEX_LIMIT, IndexLimit.UNLIMITED, OBSOLETE_INDEX_REQUIRES_UPGRADE, false)), theOutput);
	}

	public IndexVerifyResult verify(final Index theIndex, final PrintStream theOutput) throws IndexException, IOException {

		// Metadata is read from disk because the dictionary consistency check needs the stored
		// format versions.
		IndexMetadata aMeta = IndexMetadata.read(theIndex.getLocation().resolve(INDEX_METADATA));

		// Both collections are filled from concurrent tasks, so thread-safe types are used; the
		// blocking queue holds at most one entry per IndexOrder value.
		final Collection<IndexOrder> aMalformedIndexes = new ConcurrentLinkedQueue<>();
		final BlockingQueue<IndexOrder> aValidIndexes = new ArrayBlockingQueue<IndexOrder>(IndexOrder.values().length);
		final long aExpectedSize = theIndex.size();
		final IndexStrategy aStrategy = theIndex.getOptions().get(IndexOptions.INDEX_STRATEGY);
		MappingDictionary aDict = theIndex.getMappings();

		// Weight given to each dictionary entry in the progress total.
		int aDictProgressWeight = 3;

		// Example: 1,000 quads, 4 orders and 200 dictionary entries give 4 × 1,000 + 3 × 200 =
		// 4,600 steps.
		final long aMaxProgress = aExpectedSize * aStrategy.getOrders().size() + aDictProgressWeight * aDict.size();
		final ProgressMonitor aProgress = ProgressMonitor.create("Verifying index", aMaxProgress, theOutput);

		AtomicBoolean aDictConsistent = new AtomicBoolean(true);
		AtomicBoolean aDictComplete = new AtomicBoolean(false);
		try (final IndexConnection aConn = theIndex.openConnection()) {

			aConn.begin();

			try (final IndexReader aReader = aConn.getReader()) {
				// A dictionary whose cache fails to fill is marked inconsistent at once and the
				// full consistency scan below is skipped.
				if (aDict instanceof SupportsCache) {
					aDictConsistent.set(((SupportsCache) aDict).fillUpCache());
				}

				try {
					final ExecutionGroup aExecGroup = ExecutionGroup.concurrent(DrasatorExecutor.get());

					// One task per order counts entries and compares the total with the index
					// size; the task records its order as valid or malformed.
					for (final IndexOrder aOrder : aStrategy.getOrders()) {
						aExecGroup.add(() -> {
							final NaryIndex<?> aIndex = IndexUtils.getNaryIndex(aReader, aOrder);
							final boolean isValid = isValidIndex(aIndex, aExpectedSize, aProgress);

							if (!isValid) {
								aMalformedIndexes.add(aOrder);
							}
							else {
								aValidIndexes.add(aOrder);
							}

							return null;
						});
					}

					// The completeness check always runs as its own task, in parallel with the
					// order checks.
					aExecGroup.add(() -> {
						aDictComplete.set(isDictionaryComplete(aReader));
						return null;
					});

					if (aDictConsistent.get()) {
						aExecGroup.add(() -> {
							if (!isDictionaryConsistent(aReader.getMappings(), aMeta)) {
								aDictConsistent.set(false);
							}

							return null;
						});
					}

					// An exception here is logged and swallowed. An order whose task did not
					// finish is then reported as invalid.
					aExecGroup.executeAndWait();
				}
				catch (Exception theE) {
					// could be end of iteration exceptions and other fun things, so log it
					LOGGER.warn("Error during validation", theE);
					// After a failure, every order whose task did not record a result is treated
					// as malformed, so each order ends up in exactly one of the two collections.
					for (final IndexOrder aOrder : aStrategy.getOrders()) {
						if (!aValidIndexes.contains(aOrder) && !aMalformedIndexes.contains(aOrder)) {
							aMalformedIndexes.add(aOrder);
						}
					}
				}
			}
			finally {
				// The verification transaction is read-only and is always rolled back.
				aConn.rollback();
			}
		}

		// load the statistics so that a failure to read them surfaces here
		theIndex.getStatistics().getPropertyStatistics();
		theIndex.getStatistics().getObjectStatistics();

		aProgress.stop();

		// Statistics are always reported valid; a failure to load them throws before this line.
		// Valid orders appear in the order their tasks finished.
		return new IndexVerifyResult("Index", ImmutableList.copyOf(aValidIndexes), ImmutableList.copyOf(aMalformedIndexes), aDictConsistent.get(),
				aDictComplete.get(), true);
	}

	/**
	 * Checks that every ID stored in the index resolves in the dictionary. Each unary order is
	 * scanned first; the first one with a missing ID hands the decision to a ternary scan. If all
	 * unary orders pass, the context index is checked, and the ternary scan decides when that
	 * check fails.
	 */
	public boolean isDictionaryComplete(IndexReader theReader) {
		final MappingDictionary aDict = theReader.getMappings();

		for (IndexOrder aOrder : theReader.getOrders()) {

			if (aOrder.isUnary()) {
				if (!isDictionaryComplete(aDict, theReader.getUnaryIndex(aOrder), UnaryCount::getX)) {
					return isDictionaryCompleteTernary(theReader);
				}
			}
		}

		return isDictionaryComplete(aDict, theReader.getContextIndex(), SupportsContext::getContext) || isDictionaryCompleteTernary(theReader);
	}

	/**
	 * Scans the first ternary order the reader reports and returns its result; returns false when
	 * the reader has no ternary order.
	 */
	private boolean isDictionaryCompleteTernary(IndexReader theReader) {
		MappingDictionary aDict = theReader.getMappings();

		// Sentinel -3 differs from every real ID and from the -1 "no context" marker, so the first
		// quad always triggers lookups.
		long aLastS = -3L, aLastP = -3L, aLastO = -3L, aLastC = -3L;
		for (IndexOrder aOrder : theReader.getOrders()) {
			if (aOrder.isTernary()) {
				try (CloseableIterator<Quad> aIter = theReader.getTernaryIndex(aOrder).iterator(BackendCache.Disabled)) {

					while (aIter.hasNext()) {
						Quad aQuad = aIter.next();

						// A position is looked up only when its ID differs from the previous
						// quad's. Example: (1,2,3,-1) then (1,2,4,-1) makes the second quad look
						// up only 4.
						if (aLastS != aQuad.getX()) {
							if (aDict.getValue(aQuad.getX()) == null) {
								return false;
							}
							aLastS = aQuad.getX();
						}

						if (aLastP != aQuad.getY()) {
							if (aDict.getValue(aQuad.getY()) == null) {
								return false;
							}
							aLastP = aQuad.getY();
						}

						if (aLastO != aQuad.getZ()) {
							if (aDict.getValue(aQuad.getZ()) == null) {
								return false;
							}
							aLastO = aQuad.getZ();
						}

						if (aLastC != aQuad.getContext()) {
							// A context of -1 means no context and needs no dictionary entry.
							if (aQuad.getContext() != -1L && aDict.getValue(aQuad.getContext()) == null) {
								return false;
							}
							aLastC = aQuad.getContext();
						}
					}

					// Returns after the first ternary order; other ternary orders are not scanned.
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Checks that every ID extracted by theTransformer resolves in the dictionary, looking up an
	 * ID only when it differs from the previous one. Starting aPrev at -1 also skips a leading -1,
	 * the no-context marker.
	 */
	private <T extends SupportsContext> boolean isDictionaryComplete(MappingDictionary theDict, NaryIndex<T> theIndex, ToLongFunction<T> theTransformer) {
		long aPrev = -1;

		try (SkippingIterator<T> aIterator = theIndex.iterator(BackendCache.Disabled)) {
			while (aIterator.hasNext()) {
				long aCurr = theTransformer.applyAsLong(aIterator.next());

				if (aPrev != aCurr && theDict.getValue(aCurr) == null) {
					return false;
				}

				aPrev = aCurr;
			}

			return true;
		}
	}

	/**
	 * Checks that each dictionary entry maps back to its own ID through getID and that the entry
	 * count equals the reported size; any throwable yields false.
	 */
	public boolean isDictionaryConsistent(MappingDictionary theDict, IndexMetadata aMeta) {
		// repaired dictionaries are treated as consistent
		if (theDict.isRepaired()) {
			return true;
		}

		try {
			// try and detect older versions of the database, and whether we'll have to perform extra validation of the
			// dictionaries
			boolean isOldIndex = aMeta != null && ((aMeta.isDisk() && aMeta.getIndexFormatVersion() < 3) || (aMeta.isMemory()
			                                                                                && aMeta.getIndexFormatVersion() < 2));

			long aSize = 0;
			try (CloseableIterator<ObjectLongCursor<Value>> it = theDict.entries()) {
			while (it.hasNext()) {
				ObjectLongCursor<Value> aCursor = it.next();

				Value aVal = aCursor.key;
				long aID = aCursor.value;

				// Reverse lookup of the value; the two directions must agree.
				long aVerifyID = theDict.getID(aVal);

				// a string literal that cannot be looked up in an old index means the dictionary is invalid
				if (aVerifyID == -3L && isOldIndex && aVal instanceof Literal && Datatype.STRING == ((Literal) aVal)
				                                                                                 .datatype()) {
					LOGGER.warn("Invalid, ancient dictionary");
					return false;
				}

				if (aID != aVerifyID) {
					LOGGER.warn("Dictionary ID not found for {}", aVal);
					return false;
				}

				++aSize;
			}
			}

			// Example: 10 entries iterated but size() reporting 11 fails here even if every lookup
			// matched.
			if (theDict.size() != aSize) {
				LOGGER.warn("Dictionary size invalid: {} != {}", theDict.size(), aSize);
				return false;
			}

			return true;
		}
		catch (Throwable e) {
			LOGGER.warn("Dictionary invalid", e);
			return false;
		}
	}

	/**
	 * Routes ternary orders to a plain entry count and all other orders to a sum of stored counts;
	 * any exception marks the order malformed.
	 */
	private boolean isValidIndex(final NaryIndex<?> theIndex, long theExpectedSize, ProgressMonitor aProgress) {
		try {
			if (theIndex.order().isTernary()) {
				return isValidTernaryIndex(theIndex, theExpectedSize, aProgress);
			}
			else {
				// Non-ternary orders are taken to be count indexes, and a failed cast lands in the
				// catch below.
				return isValidCountIndex((NaryCountIndex) theIndex, theExpectedSize, aProgress);
			}
		}
		catch (Exception theE) {
			LOGGER.debug("Malformed index " + theIndex.order(), theE);
			return false;
		}
	}

	/**
	 * Sums theGetCount over all entries and reports progress in 1,024-step blocks, adding the
	 * remainder at the end so the total increment equals the sum. Example: a sum of 2,500 reports
	 * 1,024 twice and then 452.
	 */
	private <T extends SupportsContext> long computeSize(NaryIndex<T> theIndex, ToLongFunction<T> theGetCount, ProgressMonitor aProgress) {
		final int aReportInterval = 1024;
		long aPrevReportBulk = 0;
		long aSize = 0;
		try (final CloseableIterator<T> aIter = theIndex.iterator(BackendCache.Disabled)) {
			while (aIter.hasNext()) {
				final T aNext = aIter.next();
				aSize += theGetCount.applyAsLong(aNext);

				// A single count entry can cross several blocks at once; jumping from 0 to 3,000
				// gives bulk 2 and an increment of 2,048.
				final long aReportingBulk = aSize / aReportInterval;

				if (aReportingBulk > aPrevReportBulk) {
					aProgress.increment(aReportInterval * (aReportingBulk - aPrevReportBulk));
					aPrevReportBulk = aReportingBulk;
				}
			}
		}

		aProgress.increment(aSize - aReportInterval * aPrevReportBulk);
		return aSize;
	}

	private boolean isValidTernaryIndex(final NaryIndex<?> theIndex, final long theExpectedSize, ProgressMonitor theProgress) {
		// Each ternary entry is one quad, so the number of entries must equal the index size.
		return computeSize(theIndex, t -> 1L, theProgress) == theExpectedSize;
	}

	private boolean isValidCountIndex(final NaryCountIndex<IndexCount> theIndex, final long theExpectedSize, ProgressMonitor theProgress) {
		// Count indexes store aggregated counts, so the counts summed across entries must equal
		// the index size.
		return computeSize(theIndex, IndexCount::getCount, theProgress) == theExpectedSize;
	}


	/**
	 * Returned by the verify methods and describes the validity of a given
	 * database.
	 */
	public static final class IndexVerifyResult {

		private final String mName;

		private final ImmutableSet<IndexOrder> mValidIndexes;

		private final ImmutableSet<IndexOrder> mInvalidIndexes;

		/**
		 * Dictionary flags: consistent means every entry maps back to its ID, complete means every
		 * ID in the index resolves.
		 */
		private final boolean mDictConsistent, mDictComplete, mStatsValid;

		/**
		 * Arguments are taken positionally: the fourth sets mDictConsistent and the fifth
		 * mDictComplete, in the order verify passes them.
		 */
		private IndexVerifyResult(final String theName, final Iterable<IndexOrder> theValidIndexes, final Iterable<IndexOrder> theInvalidIndexes,
		                          final boolean theDictComplete, final boolean theDictSearchable, final boolean theStatsValid) {
			// Copying into ImmutableSet keeps insertion order and drops duplicates; null iterables
			// fail immediately.
			mValidIndexes = ImmutableSet.copyOf(Preconditions.checkNotNull(theValidIndexes));
			mInvalidIndexes = ImmutableSet.copyOf(Preconditions.checkNotNull(theInvalidIndexes));
			mName = theName;
			mDictConsistent = theDictComplete;
			mDictComplete = theDictSearchable;
			mStatsValid = theStatsValid;
		}

		public Iterable<IndexOrder> invalidIndexes() {
			return mInvalidIndexes;
		}

		public boolean isIndexValid() {
			return mInvalidIndexes.isEmpty();
		}

		public boolean isDictionaryValid() {
			return mDictConsistent && mDictComplete;
		}

		public boolean isDictionaryConsistent() {
			return mDictConsistent;
		}

		public boolean isDictionaryComplete() {
			return mDictComplete;
		}

		public boolean isStatisticsValid() {
			return mStatsValid;
		}

		public boolean isValid() {
			return isIndexValid() && isDictionaryValid() && isStatisticsValid();
		}

		/**
		 * Repair needs a valid ternary order to rebuild from and a complete dictionary to
		 * translate its IDs; consistency is not required.
		 */
		public boolean isRepairable() {
			return mValidIndexes.stream()
			                    .filter(IndexOrders.isTernary())
			                    .findFirst()
			                    .isPresent() && mDictComplete;
		}

		/**
		 * Returns the first ternary order in the valid set's iteration order, which follows the
		 * order the verify tasks finished.
		 */
		public Optional<IndexOrder> findRepairIndex() {
			return mValidIndexes.stream()
			                    .filter(IndexOrders.isTernary())
			                    .findFirst();
		}

		@Override
		public int hashCode() {
			// Covers all six fields, consistent with equals below.
			return Objects.hash(mName, mValidIndexes, mInvalidIndexes, mDictConsistent, mDictComplete, mStatsValid);
		}

		@Override
		public boolean equals(final Object theObject) {
			if (theObject == null) {
				return false;
			}
			else if (theObject == this) {
				return true;
			}
			else if (theObject instanceof IndexVerifyResult) {
				final IndexVerifyResult aResult = (IndexVerifyResult) theObject;
				return mDictConsistent == aResult.mDictConsistent && mDictComplete == aResult.mDictComplete && mStatsValid == aResult.mStatsValid
				       && mName.equals(aResult.mName) && mValidIndexes.equals(aResult.mValidIndexes) && mInvalidIndexes.equals(aResult.mInvalidIndexes);
			}
			else {
				return false;
			}
		}

		@Override
		public String toString() {
			if (isValid()) {
				return String.format("%s is valid", mName);
			}
			// Consistent and complete gives Valid, only consistent gives Incomplete, only complete
			// gives Inconsistent, neither gives Invalid.
			final String aDictionaryState = isDictionaryConsistent() ? isDictionaryComplete() ? "Valid" : "Incomplete" : isDictionaryComplete() ? "Inconsistent" : "Invalid";
			return String.format("%s is not valid.\nValid Indexes:    [ %s ]\nInvalid Indexes:  [ %s ]\nRepair Index:     %s\nDictionary:       %s\nStatistics:       %s\n%s",
			                     mName,
			                     Joiner.on(", ")
			                           .join(mValidIndexes),
			                     Joiner.on(", ")
			                           .join(mInvalidIndexes),
			                     findRepairIndex().orElse(null),
			                     aDictionaryState,
			                     isStatisticsValid() ? "Valid" : "Invalid",
			                     isRepairable() ? "The index can be repaired." : "The index cannot be repaired.");
		}
	}

	/**
	 * Compares readers by ascending version; the constructor reverses it so the newest reader
	 * comes first.
	 */
	private static class VersionComparator implements Comparator<Reader> {
		@Override
		public int compare(Reader o1, Reader o2) {
			return Longs.compare(o1.version(), o2.version());
		}
	}

	/**
	 * Writes default disk metadata named after the directory so the index can be opened, then
	 * reads the data to recover whether literals are canonical and the total size, and writes the
	 * completed metadata. An obsolete-format index keeps the default metadata.
	 */
	private IndexMetadata repairMeta(File theIndexDir) throws IOException, IndexException {
		Metadata aOpts = Metadata.create();

		// Both metadata and format version are set to 4 for the rebuilt file.
		long aIdxVer = 4;

		aOpts.setAll(DiskOptions.defaults());
		aOpts.set(DatabaseOptions.NAME, theIndexDir.getName());

		IndexMetadata aMeta = new IndexMetadata(4, aIdxVer, aOpts);

		// Written before the read below, so read finds a metadata file and does not call
		// repairMeta again.
		IndexMetadata.write((new File(theIndexDir, "index.metadata")).toPath(), aMeta);

		// open the index with the default disk metadata to recover its literal canonicalization and size
		Index aIndex;
		try {
			aIndex = read(theIndexDir, Options.of(INDEX_LIMIT, IndexLimit.UNLIMITED, DrasatorConfiguration.AUTO_UPGRADE, false, DISPLAY_PROGRESS, NO_PROGRESS_OUTPUT));
		}
		catch (ObsoleteConnectableException theE) {
			// When the index cannot be opened as obsolete, the default metadata just written is
			// left as the result.
			return aMeta;
		}

		try {
			long aCount = 0;
			boolean aCanonical = false;

			try (IndexConnection aConnection = aIndex.openConnection()) {
				aConnection.begin();

				try (IndexReader aReader = aConnection.getReader()) {
					// Uses the no-context object order when OSPC exists, otherwise the object
					// order restricted to context -1.
					try (SkippingIterator<UnaryCount> aIterator = (aReader.getOrders().contains(IndexOrder.OSPC)
					                                               ? IteratorBuilder.create(aReader, IndexOrder.O_NOC, IteratorBuilder.CountsRequired.No, BackendCache.Disabled).contexts(ID.ALL_GRAPHS).iterator()
					                                               : IteratorBuilder.create(aReader, IndexOrder.O, IteratorBuilder.CountsRequired.No, BackendCache.Disabled).context(-1L).iterator())) {
						while (aIterator.hasNext()) {
							UnaryCount aEntry = aIterator.next();

							// A single inlined object ID is taken as proof of canonical literals,
							// so the scan stops at the first one.
							if (ValueInliner.isInlined(aEntry.getX())) {
								aCanonical = true;
								break;
							}
						}
					}
				}

				try (IndexReader aContextReader = aConnection.getReader()) {
					// The index size is the sum of the per-context counts.
					try (SkippingIterator<ContextCount> aIterator = aContextReader.getContextIndex().iterator_2()) {
						while (aIterator.hasNext()) {
							ContextCount aEntry = aIterator.next();
							aCount += aEntry.getCount();
						}
					}
				}

				aConnection.commit();
			}

			aOpts.set(IndexOptions.CANONICAL_LITERALS, aCanonical);

			aOpts.set(IndexOptions.INDEX_STRATEGY, IndexStrategy.REDUCED_QUADS);

			aOpts.set(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Disk);

			// A fresh random ID is stored as the last committed transaction.
			aOpts.set(IndexOptions.LAST_COMMITTED_TX, UUID.randomUUID());

			aOpts.set(IndexOptions.PERSIST, true);

			// Long.MAX_VALUE is stored as the statistics update count.
			aOpts.set(IndexOptions.STATS_UPDATE_COUNT, Long.MAX_VALUE);

			aOpts.set(IndexOptions.SIZE, aCount);
		}
		finally {
			aIndex.close();
		}

		// Rebuilt with the recovered options and rewritten over the default file written earlier.
		aMeta = new IndexMetadata(4, aIdxVer, aOpts);

		IndexMetadata.write((new File(theIndexDir, "index.metadata")).toPath(), aMeta);

		return aMeta;
	}
}
