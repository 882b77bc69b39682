package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.ReportIntervalCounter;
import com.selrobex.common.cache.SharedCache;
import com.selrobex.common.cache.SharedLongCache;
import com.selrobex.common.cache.SupportsCache;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Value;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract base class for dictionaries which do hash lookups and stores. The basic features include
 * <ul>
 *     <li>Provides shared caching services</li>
 *     <li>Collects summary statistics for cache hits, misses</li>
 * </ul>
 */
public abstract class CachingHashDictionary implements MappingDictionary, SupportsCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(CachingHashDictionary.class);

    /**
     * {@link MetaProperty} that can be used for setting the dictionary caches
     */
    public static final ConfigProperty<DictionaryCaches> DICT_CACHES =
            MetaProperty.config("dictionary.caches", DictionaryCaches.class)
                    .temporary()
                    .build();
    
    protected static final int MAX_LENGTH_IN_CACHE = 32;

    /**
     * The maximum length of a value to store in the cache (as opposed to a read from disk)
     */
    protected static final int MAX_LENGTH_IN_VALUE_CACHE = 4096;

    /**
     * The variable-length serializer for long values
     */
    protected static final Serializers.VarLongSerializer VAL_SERIALIZER = Serializers.VAR_LONG;

    /**
     * The cache used Value -> ID lookups
     */
    protected final SharedCache<Value, Number> mIndexCache;

    /**
     * The cache used ID -> Value lookups
     */
    protected final SharedLongCache<Value> mValueCache;

    /**
     * An interval counter, used as a modulo so reports some stats
     */
    protected final ReportIntervalCounter mReportInterval = new ReportIntervalCounter(11000000);

    /**
     * Hasher used for index or cache lookups
     */
    protected Hasher mHasher;

    /**
     * Counts of how many of each type of value have been saved, + 1 at the end for overflow
     */
    protected long[] valueTypeCounts = new long[ValueIO.ValueType.values().length + 1];

    protected long indexCacheHits = 0;

    protected long indexCacheMisses = 0;

    protected long valueCacheHits = 0;

    protected long valueCacheMisses = 0;

    protected SummaryStatistics valueLengthStats = new SummaryStatistics();

    /**
     * the cache invalidation listener.
     */
    protected DictionaryListener mListener;

    /**
     * The options must carry DICT_CACHES. Both caches come from it and may be shared. The
     * invalidation listener is installed first, so later registrations combine with it.
     */
    public CachingHashDictionary(final Metadata theOptions) {
        final DictionaryCaches aCaches = theOptions.get(DICT_CACHES);
        mIndexCache = aCaches.getIndexCache();
        mValueCache = aCaches.getValueCache();
        mListener = invalidationListener();
    }

    @Override
    public synchronized void registerDictionaryListener(DictionaryListener theListener) {
        // Synchronized so that two concurrent registrations do not overwrite each other's combined
        // listener.
        mListener = DictionaryListener.combine(mListener, theListener);
    }

    @Override
    public synchronized void unregisterDictionaryListener(DictionaryListener theListener) {
        mListener = DictionaryListener.remove(mListener, theListener);
    }

    @Override
    public DictionaryListener getListener() {
        return mListener;
    }

    private DictionaryListener invalidationListener() {
        return new DictionaryListener() {
            @Override
            public void onEntryRemoved(long theId, ByteBuffer theByteBufferValue) {
                // Tries the cheap ID lookup first. The removed bytes are decoded only when the ID
                // is not cached.
                if (!invalidateID(theId)) {
                    invalidateValue(valueOf(theId, theByteBufferValue));
                }
            }

            private boolean invalidateID(long theID) {
                // Removes both directions of the mapping so the two caches stay consistent.
                final Value val = mValueCache.remove(mValueCache.key(theID));
                if (val != null) {
                    mIndexCache.remove(mIndexCache.key(val));
                    return true;
                }
                return false;
            }

            private boolean invalidateValue(Value theValue) {
                final Number id = mIndexCache.remove(mIndexCache.key(theValue));
                if (id != null) {
                    mValueCache.remove(mValueCache.key(id.longValue()));
                    return true;
                }
                return false;
            }

            private Value valueOf(long id, ByteBuffer buffer) {
                try {
                    // mark/reset restores the buffer position after decoding, so other listeners
                    // see the buffer unchanged.
                    buffer.mark();
                    return getValueIO().read(buffer, CachingHashDictionary.this);
                } catch (IOException e) {
                    throw new DrasatorException("Vacuuming listener received invalid value for a removed entry: " + id, e);
                } finally {
                    buffer.reset();
                }
            }
        };
    }

    @Override
    public CloseableIterator<Value> iterator() {
        // Iterates over the entries and yields only the values, dropping their IDs.
        final CloseableIterator<ObjectLongCursor<Value>> baseIter = entries();

        return Disposables.markCreated(new CloseableIterator<Value>() {
            @Override
            public void close() throws RuntimeException {
                // Marks the iterator released before closing the underlying entry iterator.
                Disposables.markReleased(this);
                baseIter.close();
            }

            @Override
            public boolean hasNext() {
                return baseIter.hasNext();
            }

            @Override
            public Value next() {
                return baseIter.next().key;
            }
        });
    }

    /**
     * Cast the value to the correct type so it is not implicitly treated as a long
     *
     * @param value long
     * @return The number as an Integral type, i.e. int if the number could be treated as an int, or a long
     */
    protected Number number(long value) {
        // Values below Integer.MAX_VALUE become an Integer. Example: 5 gives Integer 5, and
        // 2147483647 stays a Long.
        if (value < Integer.MAX_VALUE) {
            return (int) value;
        }
        return value;
    }
}
