/*
 * Builds a value-to-ID dictionary in one bulk pass: each value is serialized, hashed with SHA-1
 * and looked up in a temporary paged disk hash table that maps hash to a var-long ID, with a
 * bounded Caffeine cache in front keyed by the value itself. A new value takes the next ID from
 * the value file's counter, is registered with the SST creator and has its bytes written to the
 * value store. build() must come last: it closes and deletes the temporary table, closes the value
 * file, writes the SST files and opens a RocksHashDictionaryNew over the same database and
 * directory. dispose() releases the same resources without producing a dictionary.
 */
package com.selrobex.drasator.dht.rocks;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.OSUtil;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.dht.DiskHashTable;
import com.selrobex.drasator.dht.HashFunctions;
import com.selrobex.drasator.dht.dictionary.BaseHashDictionary;
import com.selrobex.drasator.dht.dictionary.BaseLoadValueFile;
import com.selrobex.drasator.dht.dictionary.DictionaryCaches;
import com.selrobex.drasator.dht.dictionary.HashDictionary;
import com.selrobex.drasator.dht.dictionary.Hasher;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.selrobex.drasator.dht.impl.PagedDiskHashTableBuilder;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.base.Preconditions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bulk loader for use with the DiskHash (Persisted hashtable format)
 *
 */
public class RocksDictionaryBulkLoadBuilder implements MappingDictionaryBuilder {

    /**
     * Hashes the serialized value bytes; its digest length in bytes is also the fixed key length
     * of the temporary table, so changing it changes the table's key size.
     */
    private static final Hasher DEFAULT_HASHER = Hasher.SHA1;

    /**
     * Literals whose label is shorter than this are looked up in and stored to the index cache.
     */
    protected static final int MAX_LENGTH_IN_CACHE = 32;

    private static final int MAX_LENGTH_IN_VALUE_CACHE = 4096;

    /**
     * Encodes IDs as variable-length longs for the temporary table's values.
     */
    protected static final Serializers.VarLongSerializer VAL_SERIALIZER = Serializers.VAR_LONG;

    private static final Logger LOGGER = LoggerFactory.getLogger(RocksDictionaryBulkLoadBuilder.class);

    /**
     * Temporary hash table file, named after the default dictionary file name with a .key suffix
     * in the directory root; build() deletes it.
     */
    private final Path mIndexFile;

    private final NativeDatabase db;

    private final DiskDirectory dir;

    private final DiskHashTable indexMap;

    private final Metadata options;

    /**
     * Value-to-ID cache in front of the temporary table, bounded to the configured entry limit;
     * number() decides whether each ID is boxed as Integer or Long.
     */
    private final ConcurrentMap<Value, Number> indexCache;

    private final Statistics stats = new Statistics();

    private final RocksBulkLoadValueFile valueFile;

    /**
     * Receives each newly inserted hash/ID pair; calls to its add are serialized by locking on
     * this object.
     */
    private final DictionarySstCreator sstCreator;

