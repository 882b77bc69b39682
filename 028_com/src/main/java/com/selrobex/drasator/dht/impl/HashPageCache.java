/*
 * Keeps the in-memory hash pages of one disk hash table, indexed by page address in lazily created
 * segments of 4096 slots, and evicts pages when the process-wide budget in HashPageTracker runs
 * out. Every live cache is registered in a shared list, so a cache that needs room can evict from
 * other caches, least recently used first, through freeLRUPages and freePages. A page that is
 * modified is written back through the table before it and its overflow chain are disposed. The
 * volatile barrier flag is written after stores into segments and read before loads from them, so
 * slots filled by one thread become visible to others. After dispose the segment table is null, so
 * no other method may be called.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.Streams;
import com.selrobex.common.primitives.ArrayUtil;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A cache of hash pages. Under memory pressure pages are evicted, starting with the least recently
 * accessed caches, and modified pages are written to disk before they are released.</p>
 */
class HashPageCache implements Iterable<HashPage>, Disposable {

    private static final Logger LOGGER = LoggerFactory.getLogger(HashPageCache.class);

    /**
     * Registry of every live cache, shared by all tables; entries are added in the constructor and
     * removed in dispose, and eviction takes a snapshot of it.
     */
    private static final Collection<HashPageCache> CACHES = Lists.newCopyOnWriteArrayList();

    /**
     * Default amount of memory, 8 MiB, that one eviction round aims to free; it is also the amount
     * handleOOM takes off the global budget.
     */
    private static final long CLEANUP_SIZE = 8 * 1024 * 1024L;
    private static final int SEGMENT_SIZE = 4096;
    private static final int INITIAL_SIZE = 1024;

    private final PagedDiskHashTable dht;

    private final LongAdder pageCount = new LongAdder();

    private final AtomicBoolean cleaning = new AtomicBoolean();

    private final int limit;

    /**
     * Per-cache eviction target, also the minimum cached size below which freePages declines to
     * evict.
     */
    private long cleanupSize = CLEANUP_SIZE;

    /**
     * Segment table; an address maps to segment addr / 4096 at offset addr % 4096, and only
     * segment 0 exists at first.
     */
    private volatile HashPage[][] pages = new HashPage[INITIAL_SIZE][];

    private final Object lock = new Object();

    /**
     * Volatile so that other threads sorting caches by recency see the latest value.
     */
    private volatile long accessTime;

    /**
     * Written after stores into the segment table and read before loads from it; its value carries
     * no meaning, only the volatile ordering it gives.
     */
    private volatile boolean barrier;

    private long statsCleanup, statsCleanupTime, statsEvictions, statsTrials = 0;

    public HashPageCache(PagedDiskHashTable dht, int limit) {
        this.dht = dht;
        this.limit = limit;
        this.pages[0] = new HashPage[SEGMENT_SIZE];
        updateAccessTime();
        CACHES.add(this);
        Disposables.markCreated(this);
    }

    void setCleanupSize(long newSize) {
        cleanupSize = newSize;
    }

    void updateAccessTime() {
        accessTime = System.currentTimeMillis();
    }

    long memLeft() {
        return HashPageTracker.getMemMax() - HashPageTracker.getMemUsed();
    }

    /**
     * Succeeds at once while the global budget has room; otherwise frees pages from the other
     * caches and succeeds if that covered the deficit, e.g. max 100 MiB, used 102 MiB gives
     * memLeft of minus 2 MiB, so at least 2 MiB must be freed.
     */
    private boolean makeMemAvailable() {
        final long memLeft = memLeft();
        return memLeft > 0 || freeLRUPages(false) >= -memLeft;
    }

