package com.selrobex.common.memory;

import com.selrobex.common.memory.buffer.LongByteBuffer;
import com.selrobex.common.memory.buffer.LongByteBuffers;
import com.selrobex.common.memory.buffer.OffHeapLongByteBuffer;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.hash.Funnel;
import com.google.common.hash.HashFunction;
import com.google.common.math.LongMath;

import io.netty.util.internal.PlatformDependent;

import java.util.Iterator;
import java.util.Map;

/**
 * Implementation of a HashMap directly off the reference JVM.
 *
 * @param <Key> the type of key objects stored in the map
 * @param <Value> the type of the value objects stored in the map
 */
public final class OffHeapHashMap<Key, Value> implements OffHeapMap<Key, Value>, MemoryFlyweight {

	/**
	 * Layout: the map reference holds the entry count and the address of an off-heap array of
	 * longs, one per bucket. Each non-zero slot holds the address of an off-heap list of
	 * fixed-size entries, and zero marks an empty bucket.
	 */
	private final HashFunction mHashFunction;
	private final Funnel<Key> mHashFunnel;
	/**
	 * mListView and mEntryView are reusable flyweights that every operation re-points. Concurrent
	 * calls on one instance would move each other's position, so an instance must not be shared
	 * across threads.
	 */
	private FlyweightOffHeapObjectList<IEntry<Key, Value>> mListView;
	private final EntryView<Key, Value> mEntryView;
	private final MapEntrySerializer<Key, Value> mEntrySerializer;

	private boolean mDisposed = false;

	/**
	 * Checked after each put. With 16 buckets, 12 keys give 12/16 = 0.75 and the 13th gives
	 * 0.8125, which triggers a rehash.
	 */
	private static final double LOAD_FACTOR = 0.8;

	private static final int DEFAULT_BUCKET_SIZE = 16;
	private MapReference mReference;
	private final MemoryPool mMemoryPool;

	/**
	 * Bucket indexes come from the hash, so the key serializer and hash function must match those
	 * used when the entries were written.
	 */
	OffHeapHashMap(final MemoryPool theMemoryPool, MapReference theMapReference, HashFunction theHashFunction, HashableObjectSerializer<Key> theKeySerializer, ObjectSerializer<Value> theValueObjectSerializer) {
		mMemoryPool = theMemoryPool;
		mReference = theMapReference;
		mEntrySerializer = new MapEntrySerializer<Key, Value>(theKeySerializer, theValueObjectSerializer);
		mEntryView = new EntryView<Key, Value>(theMemoryPool, theKeySerializer, theValueObjectSerializer);
		mHashFunnel = theKeySerializer.hashFunnel();
		mHashFunction = theHashFunction;
	}

	/**
	 * <p>
	 * Create a new off-heap hash map using the default bucket size.  In general it is preferred to use {@link #create(MemoryPool, HashableObjectSerializer, ObjectSerializer, long)} 
	 * as this will ensure fewer rehashes and memory resizes are necessary during performance critical sections.
	 * </p>
	 * 
	 * @param theMemoryPool the pool of off-heap memory
	 * @param theKeyObjectSerializer the serializer for keys
	 * @param theValueObjectSerializer the serializer for values
	 * @param <Key> the type of keys
	 * @param <Value> the type of values
	 * @return a reference to the new map instance (using the supplied pool)
	 *
	 * @see #create(MemoryPool, HashableObjectSerializer, ObjectSerializer, long)
	 */
    public static <Key, Value> OffHeapHashMap<Key, Value> create(MemoryPool theMemoryPool, HashableObjectSerializer<Key> theKeyObjectSerializer, ObjectSerializer<Value> theValueObjectSerializer) {
		return OffHeapHashMap.create(theMemoryPool).view(theMemoryPool, theKeyObjectSerializer, theValueObjectSerializer);
    }

