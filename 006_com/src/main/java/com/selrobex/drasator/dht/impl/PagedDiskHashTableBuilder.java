/*
 * Collects the settings for a paged disk hash table, and in build picks a page factory from the
 * key layout and page type, then passes itself to that factory to create the table. A fixed key
 * length takes precedence and is accepted only with OFF_HEAP, DIRECT or MMAP pages. Compact
 * entries have a factory for each of the four page types. Otherwise GenericPage is used whatever
 * the page type.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.drasator.dht.HashFunction;
import com.selrobex.drasator.dht.HashFunctions;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

public class PagedDiskHashTableBuilder {

	/**
	 * Largest accepted page size, 65536 bytes, checked by pageSizeInBytes.
	 */
	public static final int MAX_PAGE_SIZE = 0x10000;

	public enum PageType {
		HEAP,
		OFF_HEAP,
		DIRECT,
		MMAP
	}

	File file;
	boolean clear = false;
	/**
	 * Defaults: a 64 KiB initial table, a 16 MiB cache and 4 KiB pages.
	 */
	long initTableSizeInBytes = 0x10000;
	long maxCacheSizeInBytes = 0x1000000;
	int pageSizeInBytes = 0x1000;
	float overflowRatioThreshold = 0.2f;
	float fillRatioThreshold = 0.8f;
	HashFunction hashFunction = HashFunctions.SDBM;
	private boolean compactEntry = false;
	/**
	 * -1 means no fixed key length; fixedKeyLength stores a positive value, and build tests
	 * keyLength > 0.
	 */
	private short keyLength = -1;
	HashPage.Factory pageFactory;
	boolean persistBeforeClose = true;
	PageType pageType = PageType.HEAP;

	public PagedDiskHashTableBuilder(final File file) {
		this.file = file;
	}

	public PagedDiskHashTableBuilder clear(final boolean value) {
		this.clear = value;
		return this;
	}

	public PagedDiskHashTableBuilder initTableSizeInBytes(final long initTableSizeInBytes) {
		// The limit is 1 << 20 = 1,048,576 bytes, and a larger value throws before anything is
		// stored.
		if (initTableSizeInBytes > (1 << 20)) {
			throw new IllegalArgumentException("Initial table size too large: " + initTableSizeInBytes + " > " + (1 << 20));
		}
		this.initTableSizeInBytes = initTableSizeInBytes;
		return this;
	}

	public PagedDiskHashTableBuilder maxCacheSizeInBytes(final long maxCacheSizeInBytes) {
		this.maxCacheSizeInBytes = maxCacheSizeInBytes;
		return this;
	}

	public PagedDiskHashTableBuilder pageSizeInBytes(final int pageSizeInBytes) {
		if (pageSizeInBytes > MAX_PAGE_SIZE) {
			throw new IllegalArgumentException("Page size too large: " + pageSizeInBytes + " > " + MAX_PAGE_SIZE);
		}
		this.pageSizeInBytes = pageSizeInBytes;
		return this;
	}

	public PagedDiskHashTableBuilder hashFunction(final HashFunction hashFunction) {
		this.hashFunction = hashFunction;
		return this;
	}

	public PagedDiskHashTableBuilder overflowRatioThreshold(final float overflowRatioThreshold) {
		// Both ratios must lie strictly between 0 and 1, so 0.2 and 0.8 pass while 0 and 1 are
		// rejected.
		Preconditions.checkArgument(overflowRatioThreshold > 0 && overflowRatioThreshold < 1f, "Invalid overflow ratio: %s", overflowRatioThreshold);
		this.overflowRatioThreshold = overflowRatioThreshold;
		return this;
	}

	public PagedDiskHashTableBuilder fillRatioThreshold(final float fillRatioThreshold) {
		Preconditions.checkArgument(fillRatioThreshold > 0 && fillRatioThreshold < 1f, "Invalid fill ratio: %s", fillRatioThreshold);
		this.fillRatioThreshold = fillRatioThreshold;
		return this;
	}

	public PagedDiskHashTableBuilder compactEntry(final boolean compactEntry) {
		// The check fails whenever a fixed key length is set, even for compactEntry(false), so the
		// two options exclude each other in either call order.
		Preconditions.checkArgument(this.keyLength == -1, "Fixed key length cannot be used with compact entries");
		this.compactEntry = compactEntry;
		return this;
	}

	public PagedDiskHashTableBuilder fixedKeyLength(final int keyLength) {
		Preconditions.checkArgument(keyLength > 0, "Key length should be positive");
		Preconditions.checkArgument(!compactEntry, "Fixed key length cannot be used with compact entries");
		this.keyLength = (short)keyLength;
		return this;
	}

	public PagedDiskHashTableBuilder pageType(final PageType pageType) {
		this.pageType = pageType;
		return this;
	}
	
	public PagedDiskHashTableBuilder persistBeforeClose(final boolean persistBeforeClose) {
		this.persistBeforeClose = persistBeforeClose;
		return this;
	}

	public PagedDiskHashTable build() throws IOException {
		// Example: fixedKeyLength(16) with OFF_HEAP gives OffHeapFixedKeyPage.Factory(16), while
		// with HEAP it throws.
		if (keyLength > 0) {
			switch (pageType) {
			case DIRECT:
			case MMAP:
				pageFactory = new ByteBufferFixedKeyPage.Factory(keyLength);
				break;
			case OFF_HEAP:
				pageFactory = new OffHeapFixedKeyPage.Factory(keyLength);
				break;
			default:
				throw new IllegalArgumentException("Fixed length keys are not supported with " + pageType + " pages");
			}
		} else if (compactEntry) {
			switch (pageType) {
			case DIRECT:
			case MMAP:
				pageFactory = ByteBufferCompactPage.FACTORY;
				break;
			case OFF_HEAP:
				pageFactory = OffHeapCompactPage.FACTORY;
				break;
			case HEAP:
				pageFactory = ArrayCompactPage.FACTORY;
				break;
			default:
				throw new IllegalArgumentException("Compact pages are not supported with " + pageType + " pages");
			}
		} else {
			// Without fixed keys or compact entries, pageType is not consulted.
			pageFactory = GenericPage.FACTORY;
		}
		// The chosen factory is kept in the builder's field before createTable receives the
		// builder.
		return pageFactory.createTable(this);
	}
}
