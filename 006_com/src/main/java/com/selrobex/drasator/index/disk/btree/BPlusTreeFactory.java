package com.selrobex.drasator.index.disk.btree;

import com.selrobex.common.base.SizeFunction;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.index.disk.btree.impl.ArrayKeys;
import com.selrobex.drasator.index.disk.btree.impl.ArrayTreePage;
import com.selrobex.drasator.index.disk.btree.impl.BPlusTreeImpl;
import com.selrobex.drasator.index.disk.btree.impl.CacheKey;
import com.selrobex.drasator.index.disk.btree.impl.PagedKeysIO;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.ForwardingCache;
import com.google.common.cache.Weigher;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Comparator;

/**
 * A factory for constructing b+trees.  A factory can build trees with their own internal cache, but there is also a static internal
 * cache that is used by default when index caching is enabled.
 *
 */
@SuppressWarnings("unchecked")
public final class BPlusTreeFactory<T> {

    /**
     * Sentinel shared by mCacheSize and mCacheSizeInBytes, meaning that kind of private cache was
     * not requested.
     */
    private static final int NO_CACHING = -1;

    private final TreePage.Factory mTreePageFactory;

    private final Keys.Factory mKeysFactory;

    private PageManager mPageManager;

    private KeysIO<T> mKeysIO;

    private int mCacheSize = NO_CACHING;

    private long mCacheSizeInBytes = NO_CACHING;

    private SizeFunction<TreePage<T>> mWeigher = null;

    private SortedDataCompressor<T> mCompressor = null;

    private Comparator<T> mComparator = null;

    /**
     * One cache shared by every factory and tree in the JVM. It is null when index caching is
     * disabled at class load.
     */
    private static Cache<CacheKey, TreePage<Object>> CACHE;

    static {
        if (DrasatorConfiguration.get().INDEX_CACHING_ENABLED) {
            // Weak values let the GC reclaim pages that no tree still references, even below the
            // weight limit. The weight is measured by GenericWeigher against INDEX_CACHE_SIZE.
            // Concurrency is twice the processor count, capped at 64; for example, 8 cores give 16
            // and 48 cores give 64.
            CACHE = CacheBuilder.newBuilder().weakValues()
                .maximumWeight(DrasatorConfiguration.get().INDEX_CACHE_SIZE)
                .weigher(new GenericWeigher<Object>())
                .concurrencyLevel(Math.min(64, 2 * Runtime.getRuntime().availableProcessors()))
                .build();
        }
        else {
            CACHE = null;
        }
    }

    /**
     * Construct a default tree builder factory
     */
    @Deprecated
    BPlusTreeFactory() {
        // Defaults to array-backed keys and tree pages.
        this(new ArrayKeys.Factory(), new ArrayTreePage.Factory());
    }

    /**
     * Create a new BPlusTreeFactory
     *
     * @param theKeysFactory
     *            the Keys Factory
     * @param theTreePageFactory
     *            the TreePageFactory
     */
    @Inject
    BPlusTreeFactory(Keys.Factory theKeysFactory, TreePage.Factory theTreePageFactory) {
        super();
        this.mKeysFactory = theKeysFactory;
        this.mTreePageFactory = theTreePageFactory;
    }

    /**
     * Construct a new builder factory
     *
     * @param <T>
     * @return
     */
    public static <T> BPlusTreeFactory<T> factory() {
        return new BPlusTreeFactory<T>();
    }

    public static <T> BPlusTreeFactory<T> factory(final SortedDataCompressor<T> theCompressor, final Comparator<T> theComparator) {
        return new BPlusTreeFactory<T>().compressor(theCompressor).comparator(theComparator);
    }

    /**
     * Construct a new factory with the given keys factory and tree page factory
     *
     * @param theKeysFactory
     *            the Keys Factory to use
     * @param theTreePageFactory
     *            the Tree Page Factory to use
     * @return the new factory
     */
    public static <T> BPlusTreeFactory<T> factory(final Keys.Factory theKeysFactory, final TreePage.Factory theTreePageFactory) {
        return new BPlusTreeFactory<T>(theKeysFactory, theTreePageFactory);
    }

    /**
     * Sets the cache size when constructing an internal cache
     *
     * @param theSize
     *            how many pages to cache
     * @return the factory so we can chain
     */
    public BPlusTreeFactory<T> cache(final int theSize) {
        // Choosing a count-bounded cache clears any byte-bounded setting, so the last cache() call
        // wins.
        Preconditions.checkArgument(theSize > 0, "Cache size must be a positive number");
        mCacheSizeInBytes = NO_CACHING;
        mWeigher = null;
        mCacheSize = theSize;
        return this;
    }

