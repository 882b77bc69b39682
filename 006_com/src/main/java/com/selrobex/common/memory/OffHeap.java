/*
 * Wraps a MemoryPool so that off-heap arrays, lists, maps and sets can be built from it. Each
 * factory hands the wrapped pool to that collection's own create or view method, and each
 * MemoryPool method forwards unchanged to the same pool. A single shared instance wraps
 * MemoryPools.system(), and create wraps any other pool.
 */
package com.selrobex.common.memory;

import com.google.common.hash.HashFunction;

/**
 * <p>
 * Integration for creating an off heap backed instance of an object.
 * </p>
 */
public final class OffHeap implements MemoryPool {

	/**
	 * The underlying memory pool
	 */
	private final MemoryPool mPool;

	/**
	 * Instance of the system
	 */
	private static final OffHeap SYSTEM = new OffHeap(MemoryPools.system());

	/**
	 * Private, so instances come only from system() or create(); the pool is stored as given,
	 * without a null check.
	 */
	private OffHeap(final MemoryPool thePool) {
		super();

		mPool = thePool;
	}

	/**
	 * A OffHeap instance backed by the full available system memory
	 *
	 * @return a off heap instance who's backing pool is the system memory.
	 */
	public static OffHeap system() {
		// Always the same instance, built once when the class loads; calling dispose() on it
		// cleans the shared system pool, which stays usable because SystemPool.dispose only
		// cleans.
		return SYSTEM;
	}

	/**
	 * Create an instance from the given pool
	 *
	 * @param thePool the pool to allocate from.
	 * @return a new OffHeap instance with the given 'pool' from which allocations are made.
	 */
	public static OffHeap create(final MemoryPool thePool) {
		return new OffHeap(thePool);
	}

	/**
	 * Expected size defaults to 16; the other factories without a size argument for arrays and
	 * lists use the same default.
	 */
	public OffHeapLongArray newLongArray() {
		return newLongArray(16L);
	}

	public OffHeapLongArray newLongArray(final long theExpectedSize) {
		return OffHeapLongArray.create(mPool, theExpectedSize);
	}

	/**
	 * Views an existing array at the given address instead of allocating a new one.
	 */
	public OffHeapLongArray getLongArray(final long theAddress) {
		return OffHeapLongArray.view(mPool, theAddress);
	}

	public <T> OffHeapObjectArray<T> newObjectArray(final ObjectSerializer<T> theSerializer) {
		return newObjectArray(theSerializer, 16L);
	}

	public <T> OffHeapObjectArray<T> newObjectArray(final ObjectSerializer<T> theSerializer, final long theExpectedSize) {
		return OffHeapObjectArray.create(mPool, theSerializer, theExpectedSize);
	}

	public <T> OffHeapObjectArray<T> getObjectArray(final ObjectSerializer<T> theSerializer, final long theAddress) {
		return OffHeapObjectArray.view(mPool, theSerializer, theAddress);
	}

	public <T> OffHeapArrayList<T> newObjectList(final ObjectSerializer<T> theSerializer) {
		return newObjectList(theSerializer, 16L);
	}

	public <T> OffHeapArrayList<T> newObjectList(final ObjectSerializer<T> theSerializer, final long theExpectedSize) {
		return OffHeapArrayList.create(mPool, theSerializer, theExpectedSize);
	}

	/**
	 * No expected size is passed here, unlike the hash-function variant, which defaults to 16.
	 */
	public <Key, Value> OffHeapHashMap<Key, Value> newHashMap(final HashableObjectSerializer<Key> theKeySerializer, final ObjectSerializer<Value> theValueSerializer) {
		// This variant hashes with Guava's goodFastHash(64).
		return OffHeapHashMap.create(mPool).view(mPool, theKeySerializer, theValueSerializer);
	}

	public <Key, Value> OffHeapHashMap<Key, Value> newHashMap(final HashFunction theKeyHashFunction,
			                                                  final HashableObjectSerializer<Key> theKeySerializer,
			                                                  final ObjectSerializer<Value> theValueSerializer) {
		return newHashMap(theKeyHashFunction, theKeySerializer, theValueSerializer, 16L);
	}

	public <Key, Value> OffHeapHashMap<Key, Value> newHashMap(final HashFunction theKeyHashFunction,
			                                                  final HashableObjectSerializer<Key> theKeySerializer,
			                                                  final ObjectSerializer<Value> theValueSerializer,
	                                                          final long theExpectedSize) {
		// Two steps: create reserves the map's storage for the expected entry count, then view
		// binds the pool, hash function and serializers to it to give a usable map.
		return OffHeapHashMap.create(mPool, theExpectedSize).view(mPool, theKeyHashFunction, theKeySerializer, theValueSerializer);
	}

	public <Key, Value> OffHeapLinkedHashMap<Key, Value> newLinkedHashMap(final HashFunction theKeyHashFunction,
			                                                              final HashableObjectSerializer<Key> theKeySerializer,
			                                                              final ObjectSerializer<Value> theValueSerializer, final long theExpectedSize) {
		return OffHeapLinkedHashMap.create(mPool, theKeyHashFunction, theKeySerializer, theValueSerializer, theExpectedSize);
	}

	public <Key, Value> OffHeapLinkedHashMap<Key, Value> newLinkedHashMap(final HashableObjectSerializer<Key> theKeySerializer, final ObjectSerializer<Value> theValueSerializer) {
		return OffHeapLinkedHashMap.create(mPool, theKeySerializer, theValueSerializer);
	}

	public <T> OffHeapLinkedHashSet<T> newLinkedHashSet(final HashableObjectSerializer<T> theSerializer) {
		return OffHeapLinkedHashSet.create(mPool, theSerializer);
	}

	public <T> OffHeapHashSet<T> newHashSet(final HashableObjectSerializer<T> theSerializer) {
		return OffHeapHashSet.create(mPool, theSerializer);
	}

	public <T> OffHeapHashSet<T> newHashSet(final HashFunction theHashFunction, final HashableObjectSerializer<T> theSerializer, final long theExpectedSize) {
		return OffHeapHashSet.create(mPool, theHashFunction, theSerializer, theExpectedSize);
	}

	/**
	 * Pool methods forward unchanged, so limits, tracking and NotEnoughMemoryException come from
	 * the wrapped pool.
	 */
	@Override
	public long calloc(final long theSize) {
		return mPool.calloc(theSize);
	}

	@Override
	public boolean canAllocate(final long size) {
		return mPool.canAllocate(size);
	}

	/**
	 * Disposes the wrapped pool itself, not just this wrapper; a MemoryPools pool then disposes
	 * its children and frees every allocation it still tracks.
	 */
	@Override
	public void dispose() {
		mPool.dispose();
	}

	@Override
	public boolean free(final long address) {
		return mPool.free(address);
	}

	@Override
	public boolean isEmpty() {
		return mPool.isEmpty();
	}

	@Override
	public long malloc(final long theSize) {
		return mPool.malloc(theSize);
	}

	@Override
	public long memLeft() {
		return mPool.memLeft();
	}

	@Override
	public long size() {
		return mPool.size();
	}

	/**
	 * The slice comes from the wrapped pool and is returned as a plain MemoryPool, not wrapped in
	 * a new OffHeap.
	 */
	@Override
	public MemoryPool slice(final long theSize) {
		return mPool.slice(theSize);
	}
}
