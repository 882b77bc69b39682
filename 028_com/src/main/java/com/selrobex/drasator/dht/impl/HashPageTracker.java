/*
 * Process-wide counters of live hash pages and their total capacity in bytes, plus a mutable
 * memory budget that starts at a quarter of direct memory max. HashPageCache compares used memory
 * against the budget to decide on eviction, and handleOOM lowers it.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.memory.MemoryInfo;

import java.util.concurrent.atomic.LongAdder;

@Deprecated
public class HashPageTracker {

    private static volatile long MAX_CACHE_MEM = MemoryInfo.getDirectMemMax() / 4;

    private static final LongAdder COUNT = new LongAdder();

    private static final LongAdder MEM_USED = new LongAdder();

    public static void pageCreated(HashPage page) {
        COUNT.increment();
        MEM_USED.add(page.capacity());
    }

    public static void pageDisposed(HashPage page) {
        COUNT.decrement();
        MEM_USED.add(-page.capacity());
    }

    public static long getPageCount() {
        return COUNT.longValue();
    }

    public static long getMemUsed() {
        return MEM_USED.longValue();
    }

    public static long getMemMax() {
        return MAX_CACHE_MEM;
    }

    public static void setMemMax(long max) {
        MAX_CACHE_MEM = max;
    }
}
