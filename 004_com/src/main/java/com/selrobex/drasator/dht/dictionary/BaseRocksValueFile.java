package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.mvcc.api.oracle.TimestampGenerator;
import com.selrobex.mvcc.impl.oracle.FileBlockTimestampGenerator;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.dht.rocks.RocksHashDictionary;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Value;
import com.drasator.starrocks.NativeKVStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.LongAdder;

/**
 * Value file backed by a NativeKVStore. New IDs come from a timestamp generator whose state is
 * kept in the dictionary_sequence file, and the entry count is held in a LongAdder.
 */
public abstract class BaseRocksValueFile implements ValueFile {

	/**
	 * Block size as minimal increment value from allocator
	 */
	private static final int BLOCK_SIZE = 64 * 1024;

	/**
	 * The read-write Value IO wrapper
	 */
	protected ValueIO mValueIO;

	/**
	 * RocksDB compression type
	 */
	protected final byte mRocksDBCompression;

	/**
	 * A reference to the dictionary holding this ValueFile
	 */
	protected final MappingDictionary mDictionary;

	/**
	 * The size (number of entries) stored on disk
	 */
	protected final LongAdder mSize = new LongAdder();

	/**
	 * Reference to RocksDB
	 */
	protected final NativeKVStore mBackingStore;

	/**
	 * Sequence file
	 */
	private final Path mSequenceFile;

	/**
	 * Timestamp generator, used as alternative for sequence of increasing keys
	 *
	 * @see FileBlockTimestampGenerator
	 */
	protected final TimestampGenerator mTimestampGenerator;

	// ------------------------------------------------------------------------
	// Configuration Settings
	// ------------------------------------------------------------------------

	/**
	 * If true, compress literal types in the dictionary
	 */
	public static final boolean COMPRESS_LITERAL_TYPES = SystemUtil.getPropertyAsBoolean("com.selrobex.drasator.dht.dictionary.compress.literal", true);

	/**
	 * Ctor
	 */
	public BaseRocksValueFile(final MappingDictionary theDictionary, final NativeKVStore theBackingStore, final Metadata options, final Path theRootDir, boolean isBulkLoad) throws IOException {
		mDictionary = theDictionary;
		mBackingStore = theBackingStore;

		boolean compressURIs = options.get(DiskOptions.DICT_COMPRESS_NAMESPACE);
		// Taken from a system property, default true, not from the database options.
		boolean compressLiteralTypes = COMPRESS_LITERAL_TYPES;
		int compressLiteralThreshold = options.get(DiskOptions.DICT_COMPRESS_LITERAL);

		mValueIO = new ValueIO(compressURIs, compressLiteralTypes, compressLiteralThreshold, options.get(DatabaseOptions.LANGUAGE_NORMALIZATION).handler());

		// Must be assigned before createTimestampGenerator, which reads and may delete this file.
		mSequenceFile = theRootDir.resolve("dictionary_sequence");

		mTimestampGenerator = createTimestampGenerator(isBulkLoad, 256L);
		// Initialize the size from the stored column family size if given, otherwise from the last generated timestamp.
		if (options.contains(RocksHashDictionary.CF_SIZE)) {
			long cfSize = options.get(RocksHashDictionary.CF_SIZE);
			mSize.add(cfSize);
		} else {
			long count = mTimestampGenerator.lastGeneratedTimestamp();
			mSize.add(count);
		}

		mRocksDBCompression = options.get(IndexOptions.COMPRESSION).value();
	}
	/**
	 * Creates new timestamp generator and optionally deletes the file that contains the persisted timestamp.
	 *
	 * @param isDeleteFirst true - will delete persisted timestamp before reading.
	 * @return the new timestamp generator instance
	 * @throws IOException any error that occur during file creation/deletion/reading
	 * @see FileBlockTimestampGenerator
	 */
	protected TimestampGenerator createTimestampGenerator(boolean isDeleteFirst, long theMinValue) throws IOException {
		if (isDeleteFirst) {
			Files.deleteIfExists(mSequenceFile);
		}
		TimestampGenerator timestampGenerator = new FileBlockTimestampGenerator(mSequenceFile, BLOCK_SIZE, theMinValue);
		// A negative value means nothing was generated yet, so one timestamp is drawn before the
		// generator is returned.
		if (timestampGenerator.lastGeneratedTimestamp() < 0L) {
			timestampGenerator.nextTimestamp();
		}
		return timestampGenerator;
	}

	@Override
	public ValueIO io() {
		return mValueIO;
	}

	@Override
	public long estimatedSize() {
		return mSize.longValue();
	}

	@Override
	public long length() {
		// -1 means byte lengths are not tracked for this store; usedLength() returns the same.
		return -1L;
	}

	@Override
	public long usedLength() {
		return -1L;
	}

	@Override
	public abstract void persist() throws IOException;

	/**
	 * Nothing to release here; subclasses override this when they hold resources.
	 */
	@Override
	public void close() throws IOException {
		// no-op
	}

	@Override
	public abstract CloseableIterator<ObjectLongCursor<Value>> iterator();

}
