/*
 * Shared base for dictionary value files backed by a native key-value store. The constructor
 * builds the value encoder from the database options and opens a block-based timestamp generator
 * on a dictionary_sequence file in the root directory. It seeds the entry count from the stored
 * CF_SIZE option, or else from the last timestamp the generator produced. Subclasses supply
 * persistence and iteration, using the package-visible store, compression byte and generator. Byte
 * lengths are not tracked, so length and usedLength report -1.
 */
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

public abstract class BaseRocksValueFile implements ValueFile {

    /**
     * the block size of the timestamp generator's sequence file.
     */
    private static final int BLOCK_SIZE = 65536;

    /**
     * compresses literal types before they are appended.
     */
    private static final boolean COMPRESS_LITERAL_TYPES = SystemUtil.getPropertyAsBoolean(
            "com.selrobex.drasator.dht.dictionary.compress.literal", true);


    /**
     * the handler used to process/convert the values before being appended.
     */
    ValueIO mValueIO;

    /**
     * the compression codec to be used.
     */
    final byte mRocksDBCompression;

    /**
     * the mapping dictionary instance.
     */
    protected final MappingDictionary mDictionary;

    /**
     * The current length (number of mappings) of the file
     */
    protected final LongAdder mSize = new LongAdder();

    /**
     * Native store that receives the values; the bulk-load subclass commits its SST files into it.
     */
    final NativeKVStore mBackingStore;

    /**
     * sequence file.
     */
    private final Path mSequenceFile;

    /**
     * Sequence generator opened on the dictionary_sequence file. Its last timestamp becomes the
     * initial size when the options carry no CF_SIZE.
     */
    final TimestampGenerator mTimestampGenerator;

    /**
     * create an instance of value file.
     *
     * @param theDictionary the mapping dictionary instance.
     * @param theRootDir    the root directory
     * @param options       the dictionary options, and disk options
     * @throws IOException in case of IO failures.
     */
    BaseRocksValueFile(final MappingDictionary theDictionary,
                       final NativeKVStore theBackingStore,
                       final Metadata options,
                       final Path theRootDir, boolean isBulkLoad) throws IOException {
        mDictionary = theDictionary;
        mBackingStore = theBackingStore;

        // The casts require these two options to hold a Boolean and an Integer respectively.
        boolean aCompressURIs = (boolean) options.get(DiskOptions.DICT_COMPRESS_NAMESPACE);
        int aCompressLiteralThreshold = (int) options.get(DiskOptions.DICT_COMPRESS_LITERAL);
        mValueIO = new ValueIO(aCompressURIs,
                COMPRESS_LITERAL_TYPES,
                aCompressLiteralThreshold,
                options.get(DatabaseOptions.LANGUAGE_NORMALIZATION).handler(),
                options.is(DatabaseOptions.EDGE_PROPERTIES));

        mSequenceFile = theRootDir.resolve("dictionary_sequence");
        // For bulk loading the sequence file is deleted first, so numbering restarts; 256 is
        // passed as the generator's minimum value.
        mTimestampGenerator = createTimestampGenerator(isBulkLoad, 256);

        // A stored CF_SIZE takes precedence. Otherwise the count comes from the generator, so a
        // last timestamp of 500 starts the size at 500.
        if (options.contains(RocksHashDictionary.CF_SIZE)) {
            final long aCfSize = (long) options.get(RocksHashDictionary.CF_SIZE);
            mSize.add(aCfSize);
        } else {
            final long aCount = mTimestampGenerator.lastGeneratedTimestamp();
            mSize.add(aCount);
        }
        // Keeps the codec as a byte so SST writers can be created with it.
        mRocksDBCompression = options.get(IndexOptions.COMPRESSION).value();
    }

    protected TimestampGenerator createTimestampGenerator(boolean isDeleteFirst, long theMinValue) throws IOException {
        return createTimestampGenerator(isDeleteFirst, mSequenceFile, theMinValue);
    }

    public static TimestampGenerator createTimestampGenerator(boolean isDeleteFirst,
                                                             Path theSequenceFile,
                                                             long theMinValue) throws IOException {
        // Deleting before construction makes the generator start from a fresh file instead of
        // resuming the stored sequence.
        if (isDeleteFirst) {
            Files.deleteIfExists(theSequenceFile);
        }

        final TimestampGenerator aTimestampGenerator =
                new FileBlockTimestampGenerator(theSequenceFile, BLOCK_SIZE, theMinValue);
        // A negative last timestamp means nothing has been generated yet. Drawing one timestamp
        // here gives the generator a generated value before callers read it.
        if (aTimestampGenerator.lastGeneratedTimestamp() < 0) {
            aTimestampGenerator.nextTimestamp();
        }
        return aTimestampGenerator;
    }

    @Override
    public ValueIO io() {
        return mValueIO;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long estimatedSize() {
        // LongAdder sums its cells without locking, so under concurrent writes the result is an
        // estimate rather than an exact snapshot.
        return mSize.longValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long length() {
        // No byte length is kept for a store-backed file, so -1 is reported here and in
        // usedLength.
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long usedLength() {
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract void persist() throws IOException;

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract CloseableIterator<ObjectLongCursor<Value>> iterator();
}
