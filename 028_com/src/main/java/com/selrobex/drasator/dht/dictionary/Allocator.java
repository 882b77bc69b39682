package com.selrobex.drasator.dht.dictionary;

/**
 * Hands out space in a value file: ranges of bytes given by their offset, laid out in blocks of a fixed size.
 */
interface Allocator {

	/**
	 * The size of the blocks in which space is allocated; an allocation does not cross a block boundary.
	 */
	long getBlockSize();

	/**
	 * The number of bytes allocated and not freed.
	 */
	long getUsedSize();

	/**
	 * The number of bytes up to the end of the allocated space that are not in use.
	 */
	long getUnusedSize();

	/**
	 * The size of the space managed so far, up to the end of the last allocation.
	 */
	long getTotalSize();

	/**
	 * Allocate {@code length} bytes.
	 *
	 * @return the offset of the allocated bytes
	 */
	long allocate(int length);

	/**
	 * Give back the {@code length} bytes allocated at {@code offset}.
	 */
	void free(long offset, int length);
}
