/*
 * Maps RDF values to long IDs and back, keeping the value bytes in a value file and a disk hash
 * table keyed by the hash of those bytes. Lookups check the in-memory index cache first, then hash
 * the serialized value and read the table entry: a positive entry is the one ID for that hash, and
 * a negative entry is the negated index of a collision list that is searched by comparing stored
 * bytes. The collision lists, magic number, layout version and hasher ID are kept in a separate
 * ".hcf" metadata file that is rewritten on persist. A Builder opens the dictionary in BUILD mode
 * for bulk loading, then closes it and reopens it in the default mode for lookups. add() and
 * persist() share a read/write lock, so a persist never runs while an add() is in progress.
 */
package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.ObjectArrayList;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.OSUtil;
import com.selrobex.common.base.ReportInterval;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.cache.Caches;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.memory.Memory;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.dht.DiskHashTable;
import com.selrobex.drasator.dht.EntryUpdater;
import com.selrobex.drasator.dht.HashFunctions;
import com.selrobex.drasator.dht.HashUtil;
import com.selrobex.drasator.dht.impl.PagedDiskHashTableBuilder;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A disk-based, low-memory footprint hashing dictionary.</p>
 */
public class HashDictionary implements MappingDictionary {

	private static final Logger LOGGER = LoggerFactory.getLogger(HashDictionary.class);

	/**
	 * Chooses how the constructor opens the value file and index: BUILD clears the index and sizes
	 * the caches for bulk loading, RESTORE uses a RestoreValueFile, and READ opens the existing
	 * files with small lookup caches.
	 */
	public static enum CreateMode {
	  BUILD,
	  RESTORE,
	  READ;
	}

  /**
   * Defaults to READ, so a dictionary opened without this option, including the one the Builder
   * reopens after removing it, uses the READ setup.
   */
  public static final ConfigProperty<CreateMode> CREATE_MODE = (ConfigProperty) MetaProperty.config("index.dictionary.create,mode", CreateMode.READ).diskIndex().temporary().creatable().build();

  /**
   * The DICT_PAGE_TYPE option overrides this in the constructor; an unparseable option value keeps
   * this default.
   */
  private static final PagedDiskHashTableBuilder.PageType DEFAULT_PAGE_TYPE = Memory.isOffHeapAvailable() ? PagedDiskHashTableBuilder.PageType.OFF_HEAP : PagedDiskHashTableBuilder.PageType.DIRECT;


  /**
   * Fraction of the constructor's memory budget given to the value-to-ID cache, used only in BUILD
   * mode; other modes use 5%.
   */
  private static final float CACHE_INDEX = SystemUtil.getPropertyAsFloat("com.selrobex.drasator.dht.dictionary.cache.index", 0.3f);

  /**
   * Fraction of the memory budget given to the hash table page cache in BUILD mode; other modes
   * use a fixed 64 MiB.
   */
  private static final float CACHE_DHT = SystemUtil.getPropertyAsFloat("com.selrobex.drasator.dht.dictionary.cache.dht", 0.6f);

  /**
   * Fraction of the memory budget given to the ID-to-value cache in every mode.
   */
  private static final float CACHE_VALUE = SystemUtil.getPropertyAsFloat("com.selrobex.drasator.dht.dictionary.cache.value", 0.2f);

	/**
	 * First int of the ".hcf" file; readMetadata rejects a file that starts with anything else.
	 */
	public static final int MAGIC = 1418588567;

	/**
	 * Newest metadata layout this class can read; readMetadata rejects any higher version.
	 */
	public static final int VERSION = 4;

  /**
   * Layouts from this version on store the hasher ID byte after the version; older files are read
   * as MURMUR.
   */
  private static final int VERSION_WITH_CONFIGURABLE_HASH = 4;

	/**
	 * Cut-off for being used in the fast key cache
	 */
	private static final int MAX_LENGTH_IN_CACHE = 32;

	/**
	 * getValue only caches values whose string form is shorter than this many characters.
	 */
	private static final int MAX_LENGTH_IN_VALUE_CACHE = 4096;