    /**
     * Creates a new disk hash.
     * @param theDirectory The directory to store files in, must be a {@link DiskDirectory}
     * @param theMeta the metadata specifying options for the index
     * @throws IOException
     */
    public RocksDictionaryBulkLoadBuilder(final NativeDatabase db, final Directory theDirectory, final Metadata theMeta, final Liveness theAlive) throws IOException {
        this.options = theMeta;
        this.db = db;

        Preconditions.checkArgument(theDirectory instanceof DiskDirectory, "Expecting a disk directory but got " + theDirectory);
        this.dir = (DiskDirectory) theDirectory;

        String fileName = DiskOptions.DICT_FILENAME.getDefaultValue();

        this.mIndexFile = dir.getRootDir().resolve(fileName + ".key");

        // Must run after mIndexFile is assigned, because the table builder is given that path.
        final PagedDiskHashTableBuilder aBuilder = builder(theMeta);

        final DictionaryCaches aCaches = theMeta.get(BaseHashDictionary.DICT_CACHES);
        indexCache = Caffeine.newBuilder().initialCapacity(1024).maximumSize(aCaches.getIndexCacheSizeLimit()).<Value, Number>build().asMap();

        this.indexMap = aBuilder.build();

        this.sstCreator = new DictionarySstCreator(db, theMeta, dir, theAlive);

        this.valueFile = new RocksBulkLoadValueFile(db.valueTable(), theMeta, dir.getRootDir());

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("COMPRESS - URI: {} Literal: {}", theMeta.get(DiskOptions.DICT_COMPRESS_NAMESPACE), theMeta.get(DiskOptions.DICT_COMPRESS_LITERAL));
            LOGGER.debug("MAX_MEMORY {}", Memory.readable(Memory.max()));
            LOGGER.debug("MAX_INDEX_CACHE_MEM {} ({} entries) Max Length: {}", Memory.readable(aCaches.getIndexCacheMemLimit()), Numbers.readable(aCaches.getIndexCacheSizeLimit()), MAX_LENGTH_IN_CACHE);
        }
    }

    @Override
    public long add(final Value theValue) {
        return getOrAddID(theValue, true);
    }

    @Override
    public long getID(final Value theValue) {
        // Does not allocate: an unknown or unserializable value yields -3, which is not cached.
        return getOrAddID(theValue, false);
    }

    @Override
    public void persist() throws IOException {
        // no-op
    }

    /**
     * IDs come only from the value file's counter, so caller-chosen IDs are rejected.
     */
    @Override
    public void add(final Value theValue, final long theID) throws IllegalArgumentException {
        throw new UnsupportedOperationException();
    }

    @Override
    public long size() {
        // Counts distinct hashes in the temporary table, which can be fewer than the IDs drawn
        // (see logStats' unused IDs).
        return indexMap.size();
    }

    @Override
    public MappingDictionary build() {
        logStats();

        // Close and delete failures are only logged, so a leftover temporary file does not stop
        // the final dictionary from being built.
        try {
            indexMap.close();
        }
        catch (IOException aE) {
            LOGGER.warn("Cannot close temporary dictionary", aE);
        }

        try {
            Files.delete(mIndexFile);
        }
        catch (IOException aE) {
            LOGGER.warn("Cannot delete temporary dictionary files", aE);
        }

        options.remove(HashDictionary.CREATE_MODE);
        // Records the value file's estimated size in the options handed to the new dictionary.
        options.set(RocksHashDictionary.CF_SIZE, this.valueFile.estimatedSize());

        try {
            // The value file is closed before SSTs are created, and the creator is closed even
            // when either step fails; any failure surfaces unchecked.
            try {
                valueFile.close();
                sstCreator.create();
            }
            finally {
                sstCreator.close();
            }

            return new RocksHashDictionaryNew(db, dir, options);
        }
        catch (Exception theE) {
            throw new RuntimeException(theE);
        }
    }

    @Override
    public ValueIO getValueIO() {
        return valueFile.io();
    }

    @Override
    public void dispose() {
        // Dispose closes the temporary table, the value file and the SST creator. Close failures
        // are rethrown unchecked.
        AutoCloser.close(indexMap, valueFile, sstCreator);
    }

    protected final long getOrAddUncached(final Value theValue, final boolean add) {
        try {
            final ByteOutput theBytes = valueFile.io().write(theValue, this, add);

            if (theBytes == null) {
                // A null serialization gives the -3 "no ID" result, which getOrAddID does not
                // cache.
                return -3L;
            }

            final byte[] aHashBytes = DEFAULT_HASHER.hash(theBytes.data, theBytes.length);

            final byte[] aIDBytes;
            // now see if we have already allocated an id for it
            if (add) {
                // The ID is drawn before knowing whether the hash is new. For a literal with a
                // 40-character label, which skips the cache lookup, adding it twice draws 256 and
                // then 257; the second putIfAbsent returns 256's bytes, so 257 is discarded and
                // 256 is returned.
                long aNewID = valueFile.nextID();

                // Logs progress each time the counter passes a multiple of 11,000,000, e.g. at IDs
                // 11000000 and 22000000.
                if ((aNewID % 11000000) == 0) {
                    logStats();
                }

                byte[] aNewBytes = VAL_SERIALIZER.serialize(aNewID);
                // putIfAbsent decides which caller owns the hash: a null result means this call
                // inserted it.
                aIDBytes = indexMap.putIfAbsent(aHashBytes, aNewBytes);

                // if there isn't a value, then we have added it and we can stop here
                if (aIDBytes == null) {
                    // The table insert above has already picked the single winner for this hash,
                    // so only the creator's add needs the lock.
                    synchronized (sstCreator) {
                        sstCreator.add(aHashBytes, aNewID);
                    }

                    valueFile.write(theBytes, aNewID);

                    // The first serialized byte is the type code that logStats turns back into a
                    // ValueType.
                    ++stats.valueTypeCounts[theBytes.data[0]];
                    stats.valueLengthStats.addValue(theBytes.length);

                    return aNewID;
                }
            }
            else {
                aIDBytes = indexMap.get(aHashBytes);
            }

            long aIndex = -3L;
            if (aIDBytes != null) {
                aIndex = VAL_SERIALIZER.deserialize(aIDBytes);
            }

            // the id was already allocated, so the index cache missed it
            if (aIndex > 0) {
                ++stats.indexCacheMisses;
            }

            return aIndex;
        }
        catch (Throwable aE) {
            LOGGER.error(aE.getMessage(), aE);

            // The error is logged here and then rethrown unchanged to the caller.
            throw Utilities.rethrow(aE);
        }
    }

    long getOrAddID(final Value theValue, final boolean add) {
        Preconditions.checkNotNull(theValue);

        final boolean isLiteral = theValue instanceof Literal;

        // Only non-literals and short literals are looked up in the index cache
        if (!isLiteral || ((Literal)theValue).label().length() < MAX_LENGTH_IN_CACHE) {
            final Number aCachedIndex = indexCache.get(theValue);

            if (aCachedIndex != null) {
                ++stats.indexCacheHits;

                return aCachedIndex.longValue();
            }
        }

        // Long literals always reach the temporary table, since the cache lookup above is skipped
        // for them.
        final long aIndex = getOrAddUncached(theValue, add);

        // cache every id that was found or added
        if (aIndex != -3L) {
            indexCache.put(theValue, number(aIndex));
        }

        return aIndex;
    }

    private Number number(final long theIndex) {
        // IDs below Integer.MAX_VALUE are boxed as Integer, larger ones as Long; callers read both
        // through longValue(), so 300 and 3000000000L come back unchanged.
        if (theIndex < Integer.MAX_VALUE) {
            return (int) theIndex;
        }
        else {
            return theIndex;
        }
    }

    private PagedDiskHashTableBuilder builder(final Metadata theMeta) {
        // figure out the memory constraints
        final long aMaxMemory = theMeta.get(IndexOptions.BULK_LOAD_DICTIONARY_MEM);
        // The reserved amount is subtracted below, so the budget must exceed it to leave a
        // positive cache size.
        if (aMaxMemory <= IndexOptions.BULK_LOAD_DICTIONARY_RESERVED_MEM) {
            throw new IllegalArgumentException("Memory for dictionary loader too low: " + Memory.readable(aMaxMemory));
        }

        // clear(true) starts from an empty file and persistBeforeClose(false) skips the flush,
        // since build() deletes the file; keys are already hash digests, so the identity hash
        // function is used and every key has the digest's fixed length, 20 bytes for a 160-bit
        // hash.
        return new PagedDiskHashTableBuilder(mIndexFile)
            .clear(true)
            .persistBeforeClose(false)
            .readOnly(false)
            .pageSizeInBytes(theMeta.get(DiskOptions.DICT_PAGE_SIZE))
            .maxCacheSizeInBytes(aMaxMemory - IndexOptions.BULK_LOAD_DICTIONARY_RESERVED_MEM)
            .initTableSizeInBytes(1 << 16)
            .overflowRatioThreshold(0.35f)
            .fillRatioThreshold(0.95f)
            .fixedKeyLength(DEFAULT_HASHER.bits() / Byte.SIZE)
            .hashFunction(HashFunctions.IDENTITY)
            .progressOutput(theMeta.get(IndexOptions.PROGRESS_OUTPUT));
    }

    private void logStats() {
        if (!LOGGER.isDebugEnabled()) {
            return;
        }

        long aSize = indexMap.size();

        LOGGER.debug("HashDictionary stats");

        LOGGER.debug(String.format("Total Dict Size: %s Unused IDs: %,d JVM Mem: %s OS Mem: %s ValueLength: Avg(%3.1f) Min(%3.1f) Max(%3.1f)",
                                   Numbers.readable(aSize),
                                   valueFile.lastID() - aSize,
                                   Memory.readable(Memory.used()),
                                   Memory.readable(OSUtil.getNativeMemory().mResidentMem),
                                   stats.valueLengthStats.getMean(),
                                   stats.valueLengthStats.getMin(),
                                   stats.valueLengthStats.getMax()));

        // With no lookups yet, 0/0 on floats prints NaN rather than failing.
        LOGGER.debug(String.format("Index Cache Size: %s Success: %1.2f Hits: %s Misses: %s",
                                   Numbers.readable(indexCache.size()),
                                   (float) stats.indexCacheHits / (stats.indexCacheHits + stats.indexCacheMisses),
                                   Numbers.readable(stats.indexCacheHits),
                                   Numbers.readable(stats.indexCacheMisses)));

        StringBuilder aSB = new StringBuilder("Value types: ");
        // Starts at 1 because the counts array has one slot more than there are types and the loop
        // maps each index through ValueIO.getType.
        for (int i = 1; i < stats.valueTypeCounts.length; ++i) {
            long aCount = stats.valueTypeCounts[i];
            if (aCount > 0) {
                ValueIO.ValueType aT = ValueIO.getType(i);
                aSB.append(aT).append("=").append(Numbers.readable(aCount)).append("; ");
            }
        }

        LOGGER.debug(aSB.toString());
    }

    /**
     * Value file whose IDs are handed out by the builder before the bytes are written, so write()
     * stores at the given ID instead of choosing one.
     */
    public final class RocksBulkLoadValueFile extends BaseLoadValueFile {

        private final AtomicLong mIDGenerator;

        public RocksBulkLoadValueFile(NativeKVStore valueStore, Metadata theOptions, Path theRootDir) throws IOException {
            super(null, valueStore, theOptions, theRootDir);
            // IDs start at 256, so no ID below 256 is ever handed out.
            mIDGenerator = new AtomicLong(256);
        }

        /**
         * Returns the next ID to hand out, not the last one issued.
         */
        public long lastID() {
            return mIDGenerator.get();
        }

        public long nextID() {
            return mIDGenerator.getAndIncrement();
        }

        @Override
        public long write(ByteOutput theBytes, long theRequestedId) throws IOException {
            // -3 is the builder's "no ID" marker, so it can never be stored.
            Preconditions.checkArgument(theRequestedId != -3L, "Requested id should be passed for this kind of loader");
            writeNext(theBytes, theRequestedId);
            return theRequestedId;
        }

        @Override
        public void close() throws IOException {
            try {
                // Seeds the timestamp generator from the ID counter, and super.close() still runs
                // if that step fails.
                createTimestampGenerator(true, lastID());
            } finally {
                super.close();
            }
        }
    }

    /**
     * Counters updated by getOrAddID and getOrAddUncached and read only by logStats.
     */
    private class Statistics {

        private long indexCacheHits = 0;

        private long indexCacheMisses = 0;

        /**
         * Indexed by the serialized value's first byte, with room for one slot per ValueType plus
         * one.
         */
        private long[] valueTypeCounts = new long[ValueIO.ValueType.values().length + 1];

        private SummaryStatistics valueLengthStats = new SummaryStatistics();
    }
}
