/*
 * Collects settings for a PagedDiskHashTable through chained setters that check each value, then
 * build picks a page factory from the key layout and page type and passes the builder itself to
 * the table constructor. The package-private fields are the settings the table reads. Fixed key
 * length and compact entries exclude each other; each setter refuses the call when the other was
 * already set, whatever the boolean passed.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.drasator.dht.HashFunction;
import com.selrobex.drasator.dht.HashFunctions;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

public class PagedDiskHashTableBuilder {

    /**
     * Storage for pages: HEAP pages can be compact but not fixed-key, DIRECT pages support both.
     */
    public enum PageType {
        HEAP,
        DIRECT
    }

    Path file;
    boolean clear = false;
    boolean readOnly = false;
    long initTableSizeInBytes = 64 * 1024L;
    long maxCacheSizeInBytes = 16 * 1024 * 1024L;
    int pageSizeInBytes = 4 * 1024;
    float overflowRatioThreshold = 0.2F;
    float fillRatioThreshold = 0.8F;
    HashFunction hashFunction = HashFunctions.SDBM;
    private boolean compactEntry = false;
    /**
     * A value of -1 means keys have variable length; fixedKeyLength replaces it with a positive
     * length.
     */
    private short keyLength = -1;
    HashPage.Factory pageFactory;
    boolean persistBeforeClose = true;
    PageType pageType = PageType.HEAP;
    OutputStream progressOutput;

    /**
     * Largest page size pageSizeInBytes accepts, 64 KiB.
     */
    public static final int MAX_PAGE_SIZE = 64 * 1024;
    /**
     * Largest initial table size initTableSizeInBytes accepts, 1 MiB.
     */
    private static final int MAX_TABLE_SIZE = 1024 * 1024;

    public PagedDiskHashTableBuilder(Path file) {
        this.file = file;
    }

    public PagedDiskHashTableBuilder clear(boolean value) {
        this.clear = value;
        return this;
    }

    /**
     * Sets the initial size of the table (in bytes)
     */
    public PagedDiskHashTableBuilder initTableSizeInBytes(long initTableSizeInBytes) {
        if (initTableSizeInBytes > MAX_TABLE_SIZE) {
            throw new IllegalArgumentException("Initial table size too large: " + initTableSizeInBytes + " > " + MAX_TABLE_SIZE);
        }
        this.initTableSizeInBytes = initTableSizeInBytes;
        return this;
    }

    /**
     * Sets the maximum size of cache for hash dictionary index pages (in bytes)
     */
    public PagedDiskHashTableBuilder maxCacheSizeInBytes(long maxCacheSizeInBytes) {
        this.maxCacheSizeInBytes = maxCacheSizeInBytes;
        return this;
    }

    public PagedDiskHashTableBuilder pageSizeInBytes(int pageSizeInBytes) {
        if (pageSizeInBytes > MAX_PAGE_SIZE) {
            throw new IllegalArgumentException("Page size too large: " + pageSizeInBytes + " > " + MAX_PAGE_SIZE);
        }
        this.pageSizeInBytes = pageSizeInBytes;
        return this;
    }

    public PagedDiskHashTableBuilder hashFunction(HashFunction hashFunction) {
        this.hashFunction = hashFunction;
        return this;
    }

    public PagedDiskHashTableBuilder overflowRatioThreshold(float overflowRatioThreshold) {
        Preconditions.checkArgument(overflowRatioThreshold > 0 && overflowRatioThreshold < 1,
                "Invalid overflow ratio: %s",
                overflowRatioThreshold);
        this.overflowRatioThreshold = overflowRatioThreshold;
        return this;
    }

    public PagedDiskHashTableBuilder fillRatioThreshold(float fillRatioThreshold) {
        Preconditions.checkArgument(fillRatioThreshold > 0 && fillRatioThreshold < 1,
                "Invalid fill ratio: %s",
                fillRatioThreshold);
        this.fillRatioThreshold = fillRatioThreshold;
        return this;
    }

    public PagedDiskHashTableBuilder compactEntry(boolean compactEntry) {
        // Rejects even compactEntry(false) once a fixed key length has been set.
        Preconditions.checkArgument(keyLength == -1, "Fixed key length cannot be used with compact entries");
        this.compactEntry = compactEntry;
        return this;
    }

    public PagedDiskHashTableBuilder fixedKeyLength(int keyLength) {
        Preconditions.checkArgument(keyLength > 0, "Key length should be positive");
        Preconditions.checkArgument(!compactEntry, "Fixed key length cannot be used with compact entries");
        this.keyLength = (short)keyLength;
        return this;
    }

    public PagedDiskHashTableBuilder pageType(PageType pageType) {
        this.pageType = pageType;
        return this;
    }

    public PagedDiskHashTableBuilder persistBeforeClose(boolean persistBeforeClose) {
        this.persistBeforeClose = persistBeforeClose;
        return this;
    }

    public PagedDiskHashTableBuilder progressOutput(OutputStream progressOutput) {
        this.progressOutput = progressOutput;
        return this;
    }

    public PagedDiskHashTableBuilder readOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    /**
     * Fixed key length takes precedence and requires DIRECT pages; otherwise compact entries pick
     * a DIRECT or HEAP compact factory, and all other settings use the generic page factory.
     */
    public PagedDiskHashTable build() throws IOException {
        if (keyLength > 0) {
            switch (pageType) {
                case DIRECT:
                    pageFactory = new ByteBufferFixedKeyPage.Factory(keyLength);
                    break;
                default:
                    throw new IllegalArgumentException("Fixed length keys are not supported with " + pageType + " pages");
            }
        }
        else if (compactEntry) {
            switch (pageType) {
                case DIRECT:
                    pageFactory = ByteBufferCompactPage.FACTORY;
                    break;
                case HEAP:
                    pageFactory = ArrayCompactPage.FACTORY;
                    break;
                default:
                    throw new IllegalArgumentException("Compact pages are not supported with " + pageType + " pages");
            }
        }
        else {
            pageFactory = GenericPage.FACTORY;
        }
        return new PagedDiskHashTable(this);
    }
}
