package com.selrobex.drasator.index.disk;

import com.carrotsearch.hppc.cursors.LongObjectCursor;
import com.selrobex.common.base.Disposable;
import com.selrobex.common.trie.Trie;
import com.selrobex.drasator.index.IndexException;
import com.google.common.base.MoreObjects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A trie implementation that extends the {@link com.selrobex.common.trie.Trie} with the function
 * to load a value when one doesn't exist. This might be because the value is written to disk and must
 * be loaded from disk.
 * 
 * </p>
 * 
 *
 * @param <T> the type of object contained in the nodes
 */
public abstract class DiskTrie<T> extends Trie<T> implements Disposable {
  private static final Logger LOGGER = LoggerFactory.getLogger(DiskTrie.class);

  /**
   * Default cache capacity
   */
  private static final int DEFAULT_CACHE_CAPACITY = 256;

  /**
   * In-memory Cache lookups to values that have been saved to disk.
   */
  protected final LoadingCache<Key, T> mCache;

  /**
   * The value is used when some object is missing, but it might be that the value could not be found
   * rather than the value was never initialized. We must save a non-null value to signal this to the
   * cache.
   */
  protected final T mMissingMarker;


  /**
   * Internal key used for lookups in the cache.
   */
  private static final class Key {
    /**
     * The array is held without a copy and compared by content. Changing it after use as a key
     * alters its hash, and the cached entry can no longer be found.
     */
    final long[] mPath;
    public Key(final long[] thePath) {
      mPath = thePath;
    }
    @Override
    public boolean equals(final Object atheO) {
      if (this == atheO) {
        return true;
      }
      if (atheO == null || getClass() != atheO.getClass()) {
        return false;
      }
      Key aaKey = (Key) atheO;
      return Arrays.equals(mPath, aaKey.mPath);
    }
    @Override
    public int hashCode() {
      return Arrays.hashCode(mPath);
    }
  }

  /**
   * Create a new Trie with a default cache size of 256.
   * 
   * @param theMissingMarker the marker value for the cache when an item doesn't exist
   */
  protected DiskTrie(final T theMissingMarker) {
    this(DEFAULT_CACHE_CAPACITY, theMissingMarker);
  }

  /**
   * Create a new Trie with with the given cache capacity
   * 
   * @param theCacheSize the cache capacity
   * @param theMissingMarker the marker value for the cache when an item doesn't exist
   */
  protected DiskTrie(final int theCacheSize, final T theMissingMarker) {
    // The cache holds at most theCacheSize entries. The loader stores mMissingMarker when disk has
    // no value, because a Guava loader may not return null. Absent keys are then cached too and do
    // not reach disk again until evicted. The marker must be non-null, or firstNonNull throws.
    mMissingMarker = theMissingMarker;
    mCache = CacheBuilder.newBuilder()
                         .initialCapacity(theCacheSize)
                         .maximumSize(theCacheSize)
                         .concurrencyLevel(16)
                         .build(new CacheLoader<Key, T>() {
                           @Override
                           public T load(Key key) throws Exception {
                             return MoreObjects.firstNonNull(getValueFromDisk(key.mPath), mMissingMarker);
                           }
                         });
  }

  /**
   * Adds the specified <code>value</code> to the trie in the specified <code>key</code>. The
   * specified value will not pollute the cache and will not be immediately saved to disk. Use this
   * method when adding a large number of values to the trie to avoid cache pollution.
   * 
   * @param key the list of key values
   * @param value the value do add to the trie
   * @return true iff if a new leaf was added to the trie
   */
  public boolean add(final long[] key, final T value) {
    // The value stays only on the in-memory node; neither the cache nor disk is touched.
    return super.put(key, value);
  }


  /**
   * Change or add the specified <code>value</code> into the specified <code>key</code> at the trie
   * location specified by follow the <code>key</code> values.
   * 
   * @param key the list of key values
   * @param value the value
   * @return false if an error occurred trying to put the value on to disk
   */
  @Override
  public boolean put(final long[] key, final T value) {
    // The node keeps its path but no in-memory value. It returns true only when a non-null value
    // was written to disk; a null value just clears the node and returns false.
    super.put(key, null);

    if (value != null) {
      try {
        saveValueToDisk(key, value);
        cache(key, value);
        return true;
      } catch (IndexException e) {
        LOGGER.error("Error while adding a value to a disk-based trie", e);
        return false;
      }
    }

    return false;
  }

  private void cache(final long[] key, final T value) {
    mCache.put(new Key(key), value);
  }

  /**
   * Get the value associated with <code>key</code> and returns null if it doesn't exist.
   * 
   * @param key the list of key values
   * @return the value associated with <code>key</code> or null if it doesn't exist
   */
  public T get(final long[] key) {
    try {
      T aResult = mCache.get(new Key(key));
      
      // Identity test: the marker itself is never returned, while a separate instance equal to it
      // is.
      return aResult == mMissingMarker ? null : aResult;
    } catch (ExecutionException theE) {
      // Failures from getValueFromDisk, including IOException, are logged and reported as null,
      // exactly like an absent key.
      LOGGER.warn("Can't load value for: " + Arrays.toString(key), theE);
      return null;
    }
  }

  /**
   * Traverse the trie starting at the node <code>theStart</code> and put the terminal node values in <code>theTerminals</code>.
   * 
   * @param theStart the root node to traverse
   * @param theTerminals the collection to put the retrieved values in
   */
  protected void traverse(final Node<T> theStart, final Collection<T> theTerminals) {
    // Values held on nodes are collected and cached. Valueless object nodes are read through get,
    // from the cache or disk. Recursion depth equals the longest key length.
    if (theStart.isObjectNode()) {
      T aValue = theStart.getValue();
      if (aValue != null) {
        // Values held in memory are cached as they are visited.
        theTerminals.add(aValue);
        cache(theStart.getPath(), aValue);
      } else {
        aValue = get(theStart.getPath());
        if (aValue != null) {
          theTerminals.add(aValue);
        }
      }
    }
    for (LongObjectCursor<Node<T>> aCursor : theStart.getChildren()) {
      traverse(aCursor.value, theTerminals);
    }
  }

  /**
   * Gets the value for the node at the location of <code>path</code>.
   * 
   * @param path the list of values describing the exact location of the node
   * @return the value saved at those locations
   */
  protected abstract T getValueFromDisk(long[] path) throws IOException;

  /**
   * Save the given <code>value</code> to disk and use the list of tokens to determine where the value
   * should be saved. Unlike {@link #add(long[], Object)} the value will be immediately saved to disk.
   * 
   * @param path the list of values describing the exact location of the node
   * @param value the value do add to the trie
   */
  protected abstract void saveValueToDisk(long[] path, T value) throws IndexException;

  /**
   * Binds the trie to disk making it immutable.
   * 
   * @throws IndexException
   */
  protected abstract void finish() throws IndexException;
}