    public BPlusTreeFactory<T> cache(final long theSizeInBytes, final SizeFunction<TreePage<T>> theWeigher) {
        Preconditions.checkNotNull(theWeigher,
                "A weigher must be specified if you are providing a max cache size in bytes");
        Preconditions.checkArgument(theSizeInBytes > 0, "Cache size in bytes must be a positive number");
        // Choosing a byte-bounded cache clears any count-bounded setting. A weigher is required
        // because the limit is in bytes.
        mCacheSize = NO_CACHING;
        mWeigher = theWeigher;
        mCacheSizeInBytes = theSizeInBytes;
        return this;
    }

    /**
     * Build b+trees with the compression
     *
     * @param theCompressor
     * @return
     */
    public BPlusTreeFactory<T> compressor(final SortedDataCompressor<T> theCompressor) {
        Preconditions.checkNotNull(theCompressor, "Cannot provide a null data compressor");
        this.mCompressor = theCompressor;
        return this;
    }

    /**
     * Build b+trees with the given comparator
     *
     * @param theComparator
     * @return
     */
    public BPlusTreeFactory<T> comparator(final Comparator<T> theComparator) {
        Preconditions.checkNotNull(theComparator, "Cannot provide a null comparator");
        this.mComparator = theComparator;
        return this;
    }

    /**
     * Use a specific page manager to retrieve pages from
     *
     * @param thePageManager
     *            the pagemanager
     * @return the factory to chain
     */
    public BPlusTreeFactory<T> pages(final PageManager thePageManager) {
        mPageManager = thePageManager;
        return this;
    }

    /**
     * Use a specific key factory, this will overwrite any keys factory that might have been set
     *
     * @param theKeysIO
     *            the keys factory
     * @return the Factory to chain
     */
    public BPlusTreeFactory<T> keys(final KeysIO<T> theKeysIO) {
        mKeysIO = theKeysIO;
        return this;
    }

    /**
     * Use a paged keys factory
     *
     * @param theKeyPage
     *            the page for keys
     * @param thePosPage
     *            the page for position keys
     * @return the factory to chain
     */
    public BPlusTreeFactory<T> keys(final Page theKeyPage, final Page thePosPage) {
        // The compressor must already be set, because PagedKeysIO is constructed with it
        // immediately.
        Preconditions.checkNotNull(mCompressor, "Compressor has not been defined");
        return keys(new PagedKeysIO<T>(theKeyPage, thePosPage, mCompressor));
    }

    public BPlusTreeFactory<T> keys(final PageManager thePageManager, final long theKeyPage, final long thePosPage)
            throws IOException {
        Preconditions.checkNotNull(mCompressor, "Compressor has not been defined");
        return keys(thePageManager.getPage(theKeyPage, true), thePageManager.getPage(thePosPage, true));
    }

    /**
     * Build a b+tree
     *
     * @return the bplustree
     * @throws IOException
     *             in case of error during page retrieval
     */
    public BPlusTree<T> build() throws IOException {
        // Only the comparator and compressor are checked. The page manager and keys are passed
        // through as they are.
        Preconditions.checkState(mComparator != null, "BPlusTree requires a comparator.");
        Preconditions.checkState(mCompressor != null, "BPlusTree requires a sorted data compressor");

        // Precedence is a count-bounded private cache, then a byte-bounded one, then the shared
        // static cache if caching is enabled. Otherwise the supplier yields null, meaning no
        // cache.
        Supplier<Cache<CacheKey, TreePage<?>>> cacheBuilder = Suppliers.<Cache<CacheKey, TreePage<?>>> ofInstance(null);
        if (mCacheSize != NO_CACHING) {
            // Raw casts bridge the suppliers typed by T to the TreePage<?> supplier the tree
            // expects. The class-level unchecked suppression covers them.
            cacheBuilder = (Supplier) new SizeBasedCacheSupplier<T>(mCacheSize);
        }
        else if (mCacheSizeInBytes != NO_CACHING) {
            cacheBuilder = (Supplier) new WeightBasedCacheSupplier<T>(mCacheSizeInBytes, new TPWeigher<T>(mWeigher));
        }
        else if (DrasatorConfiguration.get().INDEX_CACHING_ENABLED) {
            // Trees built on this path share one static cache instance instead of owning a private
            // one.
            cacheBuilder = (Supplier) new StaticCacheSupplier<Object>(CACHE);
        }

        return new BPlusTreeImpl<T>(mPageManager, mKeysIO, mTreePageFactory, mKeysFactory, mCompressor, mComparator,
                cacheBuilder);
    }

    private static class SizeBasedCacheSupplier<T> implements Supplier<Cache<CacheKey, TreePage<T>>> {

        private final int mSize;

        private SizeBasedCacheSupplier(int theSize) {
            mSize = theSize;
        }

