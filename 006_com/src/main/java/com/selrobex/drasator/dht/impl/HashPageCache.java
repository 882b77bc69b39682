/*
 * Keeps in-memory pages in a two-level array indexed by page address, with 4096 slots per segment.
 * Segments are created on demand and the live page count is kept in a LongAdder. add refuses pages
 * once the count reaches the limit. The eviction methods pick random addresses below the current
 * count, take the table's lock for that address and clear the slot. A modified page is marked
 * uncached and handed to dht.inactivatePage.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.base.Numbers;
import com.selrobex.common.primitives.ArrayUtil;
import com.google.common.base.Throwables;
import com.google.common.collect.AbstractIterator;

import io.netty.util.internal.chmv8.LongAdder;

import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HashPageCache implements Iterable<HashPage> {

	private static final Logger LOGGER = LoggerFactory.getLogger(HashPageCache.class);

	private final int SEGMENT_SIZE = 4096;
	private final int CLEANUP_SIZE = 1024;

	private PagedDiskHashTable dht;

	private LongAdder pageCount = new LongAdder();
	private AtomicBoolean cleaning = new AtomicBoolean();
	private int limit;

	/**
	 * The outer array grows as higher addresses arrive, and is volatile so readers see the
	 * replaced array.
	 */
	private volatile HashPage[][] pages = new HashPage[CLEANUP_SIZE][];

	private final Random random = new Random();

	//Instrumentation for performance info
	private long statsCleanup, statsCleanupTime, statsEvictions, statsTrials = 0;

	public HashPageCache(final PagedDiskHashTable dht, final int limit) {
		this.dht = dht;
		this.limit = limit;

		pages[0] = new HashPage[SEGMENT_SIZE];
	}

	boolean add(final HashPage page) {
		if (pageCount.intValue() >= limit) {
			return false;
		}

		final int addr = page.address();

		final int segmentIndex = addr / SEGMENT_SIZE;
		// The low 12 bits select the slot within a 4096-entry segment. For example, address 5000
		// maps to segment 1, slot 904.
		final int segmentOffset = addr & 0xFFF;

		if (segmentIndex >= pages.length) {
			synchronized (pages) {
				pages = ArrayUtil.ensureSize(pages, segmentIndex);
			}
		}

		HashPage[] segment = pages[segmentIndex];

		if (segment == null) {
			synchronized (pages) {
				// The check is repeated under the lock so that two threads do not each install a
				// separate segment.
				if (pages[segmentIndex] == null) {
					segment = new HashPage[SEGMENT_SIZE];
					pages[segmentIndex] = segment;
				}
			}
		}

		segment[segmentOffset] = page;

		pageCount.increment();

		return true;
	}

	boolean isFull() {
		return pageCount.intValue() >= limit;
	}

	
	/**
	 * Evict a single page. Raw implementation of batch algorithm
	 */
	void evictOne() {
		long time = System.currentTimeMillis();
		try {
			int maxPage = pageCount.intValue();

			// Retries without limit until one page is evicted. A continue inside the try still
			// runs the finally block, so the page lock is always released.
			while (true) {
				statsTrials++;
				int addr = random.nextInt(maxPage);

				if (!dht.tryLock(addr)) {
					continue;
				}
				try {
					int segmentIndex = addr / SEGMENT_SIZE;
					int segmentOffset = addr & 0xFFF;

					HashPage[] segment = pages[segmentIndex];

					HashPage page = segment[segmentOffset];
					if (page == null) {
						continue;
					}
					if (page.isModified()) {
						page.setCached(false);
						dht.inactivatePage(page);
					}

					segment[segmentOffset] = null;
				}
				finally {
					dht.unlockPage(null, addr);
				}

				pageCount.decrement();

				//Instrumentation
				statsCleanup++;
				statsCleanupTime += System.currentTimeMillis() - time;
				statsEvictions++;

				return;
			}
		}
		catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	int getLimit() {
		return limit;
	}

	void setLimit(int limit) {
		this.limit = limit;
	}
	
	/**
	 * Evict a batch of pages
	 */
	void evictBatch() {
		// Only one batch runs at a time, and a concurrent caller returns at once instead of
		// waiting.
		if (!cleaning.compareAndSet(false, true)) {
			return;
		}

		long time = System.currentTimeMillis();
		int evicted = 0;
		int tried = 0;

		try {
			int maxPage = pageCount.intValue();
			// Evicts at least CLEANUP_SIZE pages. For example, with 5000 cached pages and a limit
			// of 4500, it aims for max(500, 1024) = 1024 evictions in at most 2048 attempts.
			int wantToEvict = Math.max(maxPage - limit, CLEANUP_SIZE);
			int wantToTry = 2 * wantToEvict;

			while (evicted < wantToEvict && tried < wantToTry) {
				tried++;
				int addr = random.nextInt(maxPage);

				if (!dht.tryLock(addr)) {
					continue;
				}

				try {
					int segmentIndex = addr / SEGMENT_SIZE;
					int segmentOffset = addr & 0xFFF;

					HashPage[] segment = pages[segmentIndex];

					HashPage page = segment[segmentOffset];
					if (page == null) {
						continue;
					}
					if (page.isModified()) {
						page.setCached(false);
						dht.inactivatePage(page);
					}

					segment[segmentOffset] = null;

					evicted++;
				}
				finally {
					dht.unlockPage(null, addr);
				}
			}

			pageCount.add(-evicted);

			//Instrumentation
			statsCleanup++;
			statsCleanupTime += System.currentTimeMillis() - time;
			statsEvictions += evicted;
			statsTrials += tried;

		}
		catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			cleaning.set(false);
		}
	}

	HashPage get(int addr) {
		final int segmentIndex = addr / SEGMENT_SIZE;
		final int segmentOffset = addr & 0xFFF;

		// Addresses beyond the allocated segments are simply not cached.
		if (segmentIndex >= pages.length) {
			return null;
		}

		HashPage[] segment = pages[segmentIndex];

		return segment == null ? null : segment[segmentOffset];
	}

	int size() {
		return pageCount.intValue();
	}

	@Override
	public Iterator<HashPage> iterator() {
		return new AbstractIterator<HashPage>() {

			private int segmentIdx = 0;
			private int pageIdx = 0;
			private HashPage[] segment;

            @Override
            protected HashPage computeNext() {
				// Segments and slots are scanned in address order, skipping empty ones, and pages
				// is re-read on each step so a grown array is seen.
				while (segmentIdx < pages.length) {
					segment = pages[segmentIdx];
					if (segment != null) {
						while (pageIdx < SEGMENT_SIZE) {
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

	public String debugString() {
		// Each figure is an average per cleanup run.
		return String.format("Cache cleanups: %s Time: %3.1f Evictions: %3.1f Trials: %3.1f", Numbers.readable(statsCleanup), ((float) statsCleanupTime / (float) statsCleanup), ((float) statsEvictions / (float) statsCleanup), ((float) statsTrials / (float) statsCleanup));
	}
}
