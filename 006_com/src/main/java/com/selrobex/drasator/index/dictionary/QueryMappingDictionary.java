package com.selrobex.drasator.index.dictionary;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Iterators;

import java.util.Iterator;

import org.openrdf.model.Value;

/**
 * <p>A dictionary meant to be used by the duration of query evaluation.  It's backed by a delegate dictionary, and
 * any mappings that aren't already in the delegate dictionary will be stored in an in memory structure.  These
 * values are then used in the query evaluation</p>
 */
public class QueryMappingDictionary extends DelegatingMappingDictionary implements MappingDictionary {

    /**
     * The first ID to assign
     */
    private static final long START_ID = -10;

    /**
     * Map of all values that are not already in the index. These will have IDs decreasing from -10.
     */
    private final BiMap<Long, Value> mDict = HashBiMap.create();

    /**
     * Create a {@link QueryMappingDictionary} dictionary
     *
     * @param theDict the mapping dictionary to delegate lookups to
     * @return the query mapping dictionary
     */
    public static QueryMappingDictionary create(final MappingDictionary theDict) {
    	// Wrapping is idempotent: an existing QueryMappingDictionary is returned as is, so
    	// temporary IDs are never split across two layers.
    	return theDict instanceof QueryMappingDictionary ? (QueryMappingDictionary) theDict : new QueryMappingDictionary(theDict);
    }

    private QueryMappingDictionary(final MappingDictionary theDictionary) {
        super(theDictionary);
    }

    /**
     * Add if not exist this mapping to this dictionary temporarily.
     *
     * @param theValue the value to add
     * @return the ID used for the value
     */
    @Override
    public long add(final Value theValue) throws NullPointerException {
        long aId = getID(theValue);

        // -3 means the value is not known yet
        if (aId == -3L) {
            // Entries are only ever added, so IDs run -10, -11, -12 and so on without repeats. For
            // example, the third temporary value gets -10 - 2 = -12.
            aId = START_ID - mDict.size();
            mDict.put(aId, theValue);
        }

        return aId;
    }

    /**
     * Some values may be in the persistent store. The rest of values is in mDict, down from START_ID.
     */
    @Override
    public long getID(final Value theValue) {
    	// Temporary values are checked before the delegate.
    	if (mDict.inverse().containsKey(theValue)) {
    		return mDict.inverse().get(theValue);
    	}
    	
    	return super.getID(theValue);
    }

    @Override
    public Value getValue(final long theIndex, final boolean theUseCache) throws NullPointerException {
        // Only negative IDs can be temporary; non-negative IDs go straight to the delegate.
        if (theIndex < 0 && mDict.containsKey(theIndex)) {
            return mDict.get(theIndex);
        }

        return super.getValue(theIndex, theUseCache);
    }

    @Override
    public Iterator<Value> iterator() {
        // The delegate's values come first, then the temporary ones.
        return Iterators.concat(super.iterator(), mDict.values().iterator());
    }

    @Override
    public long size() {
        // The two parts don't overlap, because add stores only values getID reports as unknown.
        return mDict.size() + super.size();
    }
}