	/**
	 * <p>
	 * <p>
	 * Create a new off-heap hash map using the memory pool and object serializers, as well as defining an initial bucket size.  In general
	 * it is preferred to define a bucket size using either this method or {@link #create(MemoryPool, HashFunction, HashableObjectSerializer, ObjectSerializer, long)} 
	 * as this will ensure fewer rehashes and memory resizes are necessary during performance critical sections.
	 * </p>
	 * 
	 * @param theMemoryPool the pool of off-heap memory
	 * @param theKeyObjectSerializer the serializer for keys
	 * @param theValueObjectSerializer the serializer for values
	 * @param theExpectedSize an approximation of the expected number of elements in the map
	 * @param <Key> the type of keys
	 * @param <Value> the type of values
	 * @return a reference to the new map instance (using the supplied pool)
	 *
	 * @see #create(MemoryPool, HashFunction, HashableObjectSerializer, ObjectSerializer, long)
	 */
	public static <Key, Value> OffHeapHashMap<Key, Value> create(MemoryPool theMemoryPool, HashableObjectSerializer<Key> theKeyObjectSerializer, ObjectSerializer<Value> theValueObjectSerializer, long theExpectedSize) {
		return OffHeapHashMap.create(theMemoryPool, theExpectedSize).view(theMemoryPool, theKeyObjectSerializer, theValueObjectSerializer);
	}

	/**
	 * <p>
	 * Create a new off-heap hash map using the memory pool and object serializers, as well as defining an initial bucket size.
	 * </p>
	 * 
	 * @param theMemoryPool  the pool of off-heap memory
	 * @param theCustomKeyHashFunction the hash function for the keys
	 * @param theKeyObjectSerializer the serializer for keys
	 * @param theValueObjectSerializer the serializer for values
	 * @param theExpectedSize the expected size of the hash map
	 * @param <Key> the type of keys
	 * @param <Value> the type of values
	 * @return a reference to the new map instance (using the supplied pool)
     *
	 * @see #create(MemoryPool, HashableObjectSerializer, ObjectSerializer, long)
	 */
    public static <Key, Value> OffHeapHashMap<Key, Value> create(MemoryPool theMemoryPool, HashFunction theCustomKeyHashFunction, HashableObjectSerializer<Key> theKeyObjectSerializer, ObjectSerializer<Value> theValueObjectSerializer, long theExpectedSize) {
	 	return OffHeapHashMap.create(theMemoryPool, theExpectedSize).view(theMemoryPool, theCustomKeyHashFunction, theKeyObjectSerializer, theValueObjectSerializer);
    }


    /**
     * Create a map reference backed by a bucket array of the default size
     */
    static MapReference create(final MemoryPool thePool) {
        return create(thePool, DEFAULT_BUCKET_SIZE);
    }

	static MapReference create(MemoryPool thePool, long theInitialSize) {
		// Rounds the expected size up to a power of two. For example, 16 stays 16 and 100 becomes
		// 128 (highestOneBit(99) = 64, shifted left once).
		long aExpectedSize = LongMath.ceilingPowerOfTwo(Math.max(theInitialSize, 1L));
        final OffHeapLongArray aArray = OffHeapLongArray.create(thePool, aExpectedSize);
		// A fresh reference starts with a count of zero and points at the new bucket array.
		final MapReference aRef = MapReference.allocate(thePool);
		aRef.size(0);
        aRef.objectAddress(aArray.address());
		return aRef;
	}

	/**
     * Return the load factor for the map
     */
	private double loadFactor() {
        // Multiplying by 1.0 forces floating-point division, so 12 entries over 16 buckets give
        // 0.75 rather than 0.
        return size() * 1.0 / (1L * buckets().length());
    }

	private OffHeapLongArray buckets() {
		return OffHeapLongArray.view(mMemoryPool, mReference.objectAddress());
	}

	@Override
	public String toString() {
		return "OffHeapHashMap @ " + mReference.objectAddress();
	}

	@Override
	public void setAddress(long theAccess) {
        mReference.setAddress(theAccess);
	}

