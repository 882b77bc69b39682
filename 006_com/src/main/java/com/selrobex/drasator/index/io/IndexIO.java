package com.selrobex.drasator.index.io;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ByteWriters;
import com.selrobex.common.io.Files2;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.dht.dictionary.HashDictionary;
import com.selrobex.drasator.index.AggregateIndexData;
import com.selrobex.drasator.index.DifferentialIndexManager;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.NaryIndex;
import com.selrobex.drasator.index.NaryIndexType;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.index.disk.DiskDifferentialIndexManager;
import com.selrobex.drasator.index.disk.DiskIndexData;
import com.selrobex.drasator.index.disk.DiskIndexUtils;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.btree.BPlusForest;
import com.selrobex.drasator.index.disk.btree.KeysInfo;
import com.selrobex.drasator.index.disk.compression.QuadCompressors;
import com.selrobex.drasator.index.memory.MemoryMappingDictionary;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.spi.annotations.Disk;
import com.selrobex.drasator.spi.annotations.Memory;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.Backups;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.PeekingIterator;
import com.google.common.collect.Sets;
import com.google.common.io.ByteSink;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.google.common.primitives.Longs;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.openrdf.model.Namespace;
import org.openrdf.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Throwables.propagate;
import static com.google.common.base.Throwables.propagateIfPossible;
import static java.lang.String.format;

/**
 * The default manager for dealing with on-disk reading and writing of Drasator indexes.  {@link IndexIO} handles the work
 * of inspecting available readers and options and choosing the appropriate reader to read an index.  It also provides
 * utility methods for working with on-disk indexes, such as copying, moving, etc.
 */
