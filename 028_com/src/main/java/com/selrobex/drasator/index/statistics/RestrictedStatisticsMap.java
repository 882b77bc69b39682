/*
 * Keeps per-property statistics in a map while bounding how many it holds. Every newly created
 * entry is also pushed onto a priority queue ordered by the supplied comparator. When the queue
 * reaches the build threshold, compaction polls the lowest-ordered entries off its head, removes
 * them from the map and returns their objects to the pool. finish() trims the survivors to the
 * final maximum size. One factory builds a single-threaded variant with a hash map, a plain
 * priority queue and a fixed reusable pool. The other builds a concurrent variant with a
 * concurrent map, a blocking priority queue and no pooling.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.procedures.LongObjectProcedure;
import com.selrobex.common.pool.Pool;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>An extension of {@link IndexedStatisticsMap} that restricts number of objects it can hold</p>
 * @param <T> statistics type
 */
class RestrictedStatisticsMap<T> implements IndexedStatisticsMap<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestrictedStatisticsMap.class);

    /**
     * Holds the live entries, while the queue holds the same entries in eviction order. Entries
     * are added to both in update and removed from both in compact.
     */
    private final MutableIndexedStatisticsMap<T> mStatsMap;
    private final Pool<T, ?> mStatsPool;
    /**
     * Queue size at which update triggers compaction down to half of this value.
     */
    private final int mThreshold;
    /**
     * Bound applied once by finish; the constructor requires it to be no larger than mThreshold.
     */
    private final int mMaxSize;
    private final Queue<IndexedStatistics<T>> mPriorityQueue;
    /**
     * Lets only one caller run compact at a time; a caller that finds it already set skips
     * trimming rather than waiting.
     */
    private final AtomicBoolean mCompacting = new AtomicBoolean(false);

    RestrictedStatisticsMap(Pool<T, ?> theStatsPool, MutableIndexedStatisticsMap<T> theStatsMap,
                            Queue<IndexedStatistics<T>> thePriorityQueue,
                            final int theBuildSizeThreshold, final int theMaxSize) {
        Preconditions.checkArgument(theBuildSizeThreshold >= theMaxSize, "The threshold during the build phase is expected to be "
                + "larger than the final upper bound on the number of stored statistics objects");
        mStatsPool = theStatsPool;
        mStatsMap = theStatsMap;
        mThreshold = theBuildSizeThreshold;
        mMaxSize = theMaxSize;
        mPriorityQueue = thePriorityQueue;
    }

    @Override
    public T get(final long theProperty) {
        return mStatsMap.get(theProperty);
    }

    @Override
    public long size() {
        return mStatsMap.size();
    }

    /**
     * Counts queued entries rather than map entries.
     */
    long uncompactedSize() {
        return mPriorityQueue.size();
    }

    @Override
    public void forEach(LongStatisticsConsumer<T> theConsumer) {
        // Walks the queue rather than the map, so entries come in the queue's iteration order,
        // which for a heap-based queue is not sorted order.
        mPriorityQueue.forEach(is -> theConsumer.consume(is.getProperty(), is.getStatistics()));
    }

    private T obtain() {
        try {
           return mStatsPool.obtain();
        } catch (Exception e) {
            // A fixed pool throws NoSuchElementException once all its slots are handed out; the
            // failure surfaces here as an unchecked exception.
            throw new RuntimeException("Unable to create enough objects to hold statistics", e);
        }
    }

    private void release(T theStats) {
        try {
            mStatsPool.release(theStats);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The factory lambda runs only when the property has no entry yet: it takes an object from the
     * pool, applies the same updater to it and records it in aNew. A non-null aNew afterwards
     * therefore means a new entry was created and must also be queued. Existing entries are
     * updated in place and are not queued again.
     */
    public void update(long theProperty, Consumer<T> theUpdater) {
        MutableObject<T> aNew = new MutableObject<>();
        mStatsMap.update(theProperty, theUpdater, () -> {
            T aStats = obtain();
            theUpdater.accept(aStats);
            aNew.setValue(aStats);
            return aStats;
        });
        if (aNew.getValue() != null) {
            // just added a new statistics
            mPriorityQueue.add(new IndexedStatistics<>(theProperty, aNew.getValue()));
            // Example: with a threshold of 1000, the 1000th new entry trims queue and map to 500
            // entries, evicting the 500 that come first in comparator order.
            if (mPriorityQueue.size() >= mThreshold) {
                compact(mThreshold / 2);
            }
        }
    }

    public void finish() {
        // Trims only when the final bound is exceeded; the pool is then shut down and any
        // exception from that is ignored. Objects still in the map stay referenced there.
        if (mPriorityQueue.size() > mMaxSize) {
            compact(mMaxSize);
        }
        try {
            mStatsPool.shutdown();
        } catch (Exception e) {}
    }

    private void compact(final int theMaxSize) {
        if (mCompacting.compareAndSet(false, true)) {
            LOGGER.trace("Compacting statistics map ({} entries)", mStatsMap.size());

            // Entries are taken from the queue head, the smallest by the comparator; a zero or
            // negative count removes nothing, and the loop stops early if the queue runs empty.
            int aToRemove = mPriorityQueue.size() - theMaxSize;
            for (int i = 0; i < aToRemove; i++) {
                IndexedStatistics<T> aNext = mPriorityQueue.poll();
                if (aNext == null) {
                    break;
                }
                mStatsMap.remove(aNext.getProperty());
                release(aNext.getStatistics());
            }
            LOGGER.trace("{} entries remained", mStatsMap.size());
            mCompacting.set(false);
        }
    }

    /**
     * The pool holds at most theBuildThreshold objects, the same queue size at which compaction
     * frees half of them. The resetter clears a reused object before it is handed out again.
     */
    static <T> RestrictedStatisticsMap<T> sequentialPooled(Supplier<T> theCreator, Consumer<T> theResetter, Comparator<T> theComparator,
                                                           final int theBuildThreshold, final int theFinalThreshold) {
        return new RestrictedStatisticsMap<>(fixedPool(theBuildThreshold, theCreator, theResetter),
                     // half of buffer - to create buffer and half to compact it
                     new HPPCMap<>(theBuildThreshold),
                     new PriorityQueue<>(theBuildThreshold, (s1, s2) -> theComparator.compare(s1.getStatistics(), s2.getStatistics())), theBuildThreshold, theFinalThreshold);
    }

    /**
     * Every new entry gets a freshly created object and evicted ones are simply dropped, so no
     * resetter is taken.
     */
    static <T> RestrictedStatisticsMap<T> concurrent(Supplier<T> theCreator, Comparator<T> theComparator,
                                                     final int theBuildThreshold, final int theFinalThreshold) {
        return new RestrictedStatisticsMap<>(noPool(theCreator),
                // half of buffer - to create buffer and half to compact it
                new ConcurrentMap<>(theBuildThreshold),
                new PriorityBlockingQueue<>(theBuildThreshold, (s1, s2) -> theComparator.compare(s1.getStatistics(), s2.getStatistics())), theBuildThreshold, theFinalThreshold);
    }

    private interface MutableIndexedStatisticsMap<T> extends IndexedStatisticsMap<T> {

        void add(long theProperty, T theStats);

        void remove(long theProperty);

        void update(long theProperty, Consumer<T> theUpdater, Supplier<T> theFactory);
    }

    private static final class HPPCMap<T> implements MutableIndexedStatisticsMap<T> {

        private final LongObjectMap<T> mStatsMap;

        HPPCMap(final int theInitSize) {
            mStatsMap = new LongObjectHashMap<>(theInitSize);
        }

        @Override
        public T get(final long theProperty) {
            return mStatsMap.get(theProperty);
        }

        @Override
        public void add(long theProperty, T theStats) {
            mStatsMap.put(theProperty, theStats);
        }

        @Override
        public void remove(long theProperty) {
            mStatsMap.remove(theProperty);
        }

        @Override
        public void update(long theProperty, Consumer<T> theUpdater, Supplier<T> theFactory) {
            // The factory result is stored as is, because the caller's factory has already applied
            // the updater to it.
            T aExisting = mStatsMap.get(theProperty);
            if (aExisting == null) {
                mStatsMap.put(theProperty, theFactory.get());
            } else {
                theUpdater.accept(aExisting);
            }
        }

        @Override
        public void forEach(LongStatisticsConsumer<T> theConsumer) {
            mStatsMap.forEach((LongObjectProcedure<T>) theConsumer::consume);
        }

        @Override
        public long size() {
            return mStatsMap.size();
        }
    }

    private static final class ConcurrentMap<T> implements MutableIndexedStatisticsMap<T> {
        private final ConcurrentHashMap<Long, T> mStatsMap;

        ConcurrentMap(int theInitSize) {
            this.mStatsMap = new ConcurrentHashMap<>(theInitSize);
        }

        @Override
        public T get(final long theProperty) {
            return mStatsMap.get(theProperty);
        }

        @Override
        public void add(long theProperty, T theStats) {
            mStatsMap.put(theProperty, theStats);
        }

        @Override
        public void remove(long theProperty) {
            mStatsMap.remove(theProperty);
        }

        @Override
        public void update(long theProperty, Consumer<T> theUpdater, Supplier<T> theFactory) {
            // ConcurrentHashMap.compute runs the function atomically per key, so two threads
            // creating the same property produce one entry and one factory call.
            mStatsMap.compute(theProperty, (p, s) -> {
                if (s != null) {
                    theUpdater.accept(s);
                    return s;
                }
                return theFactory.get();
            });
        }

        @Override
        public void forEach(LongStatisticsConsumer<T> theConsumer) {
            mStatsMap.forEach(theConsumer::consume);
        }

        @Override
        public long size() {
            return mStatsMap.size();
        }
    }

    /**
     * The pool acts as a stack of slots where mCursor counts objects handed out. obtain reuses a
     * released object at the cursor, resetting it, or creates one if that slot was never filled;
     * release pushes an object back into the slot below the cursor. Example with size 2: two
     * obtains use slots 0 and 1, a third throws, and one release puts its object in slot 1 for the
     * next obtain.
     */
    private static <T> Pool<T, Exception> fixedPool(int theSize, Supplier<T> theFactory, Consumer<T> theResetter) {
        return new Pool<T, Exception>() {

            // The unchecked cast of an Object array holds because the array is never exposed
            // outside this pool.
            private final T [] mArray = (T[]) new Object[theSize]; // released objects are kept for reuse
            private int mCursor = 0;

            @Override
            public T obtain() throws NoSuchElementException {
                if (mCursor >= mArray.length) {
                    throw new NoSuchElementException("Pool is exhausted");
                }
                T aStats = mArray[mCursor++];
                if (aStats == null) {
                    aStats = theFactory.get();
                } else {
                    // resetting to a base state if needed
                    theResetter.accept(aStats);
                }
                return aStats;
            }

            @Override
            public void shutdown() {
                Arrays.fill(mArray, null); // least efforts to GC underlying objects after pool is closed.
            }

            @Override
            public void release(T theStats) {
                // Releases beyond the number of objects handed out are dropped.
                if (mCursor > 0) {
                    mArray[--mCursor] = theStats;
                }
            }
        };
    }

    /**
     * Creates a new object on every obtain; release and shutdown do nothing, so evicted objects
     * are left to the garbage collector.
     */
    private static <T> Pool<T, Exception> noPool(Supplier<T> theFactory) {
        return new Pool<T, Exception>() {
            @Override
            public T obtain() {
                return theFactory.get();
            }

            @Override
            public void shutdown() {}

            @Override
            public void release(T theObj) {}
        };
    }
}