	@SuppressWarnings({"deprecation"})
    @Override
	public void clear() {
		if (mDisposed) {
			throw new IllegalStateException("Cannot access disposed object");
		}

		// Bucket lists are emptied but stay allocated, and the bucket count does not shrink.
		final OffHeapLongArray aBuckets = buckets();
        final long aSize = aBuckets.length();
        for (long i = 0; i < aSize; i++) {
            final long aAddr = aBuckets.get(i);
            if (aAddr != 0L) {
                bucket(aAddr).clear();
            }
        }
        mReference.size(0L);
    }

	@Override
	public Value put(Key theKey, Value theValue) {
		if (mDisposed) {
			throw new IllegalStateException("Cannot access disposed object");
		}

		// insert returns null for a new key, so the count grows only then. Replacing the value of
		// an existing key leaves the count unchanged.
		final Value aValue = insert(buckets(), theKey, theValue);
        if (aValue == null) {
            mReference.size(size() + 1);
        }
        
        // The check runs after the insert, so the new entry is already counted.
        if (loadFactor() > LOAD_FACTOR) {
            rehash();
        }
        return aValue;
	}

	private Value insert(OffHeapLongArray theBuckets, Key theKey, Value theValue) {
        return insert(theBuckets, hashCode(theKey), theKey, theValue);
    }

    /**
     * The bucket is chosen by remainder over the bucket count. An empty slot (0) gets a new list
     * with room for two entries, and its address is stored back into the slot.
     */
    private Value insert(OffHeapLongArray theBuckets, long theHashCode, Key theKey, Value theValue) {
        final long aIndex = theHashCode % theBuckets.length();
        long aAddr = theBuckets.get(aIndex);

        final OffHeapList<IEntry<Key, Value>> aArray;
        if (aAddr == 0) {
            final long aPointer = FlyweightOffHeapObjectList.create(mMemoryPool, mEntrySerializer, 2);
            aArray = bucket(aPointer);
            theBuckets.set(aIndex, aPointer);
        }
        else {
            aArray = bucket(aAddr);
		}

        final long aSize = aArray.size();
        for (long i = 0; i < aSize; i++) {
            // get(i, view) points mEntryView at the stored entry, so the key and value are read
            // and overwritten in off-heap memory in place.
            aArray.get(i, mEntryView);
            final Key aKey = mEntryView.getKey();
            if (Objects.equal(theKey, aKey)) {
                // The old value is read before it is overwritten. The stored hash code is left as
                // is because the key is equal.
                final Value aOldValue = mEntryView.getValue();

                mEntryView.setKey(theKey);
                mEntryView.setValue(theValue);
                return aOldValue;
            }
        }

        // The hash code is stored with the entry so that rehash can place it without hashing the
        // key again.
        aArray.add(new Entry<Key, Value>(theHashCode, theKey, theValue));
        return null;
    }

    /**
     * Used only while rebuilding. Keys in the old table are already distinct, so the equality scan
     * of insert is skipped and every entry is appended.
     */
    private Value rehashInsert(OffHeapLongArray theBuckets, long theHashCode, Key theKey, Value theValue) {
        final long aIndex = theHashCode % theBuckets.length();
        long aAddr = theBuckets.get(aIndex);

        final OffHeapList<IEntry<Key, Value>> aArray;
        if (aAddr == 0L) {
            final long aPointer = FlyweightOffHeapObjectList.create(mMemoryPool, mEntrySerializer, 2L);
            aArray = bucket(aPointer);
            theBuckets.set(aIndex, aPointer);
        }
        else {
            aArray = bucket(aAddr);
		}

        aArray.add(new Entry<Key, Value>(theHashCode, theKey, theValue));
        return null;
    }

