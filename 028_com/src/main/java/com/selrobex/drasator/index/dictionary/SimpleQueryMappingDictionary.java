package com.selrobex.drasator.index.dictionary;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.cursors.ObjectIntCursor;
import com.selrobex.common.base.CloseableIterator;
import com.google.common.collect.Iterators;
import com.google.errorprone.annotations.MustBeClosed;
import com.drasator.stark.Value;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A query dictionary that extends the base with support for query-time generated Values, like RDF Lists.
 *
 */
public class SimpleQueryMappingDictionary extends DelegatingQueryMappingDictionary {

     /**
     * IDs of generated values are distinct from the one's in underlying dictionary by starting with this id.
     * <br>
     * IDs are generated downwards, i.e. the next ID will be next_id = {@code START_ID - mId2Value.size()}.
     * <br>
     * Note: it is assumed that the underlying dictionary will never go <= this ID. If the implementation changes
     * and it might be possible that allocated dictionary IDs go below this ID, there would be clashes with
     * IDs allocated for generated values by this dictionary.
     */
    private static final int START_ID = -10;

    /**
     * Kept in step with mValue2Id; putLocal is the only writer, so both maps always hold the same
     * entries.
     */
    private final IntObjectMap<Value> mId2Value;
    private final ObjectIntMap<Value> mValue2Id;

    public static SimpleQueryMappingDictionary create(final MappingDictionary theDict) {
        // An existing instance is returned as is rather than wrapped again, so callers share its
        // locally generated values.
        return theDict instanceof SimpleQueryMappingDictionary ?
               (SimpleQueryMappingDictionary) theDict :
               new SimpleQueryMappingDictionary(theDict);
    }

    private SimpleQueryMappingDictionary(final MappingDictionary theDictionary) {
        super(theDictionary);
        mId2Value = new IntObjectHashMap<>(32);
        mValue2Id = new ObjectIntHashMap<>(32);
    }

    private long putLocal(final Value theValue) {
        // IDs count down by map size: the first value gets -10, the next -11, then -12. This
        // relies on entries never being removed.
        int aId = START_ID - mId2Value.size();
        mId2Value.put(aId, theValue);
        // Putting a value already present would give it a second ID and overwrite its reverse
        // entry; add avoids this by checking getID first.
        mValue2Id.put(theValue, aId);

        return aId;
    }

    // -3 marks a value that is not known locally
    private long getLocal(final Value theValue) {
        return mValue2Id.getOrDefault(theValue, -3);
    }

    private Value getLocal(final long theId) {
        // IDs above START_ID cannot be local, so the map lookup is skipped.
        return theId > START_ID ? null : mId2Value.getOrDefault((int)theId, null);
    }

    @Override
    public long add(final Value theValue) throws NullPointerException {
        // first check if value is already known
        final long aId = getID(theValue);

        // -3 is treated as not-found for both the local map and the delegate's getID.
        if (aId == -3L) {
            // if not put into the local cache
            return putLocal(theValue);
        }
        return aId;
    }

    @Override
    public long getID(final Value theValue) {
        final long aId =  getLocal(theValue);
        // A transient value not known locally returns -3 here, so add stores it locally without
        // asking the delegate.
        if (aId != -3L || theValue instanceof TransientValue) {
            // transient values will never be in the base dict
            return aId;
        }
        // check the base dictionary
        return super.getID(theValue);
    }

    @Override
    public Value getValue(long theIndex, boolean theUseCache) throws NullPointerException {

        Value aValue = getLocal(theIndex);
        if (aValue != null)  {
            return aValue;
        }

        if (theIndex <= START_ID) {
            // ids in the generated range are never in the base dictionary
            return null;
        }

        return super.getValue(theIndex, theUseCache);
    }

    @Override
    public void close() throws IOException {
        // don't close delegates if they are not query dictionaries
        if (delegate() instanceof QueryMappingDictionary) {
            super.close();
        }
    }

    @Override
    @MustBeClosed
    public CloseableIterator<Value> iterator() {
        // Base dictionary values come first, then local ones.
        return CloseableIterator.concat(Arrays.asList(
                    super.iterator(), // check this in order to consider the base dictionary
                    CloseableIterator.toCloseable(Iterators.transform(
                                // the underlying dictionary already considered, s.a.
                                mValue2Id.iterator(),
                                c-> c.key))));
    }

    Iterator<ObjectIntCursor<Value>> localEntries() {
        return mValue2Id.iterator();
    }

    int localSize() {
        return mValue2Id.size();
    }

    @Override
    public long size() {
        // Local values are never written to the delegate, so adding both counts includes no value
        // twice.
        return mId2Value.size() + super.size();
    }
}