	/**
	 * Serializer
	 */
	private static final Serializers.VarLongSerializer VAL_SERIALIZER = Serializers.VAR_LONG;

	/**
	 * Turns an entry cursor into its value, so iterator() yields values only.
	 */
	private static final Function<ObjectLongCursor<Value>, Value> KEY_FUNCTION = new Function<ObjectLongCursor<Value>, Value>() {
		@Override
		public Value apply(ObjectLongCursor<Value> theCursor) {
			return theCursor.key;
		}
	};

	/**
	 * Metadata layout version: VERSION for a new dictionary, otherwise the version read from the
	 * file, so writeMetadata keeps the layout the file already has.
	 */
	private final int version;

	/**
	 * The Key-Value index map
	 */
	private DiskHashTable mIndexMap;

	/**
	 * Collision file buffer, will store an index to a collision index
	 */
	private ObjectArrayList<LongArrayList> mCollisionMap;

  /**
   * Fast map of recent indexes
   */
  private Map<Value, Number> mIndexFastCache;

	/**
	 * Fast cache of values for recent indexes
	 */
	private Map<Number, Value> mValueCache;

	/**
	 * Key file for the Key-Value map contents
	 */
	private java.io.File mIndexFile;

	/**
	 * Reference to the value file, needed for hash collision resolution.
	 */
  private ValueFile mValueFile;

	/**
	 * Collsion metadata for current storage
	 */
	private java.io.File mCollisionFile;

	/**
	 * Lock for persisting the dictionary
	 */
	private final ReadWriteLock mPersistLock = new ReentrantReadWriteLock();

	/**
	 * Set by writeBytes and cleared by persist; persist does nothing while it is false.
	 */
	private boolean isDirty = false;

  /**
   * Starts from the DICT_MINIMIZE option, but readMetadata replaces it with the stored hasher, so
   * an existing dictionary keeps hashing the way it was built.
   */
  private Hasher hasher;

	/**
	 * Decides from the index map size when writeBytes should call logStats.
	 */
	private final ReportInterval mReportInterval = new ReportInterval(11000000L);
	 /*
	 * Tracking number of each value type
	 */
	private long[] valueTypeCounts = new long[ValueIO.ValueType.values().length + 1];
	/**
	 * These hit and miss counters are only used for the ratios printed by logStats.
	 */
	private long indexCacheHits = 0;
	private long indexCacheMisses = 0;
	private long valueCacheHits = 0;
	private long valueCacheMisses = 0;
	private SummaryStatistics valueLengthStats = new SummaryStatistics();

  /**
   * Bulk-loading builder: it adds values through the dictionary it opens in BUILD mode, and
   * build() hands back a fresh instance reopened on the same directory.
   */
  public static final class Builder implements MappingDictionaryBuilder {
	  private final Directory dir;
	  private final HashDictionary dict;
	  private final Metadata options;

	  /**
	   * Sets BUILD only when the caller's options name no create mode, so a caller can still ask
	   * for RESTORE.
	   */
	  public Builder(Directory dir, Metadata options) throws IOException {
		  this.dir = dir;
		  this.options = options.copy();

		  if (!this.options.contains(CREATE_MODE)) {
			  this.options.set(CREATE_MODE, CreateMode.BUILD);
		  }

		  dict = new HashDictionary(dir, this.options);
	  }

	  /**
	   * Uses the cached path with add enabled, so the value gets a new ID from the value file
	   * unless it is already present.
	   */
	  @Override
	  public long map(Value value) {
		  return dict.getOrAddID(value, true);
	  }

	  /**
	   * Skips the index cache and passes the caller's ID as the requested ID to the value file.
	   */
	  @Override
	  public void map(Value theValue, long theID) throws IllegalArgumentException {
	    dict.getOrAddUncached(theValue, true, theID);
	  }

	  @Override
	  public long size() {
		  return dict.size();
	  }

