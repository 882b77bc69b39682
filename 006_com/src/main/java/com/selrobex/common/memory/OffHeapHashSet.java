/*
 * Keeps a set of objects in off-heap memory by wrapping a map whose keys are the elements and
 * whose value is a one-byte marker. Every set operation delegates to that map, which is the only
 * state the set holds. The constructors and create methods allocate a new map sized for an
 * expected count, while the view methods wrap a map already stored at a given address.
 */
package com.selrobex.common.memory;

import com.selrobex.common.memory.buffer.LongByteBuffer;
import com.google.common.base.Preconditions;
import com.google.common.hash.HashFunction;

import java.util.Iterator;

public final class OffHeapHashSet<T> implements OffHeapSet<T>, MemoryFlyweight {

    private final OffHeapMap<T, Present> mMap;

	protected OffHeapHashSet(OffHeapMap<T, Present> theMap) {
        mMap = theMap;
    }

	public OffHeapHashSet(MemoryPool thePool, HashableObjectSerializer<T> theObjectSerializer, long theExpectedSize) {
		this(OffHeapHashMap.create(thePool, theExpectedSize).view(thePool, theObjectSerializer, PresentSerializer.Instance));
    }

	public OffHeapHashSet(MemoryPool thePool, HashFunction theHashFunction, HashableObjectSerializer<T> theObjectSerializer, long theExpectedSize) {
		this(OffHeapHashMap.create(thePool, theExpectedSize).view(thePool, theHashFunction, theObjectSerializer, PresentSerializer.Instance));
    }

	public static <T> OffHeapHashSet<T> create(MemoryPool thePool, HashableObjectSerializer<T> theObjectSerializer) {
		// Uses an expected size of 16; the map's create rounds the expected size up to a power of
		// two (at least 1), so 16 stays 16 and 10 would also give 16 buckets.
		return new OffHeapHashSet<T>(thePool, theObjectSerializer, 16L);
    }

	public static <T> OffHeapHashSet<T> create(MemoryPool thePool, HashableObjectSerializer<T> theObjectSerializer, long theExpectedSize) {
		return new OffHeapHashSet<T>(thePool, theObjectSerializer, theExpectedSize);
    }

	public static <T> OffHeapHashSet<T> create(MemoryPool thePool, HashFunction theHashFunction, HashableObjectSerializer<T> theKeyObjectSerializer, long theExpectedSize) {
		return new OffHeapHashSet<T>(thePool, theHashFunction, theKeyObjectSerializer, theExpectedSize);
    }

	public static <T> OffHeapHashSet<T> view(MemoryPool thePool, long theAddress, HashFunction theHashFunction, HashableObjectSerializer<T> theKeyObjectSerializer) {
		// Wraps an existing map at the given address instead of allocating a new one, so disposing
		// this set frees that shared memory.
		return new OffHeapHashSet<T>(new MapReference(theAddress).view(thePool, theHashFunction, theKeyObjectSerializer, PresentSerializer.Instance));
	}

	public static <T> OffHeapHashSet<T> view(MemoryPool thePool, long theAddress, HashableObjectSerializer<T> theObjectSerializer) {
		return new OffHeapHashSet<T>(new MapReference(theAddress).view(thePool, theObjectSerializer, PresentSerializer.Instance));
	}

	@Override
	public long address() {
        return mMap.address();
	}

    @Override
	public void setAddress(long theAddress) {
        mMap.setAddress(theAddress);
	}

    @SuppressWarnings("unchecked")
    @Override
    public boolean contains(T theObj) {
        return mMap.containsKey(theObj);
	}

    @SuppressWarnings("deprecation")
    @Override
    public boolean add(T theObj) {
        // The map returns the previous value, which is null only when the key was absent, so this
        // is true for a new element; adding an existing element rewrites the marker and returns
        // false.
        return mMap.put(theObj, Present.Instance) == null;
	}

	@Override
	public boolean addAll(Iterable<T> theElems) {
		Preconditions.checkNotNull(theElems);
		boolean aChanged = false;
		for (final T aObj : theElems) {
			// Calls add before the || so every element is added even after aChanged is true;
			// swapping the operands would short-circuit and skip the rest.
			aChanged = add(aObj) || aChanged;
		}
		return aChanged;
	}

    @Override
	public long size() {
        return mMap.size();
	}

    @Override
	public boolean isEmpty() {
        return mMap.isEmpty();
	}

    @Override
	public void clear() {
        mMap.clear();
	}

    @SuppressWarnings("deprecation")
    @Override
    public boolean remove(T theObj) {
        // Only a stored element yields the marker back, so an absent element gives false.
        return mMap.remove(theObj) == Present.Instance;
	}

	@Override
	public boolean removeAll(Iterable<T> theElems) {
		Preconditions.checkNotNull(theElems);
		boolean aChanged = false;
		for (final T aObj : theElems) {
			aChanged = remove(aObj) || aChanged;
		}
		return aChanged;
	}

	@Override
	public String toString() {
		return String.format("OffHeapHashSet(%s)", size());
    }

    @Override
    public void dispose() {
        mMap.dispose();
	}

	@Override
	public Iterator<T> iterator() {
		return mMap.keys().iterator();
	}

	enum Present {
		Instance;
	}

	enum PresentSerializer implements ObjectSerializer<Present> {
		Instance;

		@Override
		public long size() {
			return 1;
		}

		@Override
		public boolean supportsNull() {
			return false;
		}

		@Override
		public Present read(LongByteBuffer theBuf) {
			// Reads and discards the marker byte so the buffer advances by the one byte that size
			// reports and write produces.
			theBuf.readByte();
			return Present.Instance;
		}

		@Override
		public void write(Present theObj, LongByteBuffer theBuf) {
			theBuf.writeByte((byte) 0);
		}
	}
}