@Singleton
public final class IndexIO {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexIO.class);

	/**
	 * The common name used in the Drasator index for index configuration and metadata
	 */
	public static final String INDEX_METADATA = "index.metadata";

	private final List<Reader> mDiskReaders;
	private final List<Reader> mMemReaders;
	private final IndexBulkLoaderFactory mFactory;
	private final Provider<IndexLimit> mLimit;

	@Inject
	IndexIO(@Memory Set<Reader> theMemReaders,
	        @Disk Set<Reader> theDiskReaders,
	        IndexBulkLoaderFactory theFactory,
	        Provider<IndexLimit> theLimit) {
		// Readers are sorted newest version first, so index 0 of each list is the current reader.
		// Older readers are consulted only when read is asked to try them, as migrate does.
		Ordering<Reader> aOrder = Ordering.from(new VersionComparator()).reverse();
		mMemReaders = aOrder.sortedCopy(theMemReaders);
		mDiskReaders = aOrder.sortedCopy(theDiskReaders);

		mFactory = theFactory;
		mLimit = theLimit;
	}

	/**
	 * Load an index from the directory {@code theFile}
	 *
	 * @param theFile the location of the index
	 * @return a non-null index
	 * @throws IndexException if there is a problem reading the index
	 * @throws IOException    if there is a problem reading the index
	 */
	public Index read(final File theFile) throws IOException, IndexException {
		return read(theFile, false, mLimit.get());
	}

	/**
	 * Load an index from the directory {@code theFile}.  This will read the index without an index limit
	 *
	 * @param theFile the location of the index
	 * @return a non-null index
	 * @throws IndexException if there is a problem reading the index
	 * @throws IOException    if there is a problem reading the index
	 */
	public Index readSystemIndex(final File theFile) throws IOException, IndexException {
		return read(theFile, false, IndexLimit.UNLIMITED);
	}

	/**
	 * Common read path. It needs a directory containing index.metadata and a reader that accepts
	 * the stored format version. The limit is passed through to the reader unchanged.
	 */
	private Index read(final File theFile, boolean theTryOldReaders, IndexLimit theLimit)
			throws IOException, IndexException {

		if (!theFile.isDirectory()) {
			throw new IndexException(format("File (%s) is not a directory, could not find an index at this location", theFile));
		}

		final File aMetaFile = new File(theFile, INDEX_METADATA);

		if (!aMetaFile.exists()) {
			throw new IndexException("Directory is missing index metadata information, or it is malformed.  "
			                         + "Try using the command line migrate utility to update your index to an "
			                         + "appropriate version.  See 'drasator help migrate' for more information on "
			                         + "the migration utility.");
		}

		final IndexMetadata aMeta = IndexMetadata.read(aMetaFile);

		// first try and migrate this to the latest version
		if (aMeta.getMetadataVersion() < 4) {
			try {
				File aTmp = File.createTempFile("metadata", ".tmp");
				OutputStream aOut = new FileOutputStream(aTmp);
				aMeta.write(aOut);
				aOut.flush();
				aOut.close();

				Files.copy(aTmp, aMetaFile);
				// If the temp file cannot be removed now, it is removed when the JVM exits.
				if (!aTmp.delete()) {
					aTmp.deleteOnExit();
				}
			}
			catch (IOException e) {
				LOGGER.warn("Automatic migration of index metadata failed.  We'll try again the next time this index is loaded");
			}
		}

		Reader aReader = null;
		// Both lists are read at index 0 before the index type is checked, so reading either kind
		// of index needs at least one memory reader and one disk reader.
		final Reader aCurrMemReader = mMemReaders.get(0);
		final Reader aCurrDiskReader = mDiskReaders.get(0);
		if (aMeta.isMemory()) {
			if (aCurrMemReader.canRead(aMeta.getIndexFormatVersion())) {
				aReader = aCurrMemReader;
			}
			else {

				// Without this flag, an index whose format the newest reader cannot read fails
				// below rather than being opened by an older reader.
				if (theTryOldReaders) {
					for (int i = 1; i < mMemReaders.size(); i++) {
						if (mMemReaders.get(i).canRead(aMeta.getIndexFormatVersion())) {
							aReader = mMemReaders.get(i);
							break;
						}
					}
				}
			}
		}
		else if (aMeta.isDisk()) {
			if (aCurrDiskReader.canRead(aMeta.getIndexFormatVersion())) {
				aReader = aCurrDiskReader;
			}
			else {
				if (theTryOldReaders) {
					for (int i = 1; i < mDiskReaders.size(); i++) {
						if (mDiskReaders.get(i).canRead(aMeta.getIndexFormatVersion())) {
							aReader = mDiskReaders.get(i);
							break;
						}
					}
				}
			}
		}

		// This is also reached when the metadata is neither memory nor disk.
		if (aReader == null) {
			throw new IndexException("Directory appears to contain a valid index, but an appropriate reader could not "
			                         + "be found for the index type or version.  Try using the command line migrate "
			                         + "utility to update your index to an appropriate version.  See 'drasator help "
			                         + "migrate' for more information on the migration utility.");
		}

		return aReader.read(theFile, theLimit);
	}

	/**
	 * Migrate an index to the current version
	 *
	 * @param theIndexDir the on-disk location of the index to migrate
	 * @return {@code true} if a migration was attempted
	 * @throws IOException    if there is a problem reading or writing the index data
	 * @throws IndexException if there is a problem migrating the index
	 */
	public boolean migrate(File theIndexDir)
			throws IOException, IndexException {

		File aDataDir = IndexUtils.getDataDir(theIndexDir);
		File aMetaFile = new File(theIndexDir, INDEX_METADATA);

		boolean aCleanUpMetadata = false;
		IndexMetadata meta;
		Index aIndexToMigrate = null;
		// No metadata file means the old layout, with files under a "data" subdirectory. Temporary
		// metadata is written there, using the old disk defaults and format version 0, so the
		// version-0 disk reader can open it. It is deleted again right after the read.
		if (!aMetaFile.exists()) {
			aCleanUpMetadata = true;
			// no metadata: expect an old disk index keeping its files in a data directory
			aDataDir = new File(theIndexDir, "data");
			aMetaFile = new File(aDataDir, INDEX_METADATA);
			// Both pages.0 and keys.0 must be present. Otherwise the directory is taken to be a
			// persisted memory index, which cannot be migrated.
			if (!new File(aDataDir, "pages.0").exists() || !new File(aDataDir, "keys.0").exists()) {
				throw new IndexException("No metadata found and the existing index appears to be a persisted memory "
				                         + "index. We are unable to migrate this index.  You will need to re-create "
				                         + "from scratch.");
			}


			OutputStream aMetaOut = new FileOutputStream(aMetaFile);
			Metadata aOldOpts = DiskOptions.diskDefault(theIndexDir.getName(), theIndexDir);

			// default options of the old disk format
			aOldOpts.set(DiskOptions.PAGESIZE, 8192);
			aOldOpts.set(DiskOptions.FILESIZE, 33554432L);
			aOldOpts.set(DiskOptions.DICTIONARY_TYPE, (byte) 0x00);

			// write temporary metadata with index format version 0
			meta = new IndexMetadata(0L, aOldOpts);
			meta.write(aMetaOut);
			aMetaOut.close();
		}
		else {
			meta = IndexMetadata.read(aMetaFile);
		}

		// nothing to migrate if the index already has the version of the current reader
		if (meta.isMemory() && !mMemReaders.isEmpty() && mMemReaders.get(0).version() == meta.getIndexFormatVersion() ||
		    meta.isDisk() && !mDiskReaders.isEmpty() && mDiskReaders.get(0).version() == meta.getIndexFormatVersion()) {
			return false;
		}

		try {
			// Old readers are allowed here because the whole point is to open an out-of-date
			// format.
			aIndexToMigrate = read(aDataDir, true, mLimit.get());
		}
		finally {
			// remove the temporary metadata written above
			if (aCleanUpMetadata) {
				aMetaFile.delete();
			}
		}

		File aNewIndex = Files.createTempDir();

		Metadata aOpts = meta == null ? Metadata.create() : meta.getOptions();
		// In the no-metadata case the temporary metadata file was just deleted, so !exists() holds
		// and the old index is rebuilt as a disk index.
		boolean isDisk = meta.isDisk() || !aMetaFile.exists();
		if (isDisk) {
			// Only a disk loader writes files, and it builds into the new temp directory. That
			// directory is moved over theIndexDir at the end.
			aOpts.set(IndexOptions.HOME, aNewIndex);
		}
		// Migration is unlimited, so an index larger than the configured limit can still be
		// migrated.
		aOpts.set(IndexLimit.KEY, IndexLimit.UNLIMITED);

		PrintStream aProgress = System.out;
		aOpts.set(IndexOptions.BULK_LOADER_OUTPUT, aProgress);

		IndexBulkLoader aLoader = isDisk ? mFactory.createDiskIndexBulkLoader(aOpts) : mFactory.createMemIndexBulkLoader(aOpts);

		IndexConnection aConn = aIndexToMigrate.openConnection();

		try {
			IndexReader aReader = aConn.getReader();
			long aMaxProgress = aReader.size();
			// Large inputs (over 1,000,000 quads) report every 1%, smaller ones every 10%.
			ProgressMonitor aMonitor = ProgressMonitor.builder("Reading index")
			                                          .maxProgress(aMaxProgress)
			                                          .output(aProgress)
			                                          .reportIntervalPercent(aMaxProgress > 1_000_000 ? 1 : 10)
			                                          .build();

			BufferList<Quad> aList = BufferLists.fixed(DiskOptions.bulkLoadingBucketSize(aOpts));

			MappingDictionary aReaderDict = aReader.getMappings();
			MappingDictionaryBuilder aLoaderDict = aLoader.getMappings();

			// Each ID is turned back into its value and mapped through the new dictionary, because
			// the new index may assign different IDs to the same values.
			for (Quad aQuad : aReader.getTernaryIndex(IndexOrder.SPO)) {
				Value s = aReaderDict.getValue(aQuad.getX(), false);
				Value p = aReaderDict.getValue(aQuad.getY(), false);
				Value o = aReaderDict.getValue(aQuad.getZ(), false);
				// A context of -1 marks a quad with no context. It is carried over as -1 rather
				// than looked up.
				Value c = aQuad.getContext() == -1L ? null : aReaderDict.getValue(aQuad.getContext(), false);

				long x = aLoaderDict.map(s);
				long y = aLoaderDict.map(p);
				long z = aLoaderDict.map(o);
				long ctx = c == null ? -1L : aLoaderDict.map(c);
				// A true result from add hands the buffered batch to the loader. The partial batch
				// left over is passed after the loop.
				if (aList.add(Quads.create(x, y, z, ctx))) {
					aMonitor.increment(aList.size());
					aLoader.add(aList);
				}
			}

			if (aList.size() > 0) {
				aLoader.add(aList);
			}

			aMonitor.stop();

			final Index aIndex = aLoader.build();

			IndexConnection aNewConn = aIndex.openConnection();
			try {
				long aNewSize = aNewConn.getReader().size();
				// A migrated index whose quad count differs from the source is rejected before the
				// old index is touched. The new index and its connection are closed either way.
				if (aNewSize != aReader.size()) {
					throw new IndexException(format("Size of migrated index size of %s did not match expected value of %s", aNewSize, aReader.size()));
				}
			}
			finally {
				aNewConn.close();
				aIndex.close();
			}
		}
		finally {
			aConn.close();
			IndexUtils.closeQuietly(aIndexToMigrate);
		}

		// The old index is first copied to a temp location and then deleted. If that fails, the
		// migrated index stays in its temp directory and the original is not replaced.
		File aTempLoc = Files.createTempDir();

		try {
			FileUtils.copyDirectory(theIndexDir, aTempLoc);
			FileUtils.forceDelete(theIndexDir);
		}
		catch (IOException ex) {
			throw new IndexException("Copy of index was created, but could not move the existing index.", ex);
		}

		try {

			FileUtils.moveDirectory(aNewIndex, theIndexDir);

			IndexMetadata m = IndexMetadata.read(new File(theIndexDir, INDEX_METADATA));
			// HOME still points at the temp directory the index was built in, so it is reset to
			// the final location.
			m.getOptions().set(IndexOptions.HOME, theIndexDir);
			OutputStream aMetaOut = new FileOutputStream(new File(theIndexDir, INDEX_METADATA));
			try {
				m.write(aMetaOut);
			}
			finally {
				aMetaOut.close();
			}

		}
		catch (IOException e) {
			// If moving the new index into place fails, the old copy is moved back so migration
			// can be attempted again.
			try {
				FileUtils.moveDirectory(aTempLoc, theIndexDir);
				throw new IndexException("Could not move migrated index into location of previous index.  "
				                         + "However, previous index was successfully restored, so you may try to migrate again.");
			}
			catch (IOException e1) {
				throw new IndexException("Could not move migrated index into location of previous index, and "
				                         + "moving previous index back into place also failed. We might have just erased "
				                         + "your data by accident, we're sorry.  The temporary location of the old index "
				                         + "is '" + aTempLoc + "', "
				                         + "if you try and move that directory back into place at '" + theIndexDir + "' "
				                         + "you may be able to re-attempt migration. "
				                         + "Sorry about that, but the dog got hungry, nom nom nom.");
			}
		}

		// The saved copy of the old index is removed only after the new one is in place.
		FileUtils.forceDelete(aTempLoc);

		return true;
	}

	/**
	 * Copy an index from {@code theIndexToCopy} to {@code theDestination}
	 *
	 * @param theIndexToCopy the on-disk location of an index to copy
	 * @param theDestination the location to write the copied index
	 * @throws IndexException if there is an error copying the index
	 * @throws IOException    if there is an error copying the index
	 */
	public void copy(final File theIndexToCopy, final File theDestination) throws IndexException, IOException {

		if (!theIndexToCopy.exists()) {
			throw new IndexException("Index to copy does not exist");
		}

		// The destination may already exist only if it is empty.
		if (theDestination.exists() && theDestination.listFiles().length > 0) {
			throw new IndexException("Index location to copy to already exists.");
		}

		if (!theDestination.exists() && !theDestination.mkdir()) {
			throw new IOException("Could not create destination directory!");
		}

		Files2.copyDirectory(theIndexToCopy, theDestination);

		File aMetaFile = new File(theDestination, INDEX_METADATA);

		IndexMetadata meta = IndexMetadata.read(aMetaFile);

		// The copied index takes its name from the destination directory, and its HOME is pointed
		// there, so the copy no longer refers to the source.
		meta.getOptions().set(DatabaseOptions.NAME, theDestination.getName());
		meta.getOptions().set(IndexOptions.HOME, theDestination);


		FileOutputStream aOut = new FileOutputStream(aMetaFile);

		try {
			meta.write(aOut);
			aOut.flush();
		}
		finally {
			aOut.close();
		}
	}

	/**
	 * "Move" the index in {@code theIndexFile} into the location {@code theNewIndex}.
	 *
	 * @param theIndexFile a location of an on-disk index to move
	 * @param theNewIndex  the new location of the index
	 * @throws IndexException if there is a problem moving the index
	 * @throws IOException    if there is a problem moving the index
	 */
	public void move(File theIndexFile, File theNewIndex) throws IndexException, IOException {
		// Copy-then-delete, so the source is removed only after the copy and its metadata rewrite
		// succeed.
		copy(theIndexFile, theNewIndex);
		FileUtils.forceDelete(theIndexFile);
	}

	/**
	 * Rename the index found in {@code theIndexFile} to use the name {@code theNewName}.
	 *
	 * @param theIndexFile the location of the index to rename
	 * @param theNewName   the new name to give the index
	 * @throws IndexException if there is a problem renaming the index
	 * @throws IOException    if there is a problem renaming the index
	 */
	public void rename(File theIndexFile, String theNewName) throws IndexException, IOException {
		// Renaming is a copy into a sibling directory named theNewName. The index name follows the
		// directory name through copy.
		copy(theIndexFile, new File(theIndexFile.getParentFile(), theNewName));
		FileUtils.forceDelete(theIndexFile);
	}

	private static final InfoProperty<Long> BACKUP_DICT_SIZE = MetaProperty.info("backup.dict.size", Long.class).build();

	/**
	 * Write a backup of {@code theIndex} to {@code theFile}
	 *
	 * @param theIndex the index to backup
	 * @param theFile  the backup location
	 * @return the created backup
	 * @throws IndexException if there is a problem writing the index to a backup
	 * @throws IOException    if there is a problem reading the index or writing the new backup
	 */
	public Backup backup(final Index theIndex, final File theFile) throws IndexException, IOException {
		Backup.BackupSink aSink = Backups.toDirectory(theFile);
		backup(theIndex, aSink);
		return aSink.createBackup();
	}

	/**
	 * Backup the contents of {@code theIndex} to the {@code theDestination} {@link com.selrobex.drasator.util.backup.Backup.BackupSink}.
	 *
	 * @param theIndex       the index to backup
	 * @param theDestination the backup sink
	 * @throws java.io.IOException    if there is a problem reading the index or writing the backup
	 */
	public void backup(final Index theIndex, final Backup.BackupSink theDestination) throws IndexException, IOException {
		checkNotNull(theIndex, "Index cannot be null");
		checkNotNull(theDestination, "Backup destination cannot be null");
		// Disk indexes of format version 1 or lower are refused. Memory indexes are accepted at
		// any version.
		checkArgument(!IndexOptions.isDisk(theIndex.getOptions()) || theIndex.getVersion() > 1L, "The index format is old and cannot be backed up. "
		                                                                                         + "Please migrate the database to the latest version using 'migrate' command.");

		final Closer aCloser = Closer.create();
		// index.bk holds raw compressed quads and dict.bk is gzipped. The names must match those
		// read by restore and the BACKUP_* constants.
		final OutputStream aIdxOut = aCloser.register(theDestination.get("index.bk").openBufferedStream());
		final OutputStream aDictOut = aCloser.register(GZIPByteSink.create(theDestination.get("dict.bk")).openBufferedStream());

		IndexConnection aConn = null;

		try {
			aConn = theIndex.openConnection();

			LOGGER.debug("Backing up database {}", theIndex.getName());

			final IndexReader aReader = aConn.getReader();
			final MappingDictionary aDict = aReader.getMappings();

			// Both backup tasks advance the same monitor, so its maximum counts quads plus
			// dictionary entries.
			final long aMaxProgress = aReader.size() + aDict.size();

			PrintStream aProgress = theIndex.getOptions().get(IndexOptions.BULK_LOADER_OUTPUT);
			final ProgressMonitor aMonitor = aProgress == null
			                                 ? ProgressMonitor.silent()
			                                 : ProgressMonitor.builder("Backing up")
			                                                  .maxProgress(aMaxProgress)
			                                                  .output(aProgress)
			                                                  .reportIntervalPercent(aMaxProgress > 1_000_000 ? 1 : 10)
			                                                  .build();

			// The dictionary entry count is stored in the backup metadata. The dictionary stream
			// has no terminator, and restore reads exactly this many entries.
			Backups.backup(theIndex.getOptions().copy().set(BACKUP_DICT_SIZE, aDict.size()), theDestination.get("metadata.bk"));

			final Callable<Void> aBackupIndex = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					Stopwatch aWatch = Stopwatch.createStarted();

					// Note: Need to store an ordering of the index
					// since we compress with the deltas
					IndexOrder aIndexOrder = IndexOrder.SPOC;
					ObjectWriter<Quad> aWriter = QuadCompressors.sorted(aIndexOrder).writer(ByteWriters.asByteWriter(aIdxOut));

					for (Quad aQuad : aReader.getTernaryIndex(aIndexOrder)) {
						aWriter.write(aQuad);
						aMonitor.increment(1);
					}

					aWriter.flush();

					LOGGER.debug("Finished backing up triples in {}", aWatch);

					return null;
				}
			};

			final Callable<Void> aBackupDict = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					Stopwatch aWatch = Stopwatch.createStarted();

					ByteWriter aByteWriter = ByteWriters.asByteWriter(aDictOut);

					Iterator<ObjectLongCursor<Value>> aEntries = aDict.entries();

					while (aEntries.hasNext()) {
						ObjectLongCursor<Value> aCursor = aEntries.next();
						// Each dictionary entry is an 8-byte ID followed by the value.
						// RestoreDictionary reads the same layout.
						aByteWriter.writeLong(aCursor.value);
						MemoryMappingDictionary.ValueIO.write(aCursor.key, aByteWriter);
						aMonitor.increment(1);
					}

					LOGGER.debug("Finished backing up dictionary in {}", aWatch);

					return null;
				}
			};

			// Index and dictionary are written concurrently to separate streams. This blocks until
			// both tasks finish.
			ExecutionGroup.concurrent(DrasatorExecutor.get()).add(aBackupIndex).add(aBackupDict).executeAndWait();

			aMonitor.stop();
		}
		catch (Exception e) {
			LOGGER.error("Error in creating backup", e);
			propagateIfPossible(e, IndexException.class, IOException.class);
			throw propagate(e);
		}
		finally {

			// close the connection and the backup streams
			IndexUtils.closeQuietly(aConn);
			// The gzip stream writes its trailer only when closed, so dict.bk is complete only
			// after the closer runs.
			aCloser.close();

		}
	}

	/**
	 * Restore an index from a {@code theBackup}.
	 *
	 * @param theBackup the backup to restore.
	 * @return the restored index.
	 * @throws IndexException if there is a problem restoring the index
	 * @throws IOException    if there is a problem reading or writing data during the restoration process
	 */
	public Index restore(final Backup theBackup) throws IndexException, IOException {
		// With no directory given, HOME comes from the backed-up metadata.
		return restore(theBackup, null, new PrintStream(ByteStreams.nullOutputStream()));
	}

	/**
	 * Restore an index from a {@code theBackup} and put it into {@code theIndexDir}.
	 *
	 * @param theBackup         the backup to restore.
	 * @param theIndexDir       the location of the restored index
	 * @param theProgressOutput a PrintStream that any progress updates should be sent to, can be {@code null} for no reporting
	 * @return the restored index.
	 * @throws IndexException if there is a problem restoring the index
	 * @throws IOException    if there is a problem reading or writing data during the restoration process
	 */
	public Index restore(final Backup theBackup, final File theIndexDir, final PrintStream theProgressOutput) throws IndexException, IOException {

		checkNotNull(theBackup, "Backup location cannot be null");

		Closer aCloser = Closer.create();

		try {
			ByteSource aDictBackup = GZIPByteSource.create(theBackup.get("dict.bk"));
			ByteSource aIndexBackup = theBackup.get("index.bk");


			final Metadata aMeta = Backups.restore(theBackup.get("metadata.bk"));
			if (theIndexDir != null) {
				aMeta.set(IndexOptions.HOME, theIndexDir);
			}

			LOGGER.debug("Restoring database {}", IndexOptions.name(aMeta));

			// A progress output already present in the backup metadata is kept. Otherwise a null
			// theProgressOutput discards progress.
			if (!aMeta.contains(IndexOptions.BULK_LOADER_OUTPUT)) {
				aMeta.set(IndexOptions.BULK_LOADER_OUTPUT, new PrintStream(theProgressOutput != null
				                                                           ? theProgressOutput
				                                                           : ByteStreams.nullOutputStream()));
			}

			// The index limit comes from the current configuration, not from the backup.
			aMeta.set(IndexLimit.KEY, mLimit.get());
			aMeta.set(HashDictionary.CREATE_MODE, HashDictionary.CreateMode.RESTORE);

			IndexBulkLoader aLoader;
			if (IndexOptions.isMemory(aMeta)) {
				aLoader = mFactory.createMemIndexBulkLoader(aMeta);
			}
			else {
				aLoader = mFactory.createDiskIndexBulkLoader(aMeta);
			}

			ByteReader aIndexInput = ByteReaders.of(aCloser.register(aIndexBackup.openBufferedStream()), aIndexBackup.size());

			ByteReader aDictInput = ByteReaders.of(aCloser.register(aDictBackup.openBufferedStream()));

			// Quads and dictionary are loaded concurrently into the same loader. The index is
			// built only after both finish.
			ExecutionGroup.concurrent(DrasatorExecutor.get())
			              .add(new RestoreIndex(aIndexInput, aLoader))
			              .add(new RestoreDictionary(aDictInput, aMeta, aLoader))
			              .executeAndWait();

			return aLoader.build();
		}
		catch (Exception e) {
			LOGGER.error("Error in restoring from backup", e);
			Throwables.propagateIfPossible(e, IndexException.class, IOException.class);
			// Exceptions that are neither IndexException nor IOException are wrapped in an
			// IndexException.
			throw new IndexException(e);
		}
		finally {
			aCloser.close();
		}
	}

	/**
	 * Streams the SPOC-ordered quads from index.bk into the loader unchanged, without remapping
	 * IDs. This relies on the dictionary being restored with its original IDs.
	 */
	private static class RestoreIndex implements Callable<Void> {

		// The Bulk Loader
		private final IndexBulkLoader aLoader;

		// The Byte Input
		private final ByteReader mIndexBytes;

		public RestoreIndex(ByteReader theIndexBytes, IndexBulkLoader theLoader) {
			aLoader = theLoader;
			mIndexBytes = theIndexBytes;
		}

		@Override
		public Void call() throws Exception {
			final Metadata aMeta = aLoader.getOptions();
			// The stored index size serves only as the maximum for progress reporting.
			long aIndexSize = aMeta.get(IndexOptions.SIZE);

			PrintStream aProgress = aMeta.get(IndexOptions.BULK_LOADER_OUTPUT);
			ProgressMonitor aMonitor = aProgress == null
			                           ? ProgressMonitor.silent()
			                           : ProgressMonitor.builder("Reading Index")
			                                            .maxProgress(aIndexSize)
			                                            .output(aProgress)
			                                            .reportIntervalPercent(aIndexSize > 1_000_000 ? 1 : 10)
			                                            .build();
			final PeekingIterator<Quad> aIter = QuadCompressors.sorted(IndexOrder.SPOC)
			                                                   .decompressLazy(mIndexBytes);


			// Buffer the adds and drain
			BufferList<Quad> aList = BufferLists.fixed(DiskOptions.bulkLoadingBucketSize(aMeta));

			// Index is written in SPOC order
			while (aIter.hasNext()) {
				Quad aQuad = aIter.next();

				if (aList.add(aQuad)) {
					aMonitor.increment(aList.size());
					aLoader.add(aList);
				}
			}

			if (!aList.isEmpty()) {
				aLoader.add(aList);
			}

			aMonitor.stop();

			return null;
		}
	}

	/**
	 * Restores namespaces and then the ID-to-value entries written by backup.
	 */
	private static class RestoreDictionary implements Callable<Void> {

		final private ByteReader aReader;

		private final Metadata aMeta;

		// The Index Loader
		private final IndexBulkLoader aLoader;

		public RestoreDictionary(ByteReader aDictInput, Metadata theMeta, IndexBulkLoader aLoader) {
			aReader = aDictInput;
			aMeta = theMeta;
			this.aLoader = aLoader;
		}

		@Override
		public Void call() throws Exception {
			Stopwatch aWatch = Stopwatch.createStarted();
			final MappingDictionaryBuilder aDictionaryBuilder = aLoader.getMappings();
			if (aMeta.contains(DatabaseOptions.NAMESPACES)) {
				for (Namespace aNS : aMeta.get(DatabaseOptions.NAMESPACES)) {
					aLoader.addNamespace(aNS.getPrefix(), aNS.getName());
				}
			}

			// The count is removed so it does not stay in the restored index options. A count of 0
			// reads nothing.
			final long aDictSize = aMeta.remove(BACKUP_DICT_SIZE);
			for (long i = 0; i < aDictSize; i++) {
				long aId = aReader.readLong();
				Value aValue = MemoryMappingDictionary.ValueIO.read(aReader);

				// The explicit ID keeps each value under the ID it had at backup time, which the
				// restored quads refer to.
				aDictionaryBuilder.map(aValue, aId);
			}
			LOGGER.debug("Restored dictionary in {}", aWatch);
			return null;
		}
	}

	/**
	 * Repair an index which is corrupted
	 *
	 * @param theIndexDir the location for the on-disk index
	 * @return {@code true} if the index was repaired
	 * @throws IOException    if there is a problem repairing the index
	 * @throws IndexException if there is a problem repairing the index
	 */
	public boolean repair(File theIndexDir) throws IndexException, IOException {

		if (!theIndexDir.exists()) {
			throw new FileNotFoundException("The index directory does not exist");
		}

		if (!theIndexDir.isDirectory()) {
			throw new IndexException("File is not a directory, could not find an index at this location");
		}

		System.out.println("Trying to repair " + theIndexDir.getName() + " database, this might take a while depending on database size.");

		String aSuccessMsg = "Database " + theIndexDir.getName() + " repaired successfully.";

		// The index is read unlimited so that any index can be checked and repaired regardless of
		// the configured limit.
		Index aIndex = readSystemIndex(theIndexDir);

		IndexVerifyResult aResult;

		try {
			// first repair the page managers, then see if things are valid
			boolean aRepaired = repairPageManager(aIndex);
			aResult = verify(aIndex);
			if (aResult.isValid()) {
				if (!aRepaired) {
					System.out.println("No errors detected, aborting repair.");
				}
				else {
					System.out.println(aSuccessMsg);
				}
				return aRepaired;
			}
		}
		finally {
			// The index is closed before any rebuild, which reopens it from disk.
			IndexUtils.closeQuietly(aIndex);
		}

		// A rebuild needs at least one valid ternary order and a valid dictionary.
		if (!aResult.isRepairable()) {
			LOGGER.warn("Index cannot be repaired, result was {}", aResult);
			throw new IndexException("Index cannot be repaired!");
		}

		Optional<IndexOrder> aOptional = aResult.findRepairIndex();
		if (!aOptional.isPresent()) {
			LOGGER.warn("Index cannot be repaired, result was {}", aResult);
			throw new IndexException("Index appears to be repairable, but a repair index could not be found.");
		}

		IndexOrder aOrder = aOptional.get();

		// found an index to copy from, so time to copy the good index to a temp location
		File aBackup = Files.createTempDir();
		try {
			Index aIndexToCopy = readSystemIndex(theIndexDir);

			Metadata aIndexOptions = aIndexToCopy.getOptions().copy();
			aIndexOptions.set(IndexLimit.KEY, mLimit.get());
			aIndexOptions.set(IndexOptions.HOME, aBackup);
			// The differential index size is not carried over into the rebuilt index.
			aIndexOptions.remove(IndexOptions.DIFF_INDEX_SIZE);

			IndexBulkLoader aLoader = null;
			if (IndexOptions.isDisk(aIndexOptions)) {
				aLoader = mFactory.createDiskIndexBulkLoader(aIndexOptions);
			}
			else {
				aLoader = mFactory.createMemIndexBulkLoader(aIndexOptions);
			}

			IndexConnection aConn = aIndexToCopy.openConnection();
			try {
				IndexReader aReader = aConn.getReader();
				for (Quad aQuad : aReader.getTernaryIndex(aOrder)) {
					Value s = aReader.getMappings().getValue(aQuad.getX()),
							p = aReader.getMappings().getValue(aQuad.getY()),
							o = aReader.getMappings().getValue(aQuad.getZ()),
							c = aQuad.getContext() == -1L ? null : aReader.getMappings().getValue(aQuad.getContext());

					long x = aLoader.getMappings().map(s),
							y = aLoader.getMappings().map(p),
							z = aLoader.getMappings().map(o),
							ctx = c == null ? -1L : aLoader.getMappings().map(c);

					aLoader.add(x, y, z, ctx);
				}

			}
			finally {
				IndexUtils.closeQuietly(aConn);
				aIndexToCopy.close();
			}

			aIndex = aLoader.build();

			try {
				// The rebuilt index must itself verify before it replaces the original.
				if (!verify(aIndex).isValid()) {
					LOGGER.warn("Successfully built a new index, but the copy appears to also require repair");
					throw new IndexException("Repair operation failed");
				}
			}
			finally {
				aIndex.close();
			}

			// The original directory is deleted only after the rebuilt index verified.
			FileUtils.forceDelete(theIndexDir);
			FileUtils.moveDirectory(aBackup, theIndexDir);

			IndexMetadata aMeta = IndexMetadata.read(new File(theIndexDir, INDEX_METADATA));
			aMeta.getOptions().set(IndexOptions.HOME, theIndexDir);
			OutputStream aMetaOut = new FileOutputStream(new File(theIndexDir, INDEX_METADATA));
			try {
				aMeta.write(aMetaOut);
			}
			finally {
				aMetaOut.close();
			}

			System.out.println(aSuccessMsg);
			return true;
		}
		finally {
			// After a successful move the temp directory no longer exists. On failure it is
			// removed here.
			if (aBackup.exists()) {
				FileUtils.forceDelete(aBackup);
			}
		}
	}

	/**
	 * The first step of the repair: repairs the page managers of a disk index.  Returns {@code true} if anything
	 * was repaired; failures are logged and reported as {@code false}.
	 */
	private boolean repairPageManager(Index theIndex) {
		// Only disk indexes have page managers to repair. Memory indexes return false.
		if (theIndex.getOptions().get(IndexOptions.INDEX_TYPE) != IndexOptions.IndexType.Disk) {
			return false;
		}

		try {
			boolean aRepaired = false;

			IndexData theData = theIndex.getData();
			Iterable<IndexOrder> aOrders = theData.getOrders();

			// For an aggregate index, the add and remove forests of the differential manager are
			// repaired first, and then the base data underneath.
			if (theData instanceof AggregateIndexData) {
				DifferentialIndexManager aManager = ((AggregateIndexData) theData).getDifferentialIndexManager();

				if (aManager instanceof DiskDifferentialIndexManager) {
					BPlusForest aForest = ((DiskDifferentialIndexManager) aManager).getForest();

					aRepaired |= repairForest(aForest, aOrders, NaryIndexType.DIFF_ADD, NaryIndexType.DIFF_REM);
				}

				theData = ((AggregateIndexData) theData).getBaseData();
			}

			if (theData instanceof DiskIndexData) {
				BPlusForest aForest = ((DiskIndexData) theData).getForest();

				aRepaired |= repairForest(aForest, aOrders, NaryIndexType.BASE);
			}

			return aRepaired;
		}
		catch (Exception e) {
			LOGGER.warn("Repairing page manager failed, will continue with full repair: {}", e.getMessage());
			return false;
		}
	}

	/**
	 * Repairs the pages of the forest using the highest page referenced by the keys of the given index types and orders.
	 */
	private boolean repairForest(BPlusForest theForest, Iterable<IndexOrder> theOrders, NaryIndexType... theTypes) throws IOException {

		// Stays -1 if no key set references a page. The highest page referenced by any key set,
		// across all given types and orders, is handed to the page repair.
		long aMaxPage = -1;
		LOGGER.debug("Repairing {}", theForest);
		PageManager aKeys = theForest.getKeys();

		for (NaryIndexType aIndexType : theTypes) {

			for (IndexOrder aOrder : theOrders) {
				KeysInfo<?> aKeysInfo = DiskIndexUtils.getKeysIO(aKeys, aOrder, aIndexType).read();

				LongIterator aPages = aKeysInfo.getPages();
				while (aPages.hasNext()) {
					aMaxPage = Math.max(aMaxPage, aPages.next());
				}
			}
		}

		LOGGER.debug("Max page: {}", aMaxPage);
		return theForest.getPages().repair(aMaxPage);
	}

	/**
	 * Verifies that an on-disk index does not have any problems.
	 * <p/>
	 * This does no repairing, it only report on problems.
	 *
	 * @param theFile the location of an on-disk index to verify.
	 * @return an {@link IndexIO.IndexVerifyResult}
	 * @throws IOException    if there is a problem reading the index
	 * @throws IndexException if there is a problem dealing with the index data
	 */
	public IndexVerifyResult verify(final File theFile) throws IOException, IndexException {
		Index aIndex = readSystemIndex(theFile);
		try {
			return verify(aIndex);
		}
		finally {
			IndexUtils.closeQuietly(aIndex);
		}
	}

	/**
	 * Reports problems only. Each order of the index strategy is counted by full iteration.
	 * Ternary orders must match the index size, and other orders must match the size they report
	 * themselves. Any RuntimeException while counting marks that order malformed.
	 */
	private IndexVerifyResult verify(final Index theIndex) throws IndexException {


		final Set<IndexOrder> aMalformedIndexes = Sets.newHashSet();
		final Set<IndexOrder> aValidIndexes = Sets.newHashSet();

		long aExpectedSize = theIndex.size();

		IndexConnection aConn = theIndex.openConnection();
		IndexReader aReader = aConn.getReader();
		try {
			for (IndexOrder aOrder : theIndex.getOptions().get(IndexOptions.INDEX_STRATEGY).getOrders()) {
				NaryIndex<?> aIndex = IndexUtils.getNaryIndex(aReader, aOrder);
				try {
					long aSize = size(aIndex);
					long aCheckSize = aOrder.isTernary() ? aExpectedSize : aIndex.size();
					if (aSize != aCheckSize) {
						aMalformedIndexes.add(aOrder);
						continue;
					}
					else {
						aValidIndexes.add(aOrder);
					}
				}
				catch (RuntimeException e) {
					LOGGER.debug("Malformed index " + aOrder, e);
					aMalformedIndexes.add(aOrder);
				}
			}
		}
		finally {
			IndexUtils.closeQuietly(aReader);
			IndexUtils.closeQuietly(aConn);
		}


		boolean aStatsValid = true;
		try {
			// trigger the load of the statistics.
			theIndex.getStatistics().getPropertyStatistics();
			theIndex.getStatistics().getObjectStatistics();
		}
		catch (IndexException e) {
			aStatsValid = false;
		}

		boolean aDictValid = true;

		MappingDictionary aMappingDictionary = theIndex.getMappings();
		try {
			for (Value aVal : aMappingDictionary) {
				// Any value whose ID lookup returns -3 makes the dictionary invalid. Any exception
				// during the scan does too.
				if (aMappingDictionary.getID(aVal) == -3L) {
					aDictValid = false;
					break;
				}
			}
		}
		catch (Exception e) {
			// In case of an exception report that it is not valid.
			aDictValid = false;
		}

		return new IndexVerifyResult(theIndex.getName(), aValidIndexes, aMalformedIndexes, aDictValid, aStatsValid);
	}

	/**
	 * Counts by iterating every element, so the cost is linear in the index size.
	 */
	private long size(Iterable<?> theIterable) throws IndexException {
		long aSize = 0;

		for (@SuppressWarnings("unused") Object aObj : theIterable) {
			aSize++;
		}

		return aSize;
	}

	/**
	 * The result of verifying a database
	 */
	public static final class IndexVerifyResult {

		private final String mName;
		private final ImmutableSet<IndexOrder> mValidIndexes;
		private final ImmutableSet<IndexOrder> mInvalidIndexes;
		private final boolean mDictValid;
		private final boolean mStatsValid;

		private IndexVerifyResult(String theName, Iterable<IndexOrder> theValidIndexes, Iterable<IndexOrder> theInvalidIndexes, boolean theDictValid, boolean theStatsValid) {
			mValidIndexes = ImmutableSet.copyOf(checkNotNull(theValidIndexes));
			mInvalidIndexes = ImmutableSet.copyOf(checkNotNull(theInvalidIndexes));

			mName = theName;
			mDictValid = theDictValid;
			mStatsValid = theStatsValid;
		}

		/**
		 * Get the iterable of valid indexes
		 *
		 * @return an iterable of valid indexes
		 */
		public Iterable<IndexOrder> validIndexes() {
			return mValidIndexes;
		}

		/**
		 * Get the iterable of invalid indexes
		 *
		 * @return an iterable of invalid indexes
		 */
		public Iterable<IndexOrder> invalidIndexes() {
			return mInvalidIndexes;
		}

		/**
		 * Returns {@code true} if the indexes are valid
		 *
		 * @return {@code true} if the indexes are valid
		 */
		public boolean isIndexValid() {
			return mInvalidIndexes.isEmpty();
		}

		/**
		 * Returns {@code true} if the dictionary is valid.
		 *
		 * @return {@code true} if the dictionary is valid.
		 */
		public boolean isDictionaryValid() {
			return mDictValid;
		}

		/**
		 * Returns {@code true} if the statistics are valid
		 *
		 * @return {@code true} if the statistics are valid
		 */
		public boolean isStatisticsValid() {
			return mStatsValid;
		}

		/**
		 * Returns {@code true} if the indexes, dictionary and statistics are all valid
		 *
		 * @return {@code true} if the indexes, dictionary and statistics are all valid
		 */
		public boolean isValid() {
			return isIndexValid() && isDictionaryValid() && isStatisticsValid();
		}

		/**
		 * Returns {@code true} if this index can be repaired.  Repairable means a ternary index and the dictionary are
		 * valid.
		 *
		 * @return {@code true} if the index is repairable
		 */
		public boolean isRepairable() {
			return Iterables.any(mValidIndexes, IndexOrders.isTernary()) && mDictValid;
		}

		/**
		 * Find an index order that can be used to repair this index
		 *
		 * @return an optional containing a valid index order which can be used to repair the index, if it exists
		 */
		public Optional<IndexOrder> findRepairIndex() {
			return Iterables.tryFind(mValidIndexes, IndexOrders.isTernary());
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(mName, mValidIndexes, mInvalidIndexes, mDictValid, mStatsValid);
		}

		@Override
		public boolean equals(Object theObject) {
			if (theObject == null) {
				return false;
			}
			else if (theObject == this) {
				return true;
			}
			else if (theObject instanceof IndexVerifyResult) {
				IndexVerifyResult aResult = (IndexVerifyResult) theObject;
				return (mDictValid == aResult.mDictValid &&
				        mStatsValid == aResult.mStatsValid &&
				        mName.equals(aResult.mName) &&
				        mValidIndexes.equals(aResult.mValidIndexes) &&
				        mInvalidIndexes.equals(aResult.mInvalidIndexes));
			}

			return false;
		}

		@Override
		public String toString() {
			return !isValid()
			       ? String.format("%s is not valid.\n" +
			                       "Valid Indexes:    [ %s ]\n" +
			                       "Invalid Indexes:  [ %s ]\n" +
			                       "Repair Index:     %s\n" +
			                       "%s\n" +
			                       "%s\n" +
			                       "%s",
			                       mName,
			                       Joiner.on(", ").join(mValidIndexes),
			                       Joiner.on(", ").join(mInvalidIndexes),
			                       findRepairIndex().orNull(),
			                       mDictValid ? "The dictionary is valid." : "The dictionary is not valid.",
			                       mStatsValid ? "The statistics are valid" : "The statistics are not valid.",
			                       isRepairable() ? "The index can be repaired." : "The index cannot be repaired.")
			       : String.format("%s is valid", mName);
		}
	}

	/**
	 * Orders readers by ascending version. The constructor reverses it so the highest version
	 * comes first.
	 */
	private static class VersionComparator implements Comparator<Reader> {
		@Override
		public int compare(Reader o1, Reader o2) {
			return Longs.compare(o1.version(), o2.version());
		}
	}

	public static final String BACKUP_META = "metadata.bk";

	public static final String BACKUP_INDEX = "index.bk";

	public static final String BACKUP_DICT = "dict.bk";

	private static final class GZIPByteSink extends ByteSink {

		private final ByteSink mSink;

		private GZIPByteSink(ByteSink theSink) {
			mSink = theSink;
		}

		/**
		 * An already wrapped sink is returned as is, so data is never gzipped twice.
		 */
		public static GZIPByteSink create(ByteSink theByteSink) {
			if (theByteSink instanceof GZIPByteSink) {
				return (GZIPByteSink) theByteSink;
			}

			return new GZIPByteSink(theByteSink);
		}

		@Override
		public OutputStream openStream() throws IOException {
			return new GZIPOutputStream(mSink.openStream());
		}
	}

	private static final class GZIPByteSource extends ByteSource {

		private final ByteSource mSource;

		private GZIPByteSource(ByteSource theSource) {
			mSource = theSource;
		}


		/**
		 * An already wrapped source is returned as is, so data is never gunzipped twice.
		 */
		public static GZIPByteSource create(ByteSource theSource) {
			if (theSource instanceof GZIPByteSource) {
				return (GZIPByteSource) theSource;
			}

			return new GZIPByteSource(theSource);
		}

		@Override
		public String toString() {
			return "GZIPByteSource.create(" + super.toString() + ")";
		}

		@Override
		public InputStream openStream() throws IOException {
			return new GZIPInputStream(mSource.openStream());
		}
	}
}