	/**
     * rehash all items in the map
     */
    private void rehash() {
		// Grows the bucket array fourfold, for example from 16 to 64 buckets. Every entry is
		// copied before any old list is freed, so the old and new structures occupy memory at the
		// same time.
		final OffHeapLongArray aBuckets = buckets();
        final long aNumBuckets = aBuckets.length();

		final OffHeapLongArray aNewBuckets = OffHeapLongArray.create(mMemoryPool, (aNumBuckets << 1) << 1);

        for (long i = 0; i < aNumBuckets; i++) {
            final long aAddr = aBuckets.get(i);
            if (aAddr != 0L) {
                OffHeapList<IEntry<Key, Value>> aBucketArray = bucket(aAddr);
                final long aSize = aBucketArray.size();
                for (long aIdx = 0; aIdx < aSize; aIdx++) {
                    IEntry<Key, Value> aEntry = aBucketArray.get(aIdx, mEntryView);
                    rehashInsert(aNewBuckets, aEntry.getHashCode(), aEntry.getKey(), aEntry.getValue());

                    // rehashInsert calls bucket(), which re-points the shared list view at the
                    // destination list. The view must be pointed back at the source bucket before
                    // the next entry is read.
                    aBucketArray = bucket(aAddr);
                }
            }
        }

        // The old lists are freed only after all entries are copied. The old array is freed next,
        // and the reference is switched to the new array last.
        for (long i = 0L; i < aNumBuckets; i++) {
            final long aAddr = aBuckets.get(i);
			if (aAddr != 0) {
				ListReference.dispose(mMemoryPool, aAddr);
			}
		}

		aBuckets.dispose();
        mReference.objectAddress(aNewBuckets.address());
    }

	/**
	 * Returns the single shared flyweight, created on first use and re-pointed afterwards. Any
	 * list returned earlier now reads from the new address.
	 */
	private OffHeapList<IEntry<Key, Value>> bucket(long theAddress) {
		if (mListView == null) {
			mListView = FlyweightOffHeapObjectList.view(mMemoryPool, mEntrySerializer, theAddress);
		}
		else {
			mListView.setAddress(theAddress);
		}
		return mListView;
	}

	@SuppressWarnings({"deprecation"})
	@Override
	public Value remove(Key theKey) {
		if (mDisposed) {
			throw new IllegalStateException("Cannot access disposed object");
		}

		// The count drops only when a matching key is found. A bucket list emptied this way stays
		// allocated.
		final long aHashCode = hashCode(theKey);

		final OffHeapLongArray aBuckets = buckets();

		final long aIndex = aHashCode % aBuckets.length();
		final long aBucket = aBuckets.get(aIndex);
		if (aBucket != 0L) {
			final OffHeapList<IEntry<Key, Value>> aArray = bucket(aBucket);
            final long aSize = aArray.size();
            for (long i = 0L; i < aSize; i++) {
                aArray.get(i, mEntryView);
                if (Objects.equal(theKey, mEntryView.getKey())) {
                    final Value aValue = mEntryView.getValue();
                    aArray.remove(i);
                    mReference.size(size() - 1);
                    return aValue;
                }
            }
        }
        return null;
    }

	@Override
	public boolean containsKey(Key theKey) {
		// A key counts as present only when its value reads back non-null.
		return get(theKey) != null;
	}

	private long hashCode(Key theKey) {
		// This value is stored with each entry and reduced modulo the bucket count to pick a
		// bucket.
		return Math.abs(mHashFunction.newHasher().putObject(theKey, mHashFunnel).hash().asLong());
	}

	@Override
	public Value get(Key theKey) {
		if (mDisposed) {
			throw new IllegalStateException("Cannot access disposed object");
		}

		// A null key returns null without being hashed.
		if (theKey == null) {
			return null;
        }

        final long aHashCode = hashCode(theKey);

        final OffHeapLongArray aBuckets = buckets();

        final long aIndex = aHashCode % aBuckets.length();
        final long aBucket = aBuckets.get(aIndex);
        if (aBucket != 0L) {
			final OffHeapList<IEntry<Key, Value>> aArray = bucket(aBucket);
            final long aSize = aArray.size();
            for (long i = 0; i < aSize; i++) {
                aArray.get(i, mEntryView);
                if (Objects.equal(theKey, mEntryView.getKey())) {
                    return mEntryView.getValue();
                }
            }
        }
        return null;
	}