        @Override
        public Cache<CacheKey, TreePage<T>> get() {
            // Each get() builds a new, independent cache. The initial capacity equals the maximum,
            // so the table is sized for up to mSize entries from the start.
            return CacheBuilder.newBuilder().weakValues().initialCapacity(mSize).maximumSize(mSize).build();
        }
    }

    private class WeightBasedCacheSupplier<T> implements Supplier<Cache<CacheKey, TreePage<T>>> {

        private final long mSize;

        private final Weigher<CacheKey, TreePage<T>> mWeigher;

        public WeightBasedCacheSupplier(long theCacheSizeInBytes, Weigher<CacheKey, TreePage<T>> theWeigher) {
            mSize = theCacheSizeInBytes;
            mWeigher = theWeigher;
        }

        @Override
        public Cache<CacheKey, TreePage<T>> get() {
            // Each get() builds a new cache bounded by total weight rather than entry count.
            // Values are held weakly.
            return CacheBuilder.newBuilder().weakValues().maximumWeight(mSize).weigher(mWeigher).build();
        }
    }

    private static class StaticCacheSupplier<T> implements Supplier<Cache<CacheKey, TreePage<T>>> {

        private final Cache<CacheKey, TreePage<T>> mCache;

        private StaticCacheSupplier(Cache<CacheKey, TreePage<T>> theCache) {
            mCache = theCache;
        }

        @Override
        public Cache<CacheKey, TreePage<T>> get() {
            // Returns the same shared instance on every call.
            return mCache;
        }
    }

    private static class TPWeigher<T> implements Weigher<CacheKey, TreePage<T>> {

        private final SizeFunction<TreePage<T>> mSizer;

        private TPWeigher(SizeFunction<TreePage<T>> theSizer) {
            mSizer = theSizer;
        }

        @Override
        public int weigh(CacheKey theKey, TreePage<T> thePage) {
            // Adds a fixed 24 to the sizer's result; for example, a page sized at 1000 weighs
            // 1024.
            return 24 + mSizer.sizeOf(thePage);
        }
    }

    @SuppressWarnings("unused")
    private static class TreePageSizeFunction<T> implements SizeFunction<TreePage<T>> {

        private final int mElemSize;

        private TreePageSizeFunction(int theElemSize) {
            mElemSize = theElemSize;
        }

        @Override
        public int sizeOf(TreePage obj) {
            // Estimated from the page size; for example, 10 elements of size 8 give 28 + 80 + 80 +
            // 4 + 24 = 216.
            return 28 +// mFactory
                    (int) (obj.size() * mElemSize) + // mObjects
                    (int) (obj.size() * 8L) + // mPositions
                    4 + // mPosition
                    24; // link
        }
    }

    /**
     * Guava cache which only promotes an entry into the backing cache the second time it is put; on the first put the entry
     * goes into a weakly-held, weight-bounded staging cache (which we call an "inception cache").
     */
    public static class InceptionCache<K, V> extends ForwardingCache<K, V> {

        private final Cache<K, V> mCache;

        private final Cache<K, V> mStaging;

        public InceptionCache(Cache<K, V> theCache, long theMax, Weigher<K, V> theWeigher) {
            mCache = theCache;
            // The staging cache holds values weakly and is bounded by theMax. An entry seen once
            // may be evicted or collected before its second put, and it then starts over.
            mStaging = CacheBuilder.newBuilder().weakValues().maximumWeight(theMax).weigher(theWeigher)
                    .build();
        }

        @Override
        protected Cache<K, V> delegate() {
            // Reads go only to the backing cache, so an entry put just once is invisible to get
            // and getIfPresent until it is put again.
            return mCache;
        }

        @Override
        public void put(K key, V value) {
            // On the second put, the value passed now is stored in the backing cache, not the
            // staged one.
            V existing = mStaging.getIfPresent(key);
            if (existing != null) {
                // we already saw it once, so put it into the cache proper
                mStaging.invalidate(key);
                mCache.put(key, value);
            }
            else {
                // this is the first time we've seen it, so put into the staging cache
                mStaging.put(key, value);
            }
        }

        @Override
        public void invalidate(final Object key) {
            // Clears the key from both caches. Otherwise a stale staged entry would make the next
            // put go straight into the backing cache.
            super.invalidate(key);
            mStaging.invalidate(key);
        }

        @Override
        public void invalidateAll() {
            super.invalidateAll();
            mStaging.invalidateAll();
        }

        @Override
        public void invalidateAll(final Iterable<?> keys) {
            super.invalidateAll(keys);
            mStaging.invalidateAll(keys);
        }

        @Override
        public void cleanUp() {
            super.cleanUp();
            mStaging.cleanUp();
        }
    }
}
