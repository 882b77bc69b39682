package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.OSUtil;
import com.selrobex.common.base.ReportIntervalCounter;
import com.selrobex.common.cache.CacheKey;
import com.selrobex.common.cache.LongCacheKey;
import com.selrobex.common.cache.SharedCache;
import com.selrobex.common.cache.SharedLongCache;
import com.selrobex.common.cache.SupportsCache;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.dht.DiskHashTable;
import com.selrobex.drasator.dht.EntryUpdater;
import com.selrobex.drasator.dht.HashUtil;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps values to long IDs. A value's serialized bytes are hashed and the disk hash table stores
 * one number per hash. A positive number is the value's ID. Any other number is the negated index
 * of a list in the collision map, which holds every ID sharing that hash. Lookups that find
 * nothing return -3.
 */
public abstract class BaseHashDictionary implements MappingDictionary, SupportsCache {

	/**
	 * the logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(BaseHashDictionary.class);

	/**
	 * Holds the caches used for the dictionary
	 */
	public static final ConfigProperty<DictionaryCaches> DICT_CACHES = MetaProperty.config("dictionary.caches", DictionaryCaches.class)
			.temporary()
			.build();

	/**
	 * Max value length that will be cached
	 */
	protected static final int MAX_LENGTH_IN_CACHE = 32;

	/**
	 * Max value length that will be cached
	 */
	private static final int MAX_LENGTH_IN_VALUE_CACHE = 4096;

	/**
	 * A serializer for IDs
	 */
	protected static final Serializers.VarLongSerializer VAL_SERIALIZER = Serializers.VAR_LONG;

	/**
	 * Lock for accessing the collision map
	 */
	private final Object mLock = new Object();

	/**
	 * In-memory hash index cache
	 */
	private final SharedCache<Value, Number> mIndexCache;

	/**
	 * The in-memory value cache for fast disk access
	 */
	private final SharedLongCache<Value> mValueCache;

	/**
	 * Hash to Index store
	 */
	protected DiskHashTable mIndexMap;

	/**
	 * Index to Value file
	 */
	protected ValueFile mValueFile;

	/**
	 * Collision map for multiple hash collisions
	 */
	protected CollisionMap mCollisionMap;

	/**
	 * Hasher used for hashing the serialized values
	 */
	protected Hasher hasher;

	/**
	 * Counters and reporters
	 */
	private final ReportIntervalCounter mReportInterval = new ReportIntervalCounter(11000000L);
	/**
	 * Indexed by the first byte of each serialized value. Slot 0 is never reported, and a first
	 * byte of values().length + 1 or more would overflow the array.
	 */
	private long[] valueTypeCounts = new long[ValueIO.ValueType.values().length + 1];
	/**
	 * Plain counters updated without locking; they feed only the debug statistics.
	 */
	private long indexCacheHits = 0, indexCacheMisses = 0, valueCacheHits = 0, valueCacheMisses = 0;
	private SummaryStatistics valueLengthStats = new SummaryStatistics();

	/**
	 * State variables for the dictionary. Volatile for fast read access without locking.
	 */
	private volatile boolean isClosed = false;
	/**
	 * Set by subclasses; this class only reports it.
	 */
	protected volatile boolean isRepaired = false;

	/**
	 * Optional listener of things happening to the dictionary
	 */
	protected DictionaryListener mListener;

	// ------------------------------------------------------------------------
	// Private methods for persisting
	// ------------------------------------------------------------------------

	private boolean isDirty = false;
	private final Lock mPersistLock = new ReentrantLock();