    /**
     * Refuses the page, returning false, once this cache holds limit pages or when memory cannot
     * be made available; the caller then keeps the page uncached.
     */
    boolean add(HashPage page) {
        if (pageCount.intValue() < limit && makeMemAvailable()) {
            page.setCached(true);
            final int addr = page.address();
            // Because 4096 is a power of two, the mask equals the remainder; address 5000 gives
            // segment 1, offset 904.
            final int segmentIndex = addr / SEGMENT_SIZE;
            final int segmentOffset = addr & (SEGMENT_SIZE - 1);
            // Grows the segment table under the lock so that two growing threads do not overwrite
            // each other's array.
            if (segmentIndex >= pages.length) {
                synchronized (lock) {
                    pages = ArrayUtil.ensureSize(pages, segmentIndex);
                }
            }
            boolean barrierSeen = barrier;
            HashPage[] segment = pages[segmentIndex];
            // Double-checked creation: the segment is read again under the lock so that only one
            // thread installs a new segment for an index.
            if (segment == null) {
                synchronized (lock) {
                    segment = pages[segmentIndex];
                    if (segment == null) {
                        segment = new HashPage[SEGMENT_SIZE];
                        pages[segmentIndex] = segment;
                        barrier = true;
                    }
                }
            }
            segment[segmentOffset] = page;
            // Publishes the slot store to threads that read barrier before reading the segment.
            barrier = true;
            pageCount.increment();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Unregisters first so that no other cache evicts from this one while its pages, each with its
     * overflow chain, are disposed; the table is cleared even if a dispose fails.
     */
    @Override
    public void dispose() {
        Disposables.markReleased(this);
        CACHES.remove(this);
        try {
            Streams.stream(this).forEach(page -> {
                for (HashPage p = page; p != null; ) {
                    HashPage overflow = p.overflow();
                    p.dispose();
                    p = overflow;
                }
            });
        }
        finally {
            this.pages = null;
        }
    }

    /**
     * Lowers the global budget for good by cleanupSize, then evicts from this cache alone when it
     * is the only one registered, otherwise from every cache in LRU order, this one included;
     * returns the bytes freed.
     */
    synchronized long handleOOM() {
        HashPageTracker.setMemMax(HashPageTracker.getMemMax() - cleanupSize);
        int cacheCount = CACHES.size();
        if (cacheCount == 1) {
            return freePages();
        }
        else {
            return freeLRUPages(true);
        }
    }

    /**
     * Frees pages cache by cache, oldest access time first, and stops once the total reaches
     * cleanupSize; with includeThis false the calling cache is skipped, and the return value may
     * be below the target.
     */
    long freeLRUPages(boolean includeThis) {
        HashPageCache[] caches = CACHES.toArray(new HashPageCache[CACHES.size()]);
        // Sort by increasing access time
        Arrays.sort(caches, (c1, c2) -> Longs.compare(c1.accessTime, c2.accessTime));
        long freed = 0;
        for (HashPageCache cache : caches) {
            if (includeThis || cache != this) {
                freed += cache.freePages();
                if (freed >= cleanupSize) {
                    return freed;
                }
            }
        }
        return freed;
    }

    /**
     * The cleaning flag lets one thread evict from a cache at a time; a second caller returns 0 at
     * once instead of waiting.
     */
    private long freePages() {
        if (!cleaning.compareAndSet(false, true)) {
            // Someone else is cleaning
            return 0L;
        }
        long time = System.currentTimeMillis();
        int evicted = 0;
        int tried = 0;
        long freed = 0;
        int pageSize = dht.pageSize;
        long totalPageCount = HashPageTracker.getPageCount();
        long totalMem = HashPageTracker.getMemUsed();
        try {
            // Cached size is estimated from the count of cached head pages, so overflow pages are
            // not included.
            int memUsed = pageCount.intValue() * pageSize;
            if (memUsed < cleanupSize) {
                LOGGER.debug("There aren't enough elements in the cache to perform eviction");
                return 0L;
            }
            // Number of pages to evict covers any excess over the global max plus the cleanup
            // target; with 4096-byte pages, an 8 MiB target and no excess this gives 8388608 /
            // 4096 + 1 = 2049.
            long wantToEvict = (Math.max(0L, memUsed - HashPageTracker.getMemMax()) + cleanupSize) / pageSize + 1;
            // The scan starts at the end of the highest created segment, so pages at addresses
            // above the cached page count are reached too.
            HashPage[][] allPages = pages;
            // Segment 0 is always scanned, even when every higher segment is missing.
            int maxSegment = allPages.length - 1;
            while (maxSegment > 0 && allPages[maxSegment] == null) {
                maxSegment--;
            }
            int maxPage = (maxSegment + 1) * SEGMENT_SIZE - 1;
            for (int addr = maxPage; addr >= 0 && evicted < wantToEvict; addr--) {
                // Pages locked by other threads are skipped rather than waited for, so a round can
                // evict fewer than wantToEvict.
                if (dht.tryLock(addr)) {
                    try {
                        final int segmentIndex = addr / SEGMENT_SIZE;
                        final int segmentOffset = addr & (SEGMENT_SIZE - 1);
                        boolean barrierSeen = barrier;
                        HashPage[] segment = pages[segmentIndex];
                        HashPage page = segment == null ? null : segment[segmentOffset];
                        if (page != null) {
                            // Modified pages go back to disk before disposal; unmodified ones are
                            // dropped since the disk copy matches.
                            if (page.isModified()) {
                                page.setCached(false);
                                dht.writePage(page);
                            }
                            // Each page of the overflow chain adds a full pageSize to freed, while
                            // evicted counts only the head page.
                            for (HashPage p = page; p != null; ) {
                                HashPage overflow = p.overflow();
                                p.dispose();
                                freed += pageSize;
                                p = overflow;
                            }
                            segment[segmentOffset] = null;
                            evicted++;
                        }
                    }
                    finally {
                        dht.unlockPage(null, addr);
                    }
                }
            }
            statsCleanup++;
            statsCleanupTime += (System.currentTimeMillis() - time);
            statsEvictions += evicted;
        }
        catch (Exception e) {
            LOGGER.warn("Cannot dispose dictionary page", e);
        }
        finally {
            // Runs even when writing or disposing fails, so the page count stays in step with the
            // slots already cleared.
            pageCount.add(-evicted);
            cleaning.set(false);
        }
        if (evicted > 0 && LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Freed %s memory by evicting %,d pages from %s (remaining: %,d) Total pages: %,d -> %,d Total mem: %,d -> %,d",
                    Memory.readable(freed), evicted, dht.name,
                    pageCount.longValue(),
                    totalPageCount, HashPageTracker.getPageCount(),
                    totalMem, HashPageTracker.getMemUsed()));
        }
        return freed;
    }