	@Override
	public Iterable<Key> keys() {
		if (mDisposed) {
			throw new IllegalStateException("Cannot access disposed object");
		}
		return Iterables.transform(entries(), new Function<Map.Entry<Key, Value>, Key>() {
			@Override
			public Key apply(Map.Entry<Key, Value> input) {
				return input.getKey();
			}
		});
	}

	@Override
	public Iterable<Value> values() {
		if (mDisposed) {
			throw new IllegalStateException("Cannot access disposed object");
		}

		return Iterables.transform(entries(), new Function<Map.Entry<Key, Value>, Value>() {
			@Override
			public Value apply(Map.Entry<Key, Value> input) {
				return input.getValue();
			}
		});
	}

	@Override
	public Iterable<Map.Entry<Key, Value>> entries() {
        return new Iterable<Map.Entry<Key, Value>>() {
			@Override
			public Iterator<Map.Entry<Key, Value>> iterator() {
				return new AbstractIterator<Map.Entry<Key, Value>>() {

					private long mIndex = 0L;
					private Iterator<IEntry<Key, Value>> mBucketIter = java.util.Collections.emptyIterator();

					@Override
					protected Map.Entry<Key, Value> computeNext() {
						// Entries are produced lazily: the current bucket's iterator is drained,
						// then the walk moves to the next non-empty bucket until the array is
						// exhausted. The bucket array is re-read on every step.
						final OffHeapLongArray aBuckets = buckets();
						while ((mIndex < aBuckets.length() || mBucketIter.hasNext())) {
							while (mBucketIter.hasNext()) {
								Map.Entry<Key, Value> aEntry = mBucketIter.next();
								// Null entries from a bucket are skipped rather than returned.
								if (aEntry != null) {
									return aEntry;
								}
							}

							if (mIndex == aBuckets.length()) {
								break;
							}

							final long aAddr = aBuckets.get(mIndex++);
							if (aAddr != 0L) {
								mBucketIter = bucket(aAddr).iterator();
							}
						}
						return endOfData();
					}
				};
			}
		};
	}

	@Override
	public long size() {
		if (mDisposed) {
			throw new IllegalStateException("Cannot access disposed object");
		}

		return mReference.size();
	}

	@Override
	public boolean isEmpty() {
		if (mDisposed) {
			throw new IllegalStateException("Cannot access disposed object");
		}

		return size() == 0L;
	}


	@Override
	public void dispose() {
		// A second call returns at once. The flag is set first, and afterwards the guarded methods
		// throw IllegalStateException.
		if (mDisposed) {
			return;
		}
		mDisposed = true;

		final OffHeapLongArray aBuckets = buckets();
        for (long i = 0L; i < aBuckets.length(); i++) {
            final long aAddr = aBuckets.get(i);
            if (aAddr != 0L) {
				ListReference.dispose(mMemoryPool, aAddr);
			}
		}

		// The bucket lists are freed first, then the bucket array, and the reference block last.
		// Each address is read from the structure that is freed after it.
		aBuckets.dispose();

		mMemoryPool.free(mReference.address());
	}

    @Override
    public long address() {
        return mReference.address();
    }

    /**
     * Immutable heap-side entry, used only to hand a new entry to the list for serialization.
     * Changing a stored value goes through EntryView.
     */
    private static final class Entry<Key, Value> implements IEntry<Key, Value> {

		private final long mHashCode;
		private final Key mKey;
		private final Value mValue;

		private Entry(long theHashCode, Key theKey, Value theValue) {
			mHashCode = theHashCode;
			mKey = theKey;
			mValue = theValue;
		}

		@Override
		public long getHashCode() {
			return mHashCode;
		}

		@Override
		public Key getKey() {
			return mKey;
		}

		@Override
		public Value getValue() {
			return mValue;
		}

		@Override
		public Value setValue(Value theValue) {
			throw new UnsupportedOperationException();
		}
	}

	private static final class MapEntrySerializer<Key, Value> implements ObjectSerializer<OffHeapHashMap.IEntry<Key, Value>> {

