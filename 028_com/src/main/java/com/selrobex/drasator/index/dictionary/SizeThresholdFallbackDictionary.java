/*
 * Wraps a query mapping dictionary and, on the first add that finds the wrapped dictionary's local
 * size at or above a configured threshold, moves its path serialization contexts and entries into
 * a dictionary taken from a supplier. From then on every call goes to that replacement. The
 * starting dictionary must be a SimpleQueryMappingDictionary, because add casts to it until the
 * switch has happened. Listener registration does nothing, and both getListener and getValueIO
 * return null.
 */
package com.selrobex.drasator.index.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.dht.dictionary.DictionaryListener;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.google.common.annotations.VisibleForTesting;
import com.drasator.stark.Value;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Implements a {@link QueryMappingDictionary} that will fall back to another
 * implementation if the local dictionary on this process exceeds a size threshold
 */
public class SizeThresholdFallbackDictionary implements QueryMappingDictionary {
    /**
     * Option key shared with the database threshold option; its default comes from a system
     * property of the same name, falling back to that option's own default.
     */
    public static final Option<Long> SIZE_THRESHOLD = Option.create(
                DatabaseOptions.QUERY_DICTIONARY_SIZE_THRESHOLD.getName(),
                SystemUtil.getPropertyAsLong(DatabaseOptions.QUERY_DICTIONARY_SIZE_THRESHOLD.getName(),
                DatabaseOptions.QUERY_DICTIONARY_SIZE_THRESHOLD.getDefaultValue())
            );

    /**
     * The underlying dictionary
     */
    private QueryMappingDictionary mDict;

    /**
     * Supplier to a fallback dictionary implementation
     */
    private final Supplier<MMQueryMappingDictionary> mFallbackSupplier;

    /**
     * Whether we have switched to the fallback dictionary yet
     */
    private boolean mUsingFallback = false;

    /**
     * The upper bound of our local (memory) dictionary before falling back
     */
    private final long mFallbackThreshold;

    public SizeThresholdFallbackDictionary(final QueryMappingDictionary theDefaultDict,
                                           final Options theOptions,
                                           final Supplier<MMQueryMappingDictionary> theFallbackSupplier) {
        // Must be a SimpleQueryMappingDictionary, since add casts it to read the local size and
        // copy entries before any switch.
        mDict = theDefaultDict;
        // Read once here, so later changes to the options have no effect on this instance.
        mFallbackThreshold = theOptions.get(SIZE_THRESHOLD);
        mFallbackSupplier = theFallbackSupplier;
    }

    @Override
    public int registerPathSerializationContext(final PathSerializationContext theEntry) {
        return mDict.registerPathSerializationContext(theEntry);
    }

    @Override
    public void resetPathSerializationContexts() {
        mDict.resetPathSerializationContexts();
    }

    @Override
    public long add(final Value theValue) throws NullPointerException {
        // The check runs before the add, so the switch happens on the call after the limit is
        // reached: with a threshold of 3, the call that sees localSize 3 migrates first, then adds
        // into the fallback. Short-circuiting on mUsingFallback keeps the cast from ever being
        // applied to the fallback.
        if (!mUsingFallback && ((SimpleQueryMappingDictionary) mDict).localSize() >= mFallbackThreshold) {
            final MMQueryMappingDictionary fallback = mFallbackSupplier.get();
            final SimpleQueryMappingDictionary simpleDict = ((SimpleQueryMappingDictionary) mDict);
            // Path contexts are registered on the fallback first, then each local entry is passed
            // with its existing long ID (cursor value) and its Value (cursor key), so IDs already
            // handed out keep resolving.
            simpleDict.forEachPathEntry(fallback::registerPathSerializationContext);
            simpleDict.localEntries().forEachRemaining(c -> fallback.putDirect(c.value, c.key));
            mDict = fallback;
            // Set only after mDict is replaced, so the migration happens at most once per
            // instance.
            mUsingFallback = true;
        }
        return mDict.add(theValue);
    }

    @Override
    public long getID(final Value theValue) {
        return mDict.getID(theValue);
    }

    @Override
    public Value getValue(final long theIndex) {
        return mDict.getValue(theIndex);
    }

    @Override
    public Value getValue(final long theL, final boolean theUseCache) {
        return mDict.getValue(theL, theUseCache);
    }

    @Override
    public long size() {
        return mDict.size();
    }

    @Override
    public void persist() throws IOException {
        mDict.persist();
    }

    @Override
    public void close() throws IOException {
        mDict.close();
    }

    @Override
    public CloseableIterator<ObjectLongCursor<Value>> entries() {
        return mDict.entries();
    }

    @Override
    public void registerDictionaryListener(final DictionaryListener theListener) {
        // listeners are not supported
    }

    @Override
    public void unregisterDictionaryListener(final DictionaryListener theListener) {
        // listeners are not supported
    }

    @Override
    public DictionaryListener getListener() {
        return null;
    }

    /**
     * This wrapper exposes no ValueIO, whichever dictionary is current.
     */
    @Override
    public ValueIO getValueIO() {
        return null;
    }

    @Override
    public void repair() throws IOException {
        mDict.repair();
    }

    @Override
    public boolean isRepaired() {
        return mDict.isRepaired();
    }

    @Override
    public void dispose() {
        mDict.dispose();
    }

    @Override
    public CloseableIterator<Value> iterator() {
        return mDict.iterator();
    }

    /**
     * Shows tests whether the switch to the fallback has happened.
     */
    @VisibleForTesting
    QueryMappingDictionary getCurrentDictionary() {
        return mDict;
    }
}