    /**
     * Reading marks this cache as recently used, which moves it back in the LRU order used by
     * freeLRUPages; addresses beyond the segment table or in a missing segment return null.
     */
    HashPage get(int addr) {
        updateAccessTime();
        final int segmentIndex = addr / SEGMENT_SIZE;
        final int segmentOffset = addr & (SEGMENT_SIZE - 1);
        if (segmentIndex >= pages.length) {
            return null;
        }
        boolean barrierSeen = barrier;
        HashPage[] segment = pages[segmentIndex];
        return segment == null ? null : segment[segmentOffset];
    }

    int size() {
        return pageCount.intValue();
    }

    /**
     * Walks segments and slots in address order, yielding only non-null head pages; pages is read
     * again on each step, so a table grown during iteration is seen.
     */
    @Override
    public Iterator<HashPage> iterator() {
        return new AbstractIterator<HashPage>() {
            private int segmentIdx = 0;
            private int pageIdx = 0;
            private HashPage[] segment;
            @Override
            protected HashPage computeNext() {
                while (segmentIdx < pages.length) {
                    boolean barrierSeen = barrier;
                    segment = pages[segmentIdx];
                    if (segment != null) {
                        while (pageIdx < SEGMENT_SIZE) {
                            barrierSeen = barrier;
                            HashPage page = segment[pageIdx++];
                            if (page != null) {
                                return page;
                            }
                        }
                    }
                    segmentIdx++;
                    pageIdx = 0;
                }
                return endOfData();
            }
        };
    }

    /**
     * Shows the number of cleanups and, per cleanup, the average time in milliseconds, evictions
     * and trials.
     */
    public String debugString() {
        return String.format("Cache cleanups: %s Time: %3.1f Evictions: %3.1f Trials: %3.1f",
                Numbers.readable(statsCleanup),
                (float)statsCleanupTime / statsCleanup,
                (float)statsEvictions / statsCleanup,
                (float)statsTrials / statsCleanup);
    }
}
