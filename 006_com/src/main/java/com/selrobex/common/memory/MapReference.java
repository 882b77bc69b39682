package com.selrobex.common.memory;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import io.netty.util.internal.PlatformDependent;

/**
 * <p>
 * The off-heap equivalent of a pointer to a map.
 * </p>
 *
 * @see OffHeapHashMap
 */
final class MapReference extends Reference {

	/**
	 * The offset for the size inside the reference
	 */
	static final long OFFSET_SIZE = 8L;

	/**
	 * The total size of the reference.
	 */
	static final long SIZE = 16L;

	/**
	 * Create a new Map reference with the given pool.
	 *
	 * @param thePool the pool
	 * @return a new Map Reference
	 */
	public static MapReference allocate(final MemoryPool thePool) {
		// Unlike ListReference this uses malloc, so the size slot holds leftover bytes until
		// size(long) is called.
		final long aPointer = thePool.malloc(SIZE);

		return new MapReference(aPointer);
	}

	/**
	 * Creates a new Reference with the given address as the reference address.
	 *
	 * @param theAddress the address
	 */
	MapReference(long theAddress) {
		super(theAddress);
	}

	/**
	 * Get the amount of entries stored behind this pointer.
	 *
	 * @return the amount of entries
	 */
	public long size() {
		// The entry count is the second 8-byte slot, after the address slot kept by Reference.
		return PlatformDependent.getLong(mAddress + OFFSET_SIZE);
	}

	/**
	 * Update the amount of entries stored behind this pointer.
	 *
	 * @param theLength the new amount of entries
	 */
	public void size(final long theLength) {
		PlatformDependent.putLong(mAddress + OFFSET_SIZE, theLength);
	}

	public <Key, Value> OffHeapHashMap<Key, Value> view(final MemoryPool thePool,
	                                                final HashableObjectSerializer<Key> theKeyObjectSerializer,
	                                                final ObjectSerializer<Value> theValueObjectSerializer) {
		// Guava's goodFastHash may pick a different seed on each JVM run, so hashes from this view
		// must not be kept across runs.
		return view(thePool, Hashing.goodFastHash(64), theKeyObjectSerializer, theValueObjectSerializer);
	}

	public <Key, Value> OffHeapHashMap<Key, Value> view(final MemoryPool thePool,
	                                                final HashFunction theHashFunction,
	                                                final HashableObjectSerializer<Key> theKeyObjectSerializer,
	                                                final ObjectSerializer<Value> theValueObjectSerializer) {
		// Each call returns a new map object over this same reference and pool.
		return new OffHeapHashMap<Key, Value>(thePool, this, theHashFunction, theKeyObjectSerializer, theValueObjectSerializer);
	}
}
