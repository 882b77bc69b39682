package com.selrobex.drasator.index.disk;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.cache.Caches;
import com.selrobex.common.trie.Trie;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link com.selrobex.common.trie.Trie} whose values are stored on disk, with node values
 * optionally cached in memory through a {@link CacheHandler}.
 */
public abstract class DiskTrie<T> extends Trie<T> implements Disposable {

    protected static final Logger LOGGER = LoggerFactory.getLogger(DiskTrie.class);

    /**
     * The default handler caches nothing, so every value read goes back to disk.
     */
    protected CacheHandler<T> mCacheHandler = new CacheHandler<T>() {
        public void cacheNodeValue(Node<T> theNode, T theValue) {}
        public void cachedValueRetrieved(Node<T> theNode) {}
    };

    protected void setCacheHandler(CacheHandler<T> theHandler) {
        mCacheHandler = theHandler;
    }

    /**
     * Adds the key to the trie and persists the value with {@link #saveValueToDisk(long[], Object)}.
     * Returns false if the value could not be saved.
     */
    @Override
    public boolean put(long[] key, T value) {
        // The key is stored with a null value, so its node stays null until a cache handler sets
        // it. If the disk write fails, the key remains in the trie but put returns false.
        super.put(key, null);
        try {
            saveValueToDisk(key, value);
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }
    
    @Override
    public T get(long[] key) {
        Node<T> aNode = getNodeForValue(key);

        try {
            if (aNode == null) {
                return null;
            }
            else {
                // A null node value means the value was not cached, so it is read from disk. get
                // never caches what it loads, and an IOException yields null, just like an absent
                // key.
                return (aNode.getValue() == null) ? getValueFromDisk(key) : aNode.getValue();
            }
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Collects the values of all object nodes reachable from the start node, loading values
     * that are not cached from disk.
     */
    @Override
    protected void traverse(Node<T> theStart, Collection<T> theTerminals) {
        // Only object nodes carry values; other nodes are only walked through.
        if (theStart.isObjectNode()) {
            if (theStart.getValue() != null) {
                theTerminals.add(theStart.getValue());
                mCacheHandler.cachedValueRetrieved(theStart);
            }
            else {
                try {
                    T aValue = getValueFromDisk(theStart.getPath());
                    if (aValue != null) {
                        theTerminals.add(aValue);
                        // Values loaded during traversal go to the cache handler, which may keep
                        // them on the node.
                        mCacheHandler.cacheNodeValue(theStart, aValue);
                    }
                }
                catch (IOException e) {
                    // A read failure is logged at debug and that node is skipped; traversal
                    // continues with its children.
                    LOGGER.debug("Problem retrieving value from disk-based Trie for the following key: " + theStart.getPath(), e);
                }
            }
        }

        // Recursion depth grows with key length.
        for (Map.Entry<Long, Node<T>> aEntry : theStart.getChildren().entrySet()) {
            traverse(aEntry.getValue(), theTerminals);
        }
    }

    /**
     * Retrieves a value from disk which has already been persisted.
     */
    protected abstract T getValueFromDisk(long[] theKey) throws IOException;

    /**
     * Saves a value to disk.
     */
    protected abstract void saveValueToDisk(long[] theKey, T theValue) throws IOException;

    /**
     * Indicates that writing to this trie is done.
     */
    protected abstract void finish() throws IOException;

    /**
     * Keeps every loaded value on its node and never evicts, so memory grows with every value
     * read.
     */
    protected static class UnboundedCacheHandler<T> implements CacheHandler<T> {

        public UnboundedCacheHandler() {
        }

        public void cacheNodeValue(Node<T> theNode, T theValue) {
            theNode.setValue(theValue);
        }

        public void cachedValueRetrieved(Node<T> theNode) {}
    }

    /**
     * The map is access-ordered (third argument true), so iteration starts at the least recently
     * used node. Eviction nulls that node's value, so its next read goes to disk.
     */
    protected static class LRUCacheHandler<E> implements CacheHandler<E> {
        static final int DEFAULT_CAPACITY = 250;

        private final int mCapacity;
        private final Map<Node<E>, Boolean> mCache;

        public LRUCacheHandler() {
            this(DEFAULT_CAPACITY);
        }

        public LRUCacheHandler(int theCapacity) {
            mCapacity = theCapacity;
            mCache = Collections.synchronizedMap(new LinkedHashMap<Node<E>, Boolean>(mCapacity, 0.75f, true));
        }

        @Override
        public void cacheNodeValue(Node<E> theNode, E theValue) {
            theNode.setValue(theValue);
            mCache.put(theNode, true);

            // At most one node is evicted per call, which is enough to bring the size back to
            // mCapacity.
            if (mCache.size() > mCapacity) {
                // Iteration over a synchronizedMap view must hold the map's own lock.
                synchronized (mCache) {
                    Node<E> aEldest = mCache.keySet().iterator().next();
                    mCache.remove(aEldest);
                    aEldest.setValue(null);//remove old value
                }
            }
        }

        @Override
        public void cachedValueRetrieved(Node<E> theNode) {
            // The lookup result is unused; the call only refreshes this node's position in the
            // access order.
            mCache.get(theNode);
        }

    }

    public static class GuavaCacheHandler<E> implements CacheHandler<E> {
        static final int DEFAULT_CAPACITY = 250;

        private final ConcurrentMap<Node<E>, Boolean> mCache;

        public GuavaCacheHandler() {
            this(DEFAULT_CAPACITY);
        }

        public GuavaCacheHandler(int theCapacity) {
            mCache = Caches.newGuavaCache(theCapacity, theCapacity, 16,
                                          new RemovalListener<Node<E>, Boolean>() {
                                              @Override
                                              public void onRemoval(RemovalNotification<Node<E>, Boolean> notification) {
                                                  // On eviction the node's value is cleared, so later
                                                  // reads load it from disk again.
                                                  notification.getKey().setValue(null);
                                              }
                                          });
        }

        @Override
        public void cacheNodeValue(Node<E> theNode, E theValue) {
            theNode.setValue(theValue);
            mCache.put(theNode, true);
        }

        @Override
        public void cachedValueRetrieved(Node<E> theNode) {
            // The lookup result is unused; it only records an access for this node.
            mCache.get(theNode);
        }

    }

    public interface CacheHandler<T> {

        /**
         * Cache the value associated with the given node
         *
         * @param theNode   the node
         * @param theValue  the value to cache
         */
        void cacheNodeValue(Node<T> theNode, T theValue);

        /**
         * A cached value was retrieved for the given node
         *
         * @param theNode   the node
         */
        void cachedValueRetrieved(Node<T> theNode);
    }
}
