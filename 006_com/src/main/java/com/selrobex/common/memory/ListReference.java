/*
 * Keeps a 16-byte off-heap record of two longs: the address of a list's element data, which
 * dispose reads from the record's first long, and the element count at offset 8. Instances wrap a
 * record's address, while the static helpers work on a raw record address.
 */
package com.selrobex.common.memory;

import io.netty.util.internal.PlatformDependent;

/**
 * <p>
 * An off-heap pointer to a list, storing the address of the list data and the number of elements.
 * </p>
 */
final class ListReference extends Reference {

	/**
	 * The total size of the reference.
	 */
	static final long SIZE = 16L;

	static final long LIST_SIZE_OFFSET = 8L;

	static final long ARRAY_REF_OFFSET = 16L;

	private ListReference() {
		super();
	}

	ListReference(final long theAddress) {
		super(theAddress);
	}

	/**
	 * calloc zeroes the record, so a new reference reports zero elements until updateListInfo or
	 * update fills it in.
	 */
	public static ListReference allocate(final MemoryPool theMemoryPool) {
		return new ListReference(theMemoryPool.calloc(SIZE));
	}

	public long listSize() {
		return PlatformDependent.getLong(mAddress + LIST_SIZE_OFFSET);
	}

	public void listSize(final long theLength) {
		PlatformDependent.putLong(mAddress + LIST_SIZE_OFFSET, theLength);
	}

	public void updateListInfo(final long theAddress, final long theListSize) {
		objectAddress(theAddress);
		PlatformDependent.putLong(mAddress + LIST_SIZE_OFFSET, theListSize);
	}

	@Override
	public String toString() {
		return String.format("ListReference(%s elements @ %s)", listSize(), objectAddress());
	}

	public static void update(final long theAddress, final long theListAddress, final long theListSize) {
		objectAddress(theAddress, theListAddress);
		PlatformDependent.putLong(theAddress + LIST_SIZE_OFFSET, theListSize);
	}

	/**
	 * The list data address is read from the record and freed before the record itself; reversing
	 * the order would read freed memory.
	 */
	public static void dispose(final MemoryPool thePool, final long theReference) {
		thePool.free(Memory.getLong(theReference));
		thePool.free(theReference);
	}

	public static void dispose(final MemoryPool thePool, final ListReference theReference) {
		thePool.free(theReference.objectAddress());
		thePool.free(theReference.address());
	}
}