	  /**
	   * close() persists everything; removing CREATE_MODE makes the reopened dictionary use READ,
	   * which does not clear the index built so far.
	   */
	  @Override
	  public HashDictionary build() {
		  HashDictionary aDict = dict;
		  try {
			  aDict.close();
        options.remove(CREATE_MODE);
        aDict = new HashDictionary(dir, options);
		    return aDict;
		  }
		  catch (IOException e) {
			  throw new RuntimeException(e);
		  }
	  }
  }

  public HashDictionary(final Directory theDirectory, final Metadata options) throws IOException {

    // Only a disk directory works, because every file path is built from its root directory.
    Preconditions.checkArgument(theDirectory instanceof DiskDirectory, "Expecting a disk directory but got " + theDirectory);

	  final DiskDirectory aDiskDirectory = (DiskDirectory) theDirectory;

    hasher = options.is(DiskOptions.DICT_MINIMIZE)
             ? Hasher.MURMUR
             : Hasher.SHA1;

	  String fileName = DiskOptions.DICT_FILENAME.getDefaultValue();

	  mCollisionFile = new File(aDiskDirectory.getRootDir(), fileName + ".hcf");

	  // An existing ".hcf" file means an existing dictionary: its version, hasher and collision
	  // lists are loaded and override the hasher chosen above.
	  if (mCollisionFile.exists()) {
      version = readMetadata();
	  }
    else {
      version = VERSION;
      // Slot 0 holds an empty placeholder, so collision indexes start at 1 and a negated index
      // stored in the table is always below zero.
      mCollisionMap = new ObjectArrayList<>();
		  mCollisionMap.add(new LongArrayList());
	  }

	  mIndexFile = new File(aDiskDirectory.getRootDir(), fileName + ".key");

	  final File aValueFile = new File(aDiskDirectory.getRootDir(), fileName + ".val");

    final CreateMode createMode = options.get(CREATE_MODE);
    final boolean bulkLoad = createMode == CreateMode.BUILD;

    // Only RESTORE takes the first branch, and a collision-free hasher in BUILD mode takes the
    // second. Every other case uses a memory-mapped value file.
    if (createMode == CreateMode.RESTORE) {
      mValueFile = new RestoreValueFile(this, aValueFile, options);
    }
    else if (hasher.isCollisionFree() && bulkLoad) {
      mValueFile = new BulkLoadValueFile(this, aValueFile, options);
    }
    else {

      // When the hasher can collide, a build must read back stored bytes to tell colliding values
      // apart, hence WRITE_READ; outside a build the file is opened READ_WRITE.
      final MMapValueFile.Mode mode = bulkLoad
                                      ? hasher.isCollisionFree()
                                        ? MMapValueFile.Mode.WRITE
                                        : MMapValueFile.Mode.WRITE_READ
                                      : MMapValueFile.Mode.READ_WRITE;

      options.set(MMapValueFile.MMAP_MODE, mode);

      mValueFile = new MMapValueFile(this, aValueFile, options);
    }

    long memoryMax = com.selrobex.common.base.Memory.max();
    // The budget is half the JVM maximum above 512 MiB, otherwise a flat 128 MiB. For example, a 4
    // GiB maximum gives 2 GiB, while 256 MiB also gives 128 MiB.
    long memoryToUse = memoryMax > 512l * 1024 * 1024
                       ? memoryMax / 2
                       : 128l * 1024 * 1024;

		long memoryIndexCache = (long) (bulkLoad
      ? (CACHE_INDEX * memoryToUse)
      : 0.05f * memoryToUse);

    // Capped at 2 GiB and estimated at 384 bytes an entry. With a 2 GiB budget, BUILD gets 0.3 × 2
    // GiB ≈ 644,245,094 bytes, about 1,677,721 entries; READ gets 5%, about 279,620 entries.
    long countIndexCache = Math.min(memoryIndexCache, 2l * 1024 * 1024 * 1024) / 384L;

    long memoryIndexMap = (long) (bulkLoad ? CACHE_DHT * memoryToUse : 6.7108864e7f);
    long memoryValueCache = (long) (CACHE_VALUE * memoryToUse);
    // With a 2 GiB budget, 0.2 gives about 429,496,729 bytes, which at 128 bytes an entry is about
    // 3,355,443 cached values.
    long countValueCache = memoryValueCache / 128L; // estimate for the average entry

    // The int casts rely on the caps above: the index cache count is at most 2 GiB / 384.
    mIndexFastCache = Caches.newConcurrentCache(1 * 1024, (int) countIndexCache);
    mValueCache = Caches.newConcurrentCache(1 * 1024, (int) countValueCache);

    PagedDiskHashTableBuilder.PageType pageType = DEFAULT_PAGE_TYPE;
    try {
      // The option is upper-cased first, so its case does not matter; a missing or unknown name is
      // logged and the default is kept.
      pageType = PagedDiskHashTableBuilder.PageType.valueOf(options.get(DiskOptions.DICT_PAGE_TYPE).toUpperCase());
    }
    catch (Exception e) {
      LOGGER.warn("Invalid page type specified for the dictionary", e);
    }

    int pageSize = options.get(DiskOptions.DICT_PAGE_SIZE).intValue();

    // Keys are already hash bytes, so the table uses the identity hash function; clear(bulkLoad)
    // empties an existing index when building.
    final PagedDiskHashTableBuilder builder = new PagedDiskHashTableBuilder(mIndexFile)
      .clear(bulkLoad)
      .pageType(pageType)
      .persistBeforeClose(false)
      .pageSizeInBytes(pageSize)
      .maxCacheSizeInBytes(memoryIndexMap)
      .initTableSizeInBytes(64 * 1024L)
      .overflowRatioThreshold(0.35f)
      .fillRatioThreshold(0.95f)
      .hashFunction(HashFunctions.IDENTITY)
      ;

    // Fixed-length hashes give fixed-size keys of bits/8 bytes (a 128-bit hash gives 16-byte
    // keys); other hashes use compact variable-length entries.
    if (hasher.isFixedLength()) {
      builder.fixedKeyLength(hasher.bits() / Byte.SIZE);
    }
    else {
      builder.compactEntry(true);
    }

    mIndexMap = builder.build();

    // Runs after all three stores are open, so a mismatch between them fails construction with an
    // IOException.
    compareSizes();

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("HASH {}", hasher);
      LOGGER.debug("COMPRESS - URI: {} Literal: {}", options.get(DiskOptions.DICT_COMPRESS_NAMESPACE), options.get(DiskOptions.DICT_COMPRESS_LITERAL));
      LOGGER.debug("VALUE_FILE {}", mValueFile.getClass().getSimpleName());
      LOGGER.debug("MAX_MEMORY {}", com.selrobex.common.base.Memory.readable(com.selrobex.common.base.Memory.max()));
      LOGGER.debug("MAX_INDEX_MAP_MEM {}", com.selrobex.common.base.Memory.readable(memoryIndexMap));
      LOGGER.debug("MAX_INDEX_CACHE_MEM {} ({} entries) Max Length: {}", com.selrobex.common.base.Memory.readable(memoryIndexCache), Numbers.readable(countIndexCache), MAX_LENGTH_IN_CACHE);
      LOGGER.debug("MAX_VALUE_CACHE_SIZE {} ({} entries)", com.selrobex.common.base.Memory.readable(memoryValueCache), Numbers.readable(countValueCache));
    }
  }

	/**
	 * Each value file entry is reached either from its own table entry or from a collision list
	 * whose entries share one table entry. For example, 10 table entries plus one list of 3 IDs
	 * must match 10 + 2 = 12 values; slot 0 is skipped.
	 */
	private void compareSizes() throws IOException {
		final long aValueFileSize = mValueFile.size();
		final long aIndexMapSize = mIndexMap.size();
		int aCollisionSize = 0;

		for (int i = 1; i < mCollisionMap.size(); i++) {
			aCollisionSize += mCollisionMap.get(i).elementsCount - 1;
		}

		if (aValueFileSize != aIndexMapSize + aCollisionSize) {
			LOGGER.error("Dictionary corruption {} != {}", mValueFile.size(), mIndexMap.size());

			throw new IOException("Dictionary file is corrupt, rebuild the database");
		}
	}

	/**
	 * Reads the layout writeMetadata writes: magic, version, an optional hasher byte, list count,
	 * then each list's length and longs. It sets the hasher field as a side effect and returns the
	 * version.
	 */
	private synchronized int readMetadata() throws IOException {
		LOGGER.debug("Reading the dictionary from file {}", mCollisionFile);
		final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(mCollisionFile)));

		try {
			final int magic = in.readInt();

			if (magic != MAGIC) {
				throw new IllegalArgumentException("Invalid dictionary file, magic number does not match: " + magic);
			}

			final int version = in.readInt();

      if (version > VERSION) {
        throw new IllegalArgumentException("Invalid dictionary file, unsupported version: " + version);
      }

      if (version < VERSION_WITH_CONFIGURABLE_HASH) {
        hasher = Hasher.MURMUR;
      }
      else {
        hasher = Hasher.forID(in.readByte());
      }

			final int collisionMapSize = in.readInt();

			LOGGER.debug("Read Collision count {}", collisionMapSize);

			mCollisionMap = new ObjectArrayList<LongArrayList>(collisionMapSize);

			for (int i = 0; i < collisionMapSize; i++) {
				final int listSize = in.readInt();
				final LongArrayList list = new LongArrayList(listSize);

				for (int j = 0; j < listSize; j++) {
					// The list is created with capacity listSize, so its buffer is filled directly
					// and elementsCount is set once afterwards.
					list.buffer[j] = in.readLong();
				}

				list.elementsCount = listSize;

				mCollisionMap.add(list);
			}

			LOGGER.debug("Collision map {}", mCollisionMap);

      return version;
		}
		catch (Exception e) {
			// Magic and version errors are also caught here, so callers only ever see an
			// IOException that carries the original message.
			throw new IOException("Invalid dictionary file: " + e.getMessage());
		}
		finally {
			in.close();
		}
	}

	/**
	 * Overwrites the ".hcf" file with every collision list, including the empty placeholder in
	 * slot 0, so readMetadata restores the same indexes.
	 */
	private void writeMetadata() throws IOException {
		final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mCollisionFile)));

		try {
		out.writeInt(MAGIC);
		out.writeInt(version);

    // The hasher byte is written only for layouts that read it back, keeping older files readable
    // by readMetadata.
    if (version >= VERSION_WITH_CONFIGURABLE_HASH) {
      out.writeByte(hasher.id());
    }

		out.writeInt(mCollisionMap.size());

		for (Iterator<ObjectCursor<LongArrayList>> it = mCollisionMap.iterator(); it.hasNext();) {
			final ObjectCursor<LongArrayList> cursor = it.next();
			final LongArrayList list = cursor.value;

			out.writeInt(list.elementsCount);

			for (int i = 0; i < list.elementsCount; i++) {
				final long element = list.buffer[i];
				out.writeLong(element);
			}
		}
		}
		finally {
		out.close();
		}
	}

	/**
	 * A null index map marks the dictionary as closed; close() sets it.
	 */
	public boolean isClosed() {
		return mIndexMap == null;
	}

	protected void checkClosed() {
		if (isClosed()) {
			throw new IllegalStateException("Dictionary already closed");
		}
	}

	/**
	 * A second call returns at once. Otherwise it persists before closing the table and value
	 * file, so unsaved entries and collision lists reach disk.
	 */
	@Override
	public synchronized void close() throws IOException {
		if (isClosed()) {
			return;
		}
		persist();

		mIndexMap.close();
		mValueFile.close();

		mIndexMap = null;
		mIndexFastCache = null;
	}

	/**
	 * Every new value passes through here, so this marks the dictionary dirty and returns the ID
	 * the value file assigns, which may be the requested one.
	 */
	private long writeBytes(final ByteOutput bytes, final long requestedID) throws IOException {
		isDirty = true;

		valueLengthStats.addValue(bytes.length);
		// The first serialized byte is the value type code and is used as an index into the type
		// counts that logStats prints from index 1 up.
		valueTypeCounts[bytes.data[0]]++;

		long offset = mValueFile.write(bytes, requestedID);

		if (mReportInterval.isReport(mIndexMap.size())) {
			logStats();
		}

		return offset;
	}

	/**
	 * Prints size, memory, collision list count (minus the placeholder), cache hit ratios, value
	 * file fill and counts per value type, but only when debug logging is on.
	 */
	public void logStats() {
		if (!LOGGER.isDebugEnabled()) {
			return;
		}

		LOGGER.debug("HashDictionary stats");
		LOGGER.debug(String.format("Total Dict Size: %s JVM Mem: %s OS Mem: %s "
					+ "HashCollisions: %d ValueLength: Avg(%3.1f) Min(%3.1f) Max(%3.1f)", Numbers.readable(size()), com.selrobex.common.base.Memory
					.readable(com.selrobex.common.base.Memory.used()), com.selrobex.common.base.Memory.readable(OSUtil.getNativeMemory().mResidentMem), mCollisionMap.elementsCount - 1,
					valueLengthStats.getMean(), valueLengthStats.getMin(), valueLengthStats.getMax()));

			LOGGER.debug(String.format("Index Cache Size: %s Success: %1.2f Hits: %s Misses: %s", Numbers.readable(mIndexFastCache
						.size()), (float) indexCacheHits / (indexCacheHits + indexCacheMisses), Numbers.readable(indexCacheHits),
						Numbers.readable(indexCacheMisses)));

			if (mValueCache.size() > 0) {
				LOGGER.debug(String.format("Value Cache Size: %s Success: %1.2f Hits: %s Misses %s", Numbers
							.readable(mValueCache.size()), (float) valueCacheHits / (valueCacheHits + valueCacheMisses),
							Numbers.readable(valueCacheHits), Numbers.readable(valueCacheMisses)));
			}

      LOGGER.debug(String.format("Value File Size: %s Unused: %s Fill ratio: %.2f",
                                 com.selrobex.common.base.Memory.readable(mValueFile.length()),
                                 com.selrobex.common.base.Memory.readable(mValueFile.length() - mValueFile.usedLength()),
                                 (float)mValueFile.usedLength() / mValueFile.length()));

      LOGGER.debug(mValueFile.toString());

			StringBuilder sb = new StringBuilder("Value types: ");

			for (int i = 1; i < valueTypeCounts.length; i++) {
				final long count = valueTypeCounts[i];
				if (count > 0) {
					final ValueIO.ValueType valueType = ValueIO.getType(i);

					sb.append(valueType).append("=").append(Numbers.readable(count)).append("; ");
				}
			}
			LOGGER.debug(sb.toString());
	}

	/**
	 * Holds the read lock so that persist, which takes the write lock, cannot run in the middle of
	 * an add.
	 */
	@Override
	public long add(final Value value) {
		final Lock aLock = mPersistLock.readLock();

		aLock.lock();

		try {
			return getOrAddID(value, true);
		}
		finally {
			aLock.unlock();
		}
	}

	/**
	 * Never adds: an unknown value returns -3L.
	 */
	@Override
	public long getID(final Value value) {
		return getOrAddID(value, false);
	}

	/**
	 * Returns the value's ID, or -3L when it is absent and add is false. Only results other than
	 * -3L are cached, so a miss is looked up again next time.
	 */
	protected long getOrAddID(final Value value, final boolean add) {
		checkClosed();

    // A null value throws NullPointerException before any cache or disk access.
    if (value == null) {
      Preconditions.checkNotNull(value);
    }

		// check if it might be in the cache; long literals are not cached
		boolean isCacheable = false;

		final boolean isLiteral = value instanceof Literal;

		// Non-literals are always cacheable; a literal is cacheable only if its label is under 32
		// characters, so "hello" is cached but a 40-character label is not.
		isCacheable = !isLiteral || ((Literal) value).getLabel().length() < MAX_LENGTH_IN_CACHE;

		if (isCacheable) {
			final Number cachedIndex = mIndexFastCache.get(value);

			if (cachedIndex != null) {
				indexCacheHits++;
				return cachedIndex.longValue();
			}
		}

    // Passing -3L as the requested ID leaves the choice of a new ID to the value file.
    long result = getOrAddUncached(value, add, -3L);

    if (result != -3L && isCacheable) {
      mIndexFastCache.put(value, number(result));
    }

    return result;
	}

  /**
   * Serializes the value, hashes the bytes and locks the table entry for that hash, then handles
   * three cases: no entry, a single ID, or a collision list.
   */
  protected long getOrAddUncached(final Value value, final boolean add, final long requestedID) {
    EntryUpdater updater = null;

    try {

      // A null result means no bytes could be produced for this lookup, and it is treated as not
      // found.
      ByteOutput bytes = mValueFile.io().write(value, this, add);

      if (bytes == null) {
        return -3L;
      }

      byte[] hashBytes = hasher.hash(bytes.data, bytes.length);

      final String hashDebugStr = LOGGER.isDebugEnabled() ? HashUtil.toHexString(bytes.data, 0, bytes.length) : null;
      long candidateID = -3L;

      // The entry for this hash stays locked until the finally block releases it, so the read and
      // the put below act as one step for that key.
      updater = mIndexMap.update(hashBytes);

      byte[] existingIndexBytes = updater.get();

      // 1st - is the value not found

      if (existingIndexBytes == null) {
        if (!add) {
          return -3L;
        }

        candidateID = writeBytes(bytes, requestedID);

        updater.put(VAL_SERIALIZER.serialize(candidateID));

        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("Index: %d Value: %s Bytes (%d): %s", candidateID, value, bytes.length, hashDebugStr));
        }

        return candidateID;
      }

      // 2nd - is the value found once, possible a collision situation?

      final long existingIndex = VAL_SERIALIZER.deserialize(existingIndexBytes);

      // A positive entry holds one ID; a negative entry holds the negated index of a collision
      // list.
      if (existingIndex > 0) {

        if (!hasher.isCollisionFree()) {
          // Don't assume that the few-collisions are different values.
          if (mValueFile.contains(existingIndex, bytes)) {
            indexCacheMisses++;
            return existingIndex;
          }
          // a different value with the same hash, so this is a collision
        }
        else {
          // the hash is collision free, so the stored value is the same
          indexCacheMisses++;
          return existingIndex;
        }

        // A lookup without add stops here: the hash matched, but the stored bytes belong to a
        // different value.
        if (!add) {
          return -3L;
        }

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("First Hash collison - Index: %d Hash: %s Value: %s Prev: %d", candidateID, hashDebugStr, value, existingIndex));
        }

        candidateID = writeBytes(bytes, requestedID);

        // The new list holds the existing and new IDs, and the table entry is switched to its
        // negated index, for example -1 for the first list.
        int collisionIndex = createCollisionEntry(existingIndex, candidateID);

        updater.put(VAL_SERIALIZER.serialize(-collisionIndex));

        return candidateID;
      }

      // 3rd - is the hash found for more than a single value

      int collisionIndex = (int) -existingIndex;

      // Searches the list or appends to it; -3L comes back only when the value is absent and add
      // is false.
      final long resultID = getOrAddCollisionEntry(updater, collisionIndex, requestedID, bytes, add);

      if (resultID != -3L) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Multiple Hash collison - Index: %d Hash: %s Value: %s Prev: %s", candidateID, hashDebugStr, value, mCollisionMap.get(collisionIndex)));
        }
      }

      return resultID;
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
    finally {
      // The entry is released on every path, including early returns and IOExceptions; a failed
      // release is only logged, so the lookup result still stands.
      if (updater != null) {
        try {
          updater.release();
        }
        catch (Exception e) {
          LOGGER.warn("Error releasing locked page", e);
        }
      }
    }
  }

	/**
	 * The new list's index is the current list count, taken under the same lock that guards
	 * appends, so two callers never get the same index.
	 */
	private int createCollisionEntry(final long firstID, final long secondID) {
		synchronized (mCollisionMap) {
			final int collisionIndex = mCollisionMap.size();

			final LongArrayList collisionList = new LongArrayList();
			collisionList.add(firstID);
			collisionList.add(secondID);

			mCollisionMap.add(collisionList);

			return collisionIndex;
		}
	}

	/**
	 * Compares the value bytes with each ID in the list and returns the match. Otherwise, when
	 * adding, it writes the value and appends its ID while holding the collision map lock.
	 */
	private long getOrAddCollisionEntry(final EntryUpdater updater, final int collisionIndex, long candidateID, final ByteOutput bytes, final boolean add) throws IOException {
		synchronized (mCollisionMap) {

			final LongArrayList collisionList = mCollisionMap.get(collisionIndex);

			for (final LongCursor cursor : collisionList) {
				if (mValueFile.contains(cursor.value, bytes)) {
					indexCacheMisses++;
					return cursor.value;
				}
			}

			if (!add) {
				return -3L;
			}

			// keep the entry pointing at the collision list
			updater.put(VAL_SERIALIZER.serialize(-collisionIndex));

			candidateID = writeBytes(bytes, candidateID);

			// This grows the list in place, and compareSizes counts the extra ID as one more value
			// behind the same table entry.
			collisionList.add(candidateID);

			return candidateID;
		}
	}

	/**
	 * Boxes IDs below Integer.MAX_VALUE as Integer and larger ones as Long. Both caches must use
	 * this same boxing, because an Integer and a Long with equal values are not equal keys. For
	 * example, 300 becomes Integer 300, while 3,000,000,000 becomes a Long.
	 */
	private Number number(final long value) {
		return value < Integer.MAX_VALUE ? (Number) Integer.valueOf((int) value) : Long.valueOf(value);
	}

	@Override
	public Value getValue(long index) {
		return getValue(index, true);
	}

	/**
	 * The cache is checked even when theUseCache is false; that flag only controls whether a value
	 * read from the file is cached.
	 */
	@Override
	public Value getValue(final long index, boolean theUseCache) {
		checkClosed();

		final Number key = number(index);

		Value value = mValueCache.get(key);

		if (value != null) {
			valueCacheHits++;
			return value;
		}

		try {
			// IDs below 256 return null without reading the value file.
			if (index < 256) {
				return null;
			}

			value = mValueFile.read(index);

			valueCacheMisses++;

			// A value is cached only when asked and when its string form is shorter than 4096
			// characters.
			if (theUseCache && value.stringValue().length() < MAX_LENGTH_IN_VALUE_CACHE) {
				mValueCache.put(key, value);
			}
		}
		catch (Exception e) {
			// A read failure is only logged, so the caller gets null instead of an exception.
			LOGGER.debug("Error reading index " + index, e);
			// log and ignore
		}

		return value;
	}

	/**
	 * Holds the write lock, so it waits for any add() in progress. It then writes the value file,
	 * collision metadata and index table, in that order, and does nothing if no value was written
	 * since the last persist.
	 */
	@Override
	public void persist() throws IOException {
		checkClosed();
		if (isDirty) {
			final Lock aLock = mPersistLock.writeLock();
			aLock.lock();
			try {
				LOGGER.debug("Persisting the dictionary " + mIndexFile);
				mValueFile.persist();
				LOGGER.debug("Persisted value file");
				writeMetadata();
				LOGGER.debug("Persisted " + mCollisionFile);
				mIndexMap.persist();
				LOGGER.debug("Persisted index file");
				LOGGER.debug("Persisting the dictionary completed");
				isDirty = false;
			}
			finally {
				aLock.unlock();
			}
		}
	}

	/**
	 * Counts values in the value file, including those that share a hash entry through a collision
	 * list.
	 */
	@Override
  public long size() {
		return mValueFile.size();
	}

	public long getKeyFileSize() throws IOException {
		return mIndexFile.length();
	}

	public long getValueFileSize() throws IOException {
		return mValueFile.length();
	}

	@Override
  public Iterator<Value> iterator() {
		return Iterators.transform(entries(), KEY_FUNCTION);
	}

	/**
	 * Entries come from the value file, so values only reachable through collision lists are
	 * included too.
	 */
	@Override
  public Iterator<ObjectLongCursor<Value>> entries() {
		return mValueFile.iterator();
	}
}