	public BaseHashDictionary(Metadata options) {

		DictionaryCaches caches = options.get(DICT_CACHES);

		// Capture the caches
		mIndexCache = caches.getIndexCache();
		mValueCache = caches.getValueCache();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("HASH {}", hasher);
			LOGGER.debug("COMPRESS - URI: {} Literal: {}", options.get(DiskOptions.DICT_COMPRESS_NAMESPACE), options.get(DiskOptions.DICT_COMPRESS_LITERAL));
			LOGGER.debug("VALUE_FILE {}", mValueFile);
			LOGGER.debug("MAX_MEMORY {}", Memory.readable(Memory.max()));
			LOGGER.debug("MAX_INDEX_CACHE_MEM {} ({} entries) Max Length: {}", Memory.readable(caches.getIndexCacheMemLimit()), Numbers.readable(caches.getIndexCacheSizeLimit()), MAX_LENGTH_IN_CACHE);
			LOGGER.debug("MAX_VALUE_CACHE_SIZE {} ({} entries)", Memory.readable(caches.getValueCacheMemLimit()));
		}

	}

	/**
	 * Add a values to the dictionary and return it's assigned ID if it needs to be added
	 */
	@Override
	public long add(Value value) {
		// Goes through the index cache. The two-argument add below always goes straight to the
		// hash table and never populates the cache.
		return getOrAddID(value, true);
	}

	public long add(Value value, long theID) {
		return getOrAddUncached(value, true, theID);
	}

	/**
	 * Get the ID for value assigned in the dictionary if it exists
	 */
	@Override
	public long getID(Value value) {
		return getOrAddID(value, false);
	}

	@Override
	public Value getValue(long index) {
		return getValue(index, true);
	}

	@Override
	public Value getValue(long index, boolean theUseCache) {

		checkClosed();

		// The cache is always consulted; theUseCache only decides whether a disk read is stored
		// afterwards.
		LongCacheKey key = mValueCache.key(index);
		Value value = mValueCache.get(key);
		if (value != null) {
			valueCacheHits++;
			return value;
		}

		try {

			// read the value from disk
			value = mValueFile.read(index);
			valueCacheMisses++;

			// Cache value to speedup future reads unless disabled
			if (theUseCache && Value.lex(value).length() < MAX_LENGTH_IN_VALUE_CACHE) {
				mValueCache.put(key, value);
			}

		} catch (Exception e) {
			// Errors are logged at debug level only; when the disk read itself failed the caller
			// gets null instead of an exception.
			LOGGER.debug("Error reading index " + index, e);
		}
		return value;
	}

	/**
	 * Return the size of the dictionary
	 */
	@Override
	public long size() {
		return mIndexMap.size();
	}

	@Override
	public boolean fillUpCache() {
		return mIndexMap.fillUpCache();
	}

	/**
	 * Returns true if the map data structure was repaired on startup
	 */
	@Override
	public boolean isRepaired() {
		return isRepaired;
	}

	/**
	 * Return true if the dictionary is closed
	 */
	public boolean isClosed() {
		return isClosed;
	}

	@Override
	public synchronized void close() throws IOException {

		// prevent multiple closes or disposes
		if (isClosed()) {
			return;
		}
		// Must run before isClosed is set, because persist() calls checkClosed() and would throw
		// afterwards.
		persist();

		isClosed = true;

		mIndexMap.close();
		mValueFile.close();
		mIndexMap = null;
	}

	@Override
	public void dispose() {
		// prevent multiple closes or disposes
		if (isClosed()) {
			return;
		}
		isClosed = true;
		AutoCloser.close(mIndexMap, mValueFile);

		mIndexMap = null;
	}

	@Override
	public synchronized void registerDictionaryListener(DictionaryListener theListener) {
		mListener = DictionaryListener.combine(mListener, theListener);
	}

	@Override
	public synchronized void unregisterDictionaryListener(DictionaryListener theListener) {
		mListener = DictionaryListener.remove(mListener, theListener);
	}

	@Override
	public DictionaryListener getListener() {
		return mListener;
	}

	@Override
	public ValueIO getValueIO() {
		return mValueFile.io();
	}

	@Override
	public void persist() throws IOException {
		checkClosed();

		if (isDirty) {
			mPersistLock.lock();
			try {
				LOGGER.debug("Persisting the dictionary " + mIndexMap);

				// persist the value file before saving the hash file
				mValueFile.persist();
				LOGGER.debug("Persisted value file");

				// persist the collision map (a dictionary of a collision free hasher, e.g. RocksHashDictionary, has none)
				if (mCollisionMap != null) {
					mCollisionMap.persist(hasher.id());
					LOGGER.debug("Persisted {}", mCollisionMap);
				}

				// persist the hash to index map
				mIndexMap.persist();
				LOGGER.debug("Persisted index file");

				LOGGER.debug("Persisting the dictionary completed");
				// Cleared only after all three stores succeed; if any of them throws, the
				// dictionary stays dirty and the next persist() writes everything again.
				isDirty = false;
			} finally {
				mPersistLock.unlock();
			}
		}
	}

	// ------------------------------------------------------------------------
	// Iterators for values
	// ------------------------------------------------------------------------

	@Override
	public CloseableIterator<Value> iterator() {
		final CloseableIterator<ObjectLongCursor<Value>> baseIter = entries();
		// Yields only the values of entries(); closing it also closes the underlying entry
		// iterator.
		return Disposables.markCreated(new CloseableIterator<Value>() {
			@Override
			public void close() throws RuntimeException {
				Disposables.markReleased(this);
				baseIter.close();
			}

			@Override
			public boolean hasNext() {
				return baseIter.hasNext();
			}

			@Override
			public Value next() {
				return baseIter.next().key;
			}
		});
	}

	@Override
	public CloseableIterator<ObjectLongCursor<Value>> entries() {
		return mValueFile.iterator();
	}

	/**
	 * Check if the dictionary is closed and throw an exception if it is
	 */
	protected void checkClosed() {
		if (isClosed()) {
			throw new IllegalStateException("Dictionary already closed");
		}
	}

	/**
	 * Write the byte array to disk with the requested ID
	 */
	protected long writeBytes(ByteOutput bytes, long requestedID) throws IOException {
		// Set before the write, so a write that fails still leaves the dictionary dirty.
		isDirty = true;
		valueLengthStats.addValue(bytes.length);
		valueTypeCounts[bytes.data[0]]++;

		// Statistics are logged once every 11,000,000 writes, and only when debug logging is on.
		if (mReportInterval.increment()) {
			logStats();
		}
		return mValueFile.write(bytes, requestedID);
	}


	// ------------------------------------------------------------------------------
	// Private and Protected methods
	// ------------------------------------------------------------------------------

	private Number number(long value) {
		// IDs below Integer.MAX_VALUE are boxed as Integer, for example 42 becomes Integer 42
		// while 3,000,000,000 stays a Long. Readers call longValue(), so either type works.
		if (value < Integer.MAX_VALUE) {
			return (int) value;
		} else {
			return value;
		}
	}

	// ------------------------------------------------------------------------------
	// Methods for multiple hash collisions
	// ------------------------------------------------------------------------------

	/**
	 * Create a new Collision entry for a multi-hash collision
	 */
	private int createCollisionEntry(long firstID, long secondID) {

		// for now, lock while creating a collison entry
		synchronized (mLock) {
			// Collision indices are handed out consecutively from the current map size. The lock
			// keeps two creators from receiving the same index.
			int collisionIndex = mCollisionMap.size();

			LongArrayList collisionList = new LongArrayList();
			collisionList.add(firstID);
			collisionList.add(secondID);
			mCollisionMap.add(collisionList);

			return collisionIndex;
		}
	}

	/**
	 * Return or add the ID for this collision.
	 */
	private long getOrAddCollisionEntry(EntryUpdater updater, int collisionIndex, long requestedID, ByteOutput bytes, boolean add) throws IOException {

		// for now, lock while retrieving the collision list
		synchronized (mLock) {

			// Get the collision list from the collision map
			LongArrayList collisionList = mCollisionMap.get(collisionIndex);

			if (collisionList == null) {
				return -3L;
			}

			// iterate over each previous entry
			for (LongCursor cursor : collisionList) {
				if (mValueFile.contains(cursor.value, bytes)) {
					indexCacheMisses++;
					return cursor.value;
				}
			}

			// add the value and update the disk table
			if (add) {
				// Rewrites the entry with the same collision pointer while the updater still holds
				// it.
				updater.put(VAL_SERIALIZER.serialize(-collisionIndex));

				long candidateID = writeBytes(bytes, requestedID);
				collisionList.add(candidateID);
				return candidateID;
			}
		}
		return -3L;
	}

	// ------------------------------------------------------------------------------
	// Private and Protected methods for adding entries
	// ------------------------------------------------------------------------------

	/**
	 * Get or add the value without using the cache. If the value should be 'added' if not found, the index map entry will be locked.
	 *
	 * @param value the value to lookup
	 * @param add   add the value to the dictionary if it's not found
	 * @return the index of the value, or -3 if it was not found and not added
	 */
	protected final long getOrAddUncached(Value value, boolean add, long requestedID) {

		// Non-null only when adding. In that case the hash entry stays locked from the lookup
		// until release() in the finally block, so concurrent adds of the same hash run one after
		// another.
		EntryUpdater updater = null;
		try {

			// retrieve and hash the byte array first
			ByteOutput bytes = mValueFile.io().write(value, this, add);

			if (bytes == null) {
				// A value with no serialized form is reported as not found, even when adding.
				return -3L;
			}

			byte[] hashBytes = hasher.hash(bytes.data, bytes.length);

			String hashDebugStr = LOGGER.isDebugEnabled() ? HashUtil.toHexString(bytes.data, 0, bytes.length) : null;
			long candidateID = -3L;

			// first try to get it
			byte[] existingIndexBytes;
			if (add) {
				updater = mIndexMap.lockForUpdate(hashBytes);
				existingIndexBytes = updater.get();
			} else {
				existingIndexBytes = mIndexMap.get(hashBytes);
			}

			// value isn't in the map
			if (existingIndexBytes == null) {

				// only add if the add flag is on
				if (!add) {
					return -3L;
				}

				// write the value to the ValueFile
				candidateID = writeBytes(bytes, requestedID);

				// write the index to the index map
				updater.put(VAL_SERIALIZER.serialize(candidateID));

				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(String.format("Index: %d Value: %s Bytes (%d): %s", candidateID, value, bytes.length, hashDebugStr));
				}

				if (mListener != null) {
					mListener.onEntryAdded(candidateID, value);
				}

				return candidateID;
			}

			// deserialize and switch based on value
			long existingIndex = VAL_SERIALIZER.deserialize(existingIndexBytes);

			// A single entry is stored for this hash - check that it holds the same value
			if (existingIndex > 0) {

				// If the stored value is not identical, create a new collision entry.
				if (!hasher.isCollisionFree() && !mValueFile.contains(existingIndex, bytes)) {

					// if add is set to false, then this is a read only lookup; the value is not there
					if (!add) {
						return -3L;
					}

					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("First Hash collison - Index: %d Hash: %s Value: %s Prev: %d", candidateID, hashDebugStr, value, existingIndex));
					}

					// write the new entry
					candidateID = writeBytes(bytes, requestedID);

					// and create a new collision entry
					int collisionIndex = createCollisionEntry(existingIndex, candidateID);

					// update the disk table
					updater.put(VAL_SERIALIZER.serialize(-collisionIndex));

					if (mListener != null) {
						mListener.onEntryAdded(candidateID, value);
					}
					return candidateID;
				}

				indexCacheMisses++;
				return existingIndex;
			}

			// Multiple hash collision - check if any of the entries array are identical
			int collisionIndex = (int) -existingIndex;

			LongArrayList listBefore = add ? mCollisionMap.get(collisionIndex) : null;
			int sizeBefore = listBefore == null ? 0 : listBefore.size();

			long resultID = getOrAddCollisionEntry(updater, collisionIndex, requestedID, bytes, add);

			if (add && resultID != -3L && mListener != null) {
				LongArrayList listAfter = mCollisionMap.get(collisionIndex);
				if (listAfter != null && listAfter.size() > sizeBefore) {
					mListener.onEntryAdded(resultID, value);
				}
			}

			if (resultID != -3L && LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Multiple Hash collison - Index: %d Hash: %s Value: %s Prev: %s", candidateID, hashDebugStr, value, mCollisionMap.get(collisionIndex)));
			}
			return resultID;
		} catch (Throwable e) {
			// Every failure is logged and rethrown unchanged; the updater is still released in the
			// finally block.
			LOGGER.error(e.getMessage(), e);
			throw Utilities.rethrow(e);
		} finally {
			if (updater != null) {
				try {
					updater.release();
				} catch (Exception e) {
					LOGGER.warn("Error releasing locked page", e);
				}

			}
		}
	}

	/**
	 * Get or add the value using a cache. If the Value has been seen before, its index will be returned from the cache. If not,
	 * the index is looked up (and added if requested) and the cache is updated with the index found.
	 *
	 * @param value the value to lookup
	 * @param add   add the value to the dictionary if it's not found
	 * @return the index of the value, or -3 if it was not found and not added
	 */
	long getOrAddID(Value value, boolean add) {

		checkClosed();
		Preconditions.checkNotNull(value);

		// if the length is above the bytes and it's a literal, don't use the cache.
		CacheKey<Value> key = null;
		// Non-literals always use the cache. Literals whose label has 32 or more characters bypass
		// it, and because key stays null their result is not cached either.
		if (!(value instanceof Literal) || ((Literal) value).label().length() < MAX_LENGTH_IN_CACHE) {

			// check the cache of values if we still need it
			key = mIndexCache.key(value);
			Number cachedIndex = mIndexCache.get(key);

			if (cachedIndex != null) {
				indexCacheHits++;
				return cachedIndex.longValue();
			}
		}

		// query the index if the index isn't in cache
		long result = getOrAddUncached(value, add, -3L);

		// populate the cache if required. If the id was not found in the cache, the key is
		// non-null - and thus we know if the cache has this value or not.
		if (result != -3L && key != null) {
			mIndexCache.put(key, number(result));
		}
		return result;
	}

	// ------------------------------------------------------------------------
	// Other Private methods
	// ------------------------------------------------------------------------

	/**
	 * Log interesting stats about the dictionary
	 */
	private void logStats() {
		if (!LOGGER.isDebugEnabled())
			return;

		LOGGER.debug("HashDictionary stats");
		LOGGER.debug(
				String.format(
						"Total Dict Size: %s JVM Mem: %s OS Mem: %s HashCollisions: %d ValueLength: Avg(%3.1f) Min(%3.1f) Max(%3.1f)",
						Numbers.readable(size()),
						Memory.readable(Memory.used()),
						Memory.readable(OSUtil.getNativeMemory().mResidentMem),
						mCollisionMap == null ? 0 : mCollisionMap.elementCount() - 1,
						valueLengthStats.getMean(),
						valueLengthStats.getMin(),
						valueLengthStats.getMax()
				)
		);

		LOGGER.debug(
				String.format(
						"Index Cache Size: %s Success: %1.2f Hits: %s Misses: %s",
						Numbers.readable(mIndexCache.size()),
						((float) indexCacheHits / (indexCacheHits + indexCacheMisses)),
						Numbers.readable(indexCacheHits),
						Numbers.readable(indexCacheMisses)
				)
		);

		if (mValueCache.size() > 0) {
			LOGGER.debug(
					String.format(
							"Value Cache Size: %s Success: %1.2f Hits: %s Misses %s",
							Numbers.readable(mValueCache.size()),
							((float) valueCacheHits / (valueCacheHits + valueCacheMisses)),
							Numbers.readable(valueCacheHits),
							Numbers.readable(valueCacheMisses)
					)
			);
		}

		LOGGER.debug(
				String.format(
						"Value File Size: %s Unused: %s Fill ratio: %.2f",
						Memory.readable(mValueFile.length()),
						Memory.readable(mValueFile.length() - mValueFile.usedLength()),
						((float) mValueFile.usedLength() / mValueFile.length())
				)
		);

		LOGGER.debug(mValueFile.toString());

		// Dump value counters
		StringBuilder sb = new StringBuilder("Value types: ");
		// Starts at 1, so slot 0 of the type counters is never printed.
		for (int i = 1; i < valueTypeCounts.length; i++) {
			long count = valueTypeCounts[i];
			if (count > 0) {
				ValueIO.ValueType valueType = ValueIO.getType(i);
				sb.append(valueType).append("=").append(Numbers.readable(count)).append("; ");
			}
		}

		LOGGER.debug(sb.toString());
	}

	@VisibleForTesting
	public long getValueFileSize() {
		return mValueFile.length();
	}
}