		private final ObjectSerializer<Key> mKeySerializer;
		private final ObjectSerializer<Value> mValueObjectSerializer;
        private final long mSize;

		private MapEntrySerializer(ObjectSerializer<Key> theKeySerializer, ObjectSerializer<Value> theValueObjectSerializer) {
			mKeySerializer = theKeySerializer;
			mValueObjectSerializer = theValueObjectSerializer;
            // Fixed entry layout: an 8-byte hash code, then the key, then the value. With an
            // 8-byte key and a 1-byte value, each entry takes 17 bytes.
            mSize = 8L + mKeySerializer.size() + mValueObjectSerializer.size();
        }

		@Override
		public boolean supportsNull() {
			return false;
		}

		@Override
		public long size() {
            return mSize;
        }

		@Override
		public IEntry<Key, Value> read(LongByteBuffer theBuf) {
            // Fields are read in the same order that write() puts them.
            return new Entry<Key, Value>(theBuf.readLong(), mKeySerializer.read(theBuf), mValueObjectSerializer.read(theBuf));
        }

		@Override
		public void write(IEntry<Key, Value> theObj, LongByteBuffer theBuf) {
			theBuf.writeLong(theObj.getHashCode());
			mKeySerializer.write(theObj.getKey(), theBuf);
			mValueObjectSerializer.write(theObj.getValue(), theBuf);
        }
    }

	public interface IEntry<Key, Value> extends Map.Entry<Key, Value> {
		long getHashCode();
	}

	/**
	 * Flyweight over one serialized entry. Field offsets follow the layout of MapEntrySerializer.
	 */
	private static final class EntryView<Key, Value> implements IEntry<Key, Value>, MemoryFlyweight {

		private final OffHeapLongByteBuffer mBuffer;

		private long mAddress;
		private final ObjectSerializer<Key> mKeySerializer;
		private final ObjectSerializer<Value> mValueObjectSerializer;

		private EntryView(MemoryPool thePool, ObjectSerializer<Key> theKeySerializer, ObjectSerializer<Value> theValueObjectSerializer) {
			// Created unpointed. Each accessor re-points it at the field it needs.
			mBuffer = LongByteBuffers.offHeap(thePool, 0L, 0L, false);
			mKeySerializer = theKeySerializer;
			mValueObjectSerializer = theValueObjectSerializer;
		}

		@Override
		public String toString() {
			return "EntryView @ " + mAddress;
		}

		@Override
		public long address() {
			return mAddress;
		}

		@Override
		public long getHashCode() {
            // Reads the leading 8-byte hash code straight from memory.
            return PlatformDependent.getLong(mAddress);
		}

        @Override
		public Key getKey() {
			// Address 0 means the view is not pointed at any entry.
			if (mAddress == 0L) {
				return null;
			}

            mBuffer.setAddress(mAddress + 8, mKeySerializer.size());
            return mKeySerializer.read(mBuffer);
        }

        @Override
		public Value getValue() {
			if (mAddress == 0L) {
				return null;
			}
            mBuffer.setAddress(mAddress + 8 + mKeySerializer.size(), mValueObjectSerializer.size());
            return mValueObjectSerializer.read(mBuffer);
        }

        public Key setKey(Key theValue) {
            // writerIndex(0) makes the key write start at the beginning of its slot. Returns null
            // rather than the previous key.
            mBuffer.setAddress(mAddress + 8, mKeySerializer.size()).writerIndex(0);
            mKeySerializer.write(theValue, mBuffer);
            return null;
        }

		@Override
		public Value setValue(Value theValue) {
			// Same rewind for the value slot. Returns null rather than the previous value.
			mBuffer.setAddress(mAddress + 8 + mKeySerializer.size(), mValueObjectSerializer.size()).writerIndex(0);
			mValueObjectSerializer.write(theValue, mBuffer);
			return null;
		}

		@Override
		public void setAddress(long theAddress) {
			mAddress = theAddress;
		}
	}
}
