package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Exceptions;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Value;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.StarRocksSstFileWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bulk-load value file. Each thread appends to its own SST file, and persist() commits the files
 * into the backing store. Reads, lookups and iteration are not supported.
 */
public abstract class BaseLoadValueFile extends BaseRocksValueFile {

	/**
	 * Buffer size of SstFileWriter
	 */
	private static final int M_BUFFER_SIZE = 1024 * 1024;

	/**
	 * Root dir for storing SSTFiles
	 */
	private final Path mRootDir;

	/**
	 * Counter to name each SSTFile
	 */
	private final AtomicInteger mCounter = new AtomicInteger(0);

	/**
	 * Flag to desctibe if data persisted in RocksDB or not
	 */
	protected final AtomicBoolean isPersisted = new AtomicBoolean(false);

	/**
	 * Map with thread id as a key and SstFileWriter as a value
	 */
	private final ConcurrentMap<Long, StarRocksSstFileWriter> mWritersMap = new ConcurrentHashMap<>();

	/**
	 * List with all created SstFileWriter, used for persisting
	 */
	private final CopyOnWriteArrayList<StarRocksSstFileWriter> mWritersList = new CopyOnWriteArrayList<>();

	/**
	 * Ctor
	 */
	public BaseLoadValueFile(MappingDictionary theDictionary, NativeKVStore theValueStore, Metadata theOptions, Path theRootDir) throws IOException {
		// true marks a bulk load, so the base class deletes the stored sequence file before
		// creating its timestamp generator.
		super(theDictionary, theValueStore, theOptions, theRootDir, true);
		mRootDir = theRootDir;
	}

	/**
	 * Persists data
	 */
	@Override
	public void persist() throws IOException {
		if (isPersisted.compareAndSet(false, true)) {
			for (StarRocksSstFileWriter writer : mWritersList) {
				// Each writer is finished before its file is committed.
				writer.finish();
				writer.commit(mBackingStore);
			}
		}
	}

	/**
	 * Closes and disposes used resources
	 */
	@Override
	public void close() throws IOException {
		try {
			// Writers are disposed and both collections cleared even if persist() throws.
			persist();
		} finally {
			// dispose and remove all sst file writers
			mWritersList.forEach(StarRocksSstFileWriter::dispose);
			mWritersMap.clear();
			mWritersList.clear();
		}
	}

	/**
	 * Add the bytes under the given id to the current thread's SST file writer
	 */
	protected final void writeNext(ByteOutput theBytes, long theNextId) {
		// Each thread appends only to its own writer.
		StarRocksSstFileWriter aSstFileWriter = getSstFileWriter();
		aSstFileWriter.add(theNextId, theBytes.data, theBytes.length);
		mSize.increment();
		// Any new entry marks the data as not persisted.
		isPersisted.set(false);
	}

	@Override
	public boolean contains(long theOffset, ByteOutput theBytes) throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported by this value file
	 */
	@Override
	public Value read(long theOffset) throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported by this value file
	 */
	@Override
	public CloseableIterator<ObjectLongCursor<Value>> iterator() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Return the SST file writer of the current thread, creating it on first use
	 */
	protected final StarRocksSstFileWriter getSstFileWriter() {
		return mWritersMap.computeIfAbsent(Thread.currentThread().getId(), threadId -> {
			// The counter gives each writer its own file, for example sst_file0.sst and then
			// sst_file1.sst. Any file left under that name is deleted first.
			final Path sstFilePath = mRootDir.resolve("sst_file" + mCounter.getAndIncrement() + ".sst");
			try {
				Files.deleteIfExists(sstFilePath);
			} catch (IOException ex) {
				// The lambda cannot throw a checked IOException, so it is rethrown unchecked.
				throw Exceptions.rethrowChecked(ex);
			}
			final StarRocksSstFileWriter sstFileWriter = mBackingStore.newSstFileWriter(sstFilePath.toAbsolutePath().toString(), M_BUFFER_SIZE, mRocksDBCompression);
			mWritersList.add(sstFileWriter);
			return sstFileWriter;
		});
	}

}
