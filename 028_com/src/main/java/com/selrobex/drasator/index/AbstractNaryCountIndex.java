package com.selrobex.drasator.index;

import com.selrobex.common.base.Options;

import java.io.IOException;

/**
 * <p>
 * Base index for {@link IndexCount} elements
 * </p>
 */
abstract class AbstractNaryCountIndex<C extends IndexCount> extends AbstractNaryIndex<C> implements MutableCountIndex<C> {
    private final IndexUpdateFunction<C> mUpdateFunc;

    AbstractNaryCountIndex(final IndexedCollection<C> theData, final IndexOrder theOrder, IndexUpdateFunction<C> theUpdateFunc) {
        super(theData, theOrder);
        mUpdateFunc = theUpdateFunc;
    }

    @Override
    public boolean contains(final C theElement) {
        return get(theElement) != null;
    }

    @Override
    public long count(final C theElement) {
        final C theValue = get(theElement);
        // A missing element and a failed lookup both count as 0.
        return theValue == null ? 0L : theValue.getCount();
    }

    /**
     * <p>Return the stored element matching the lookup value, or null if there is none or the lookup fails.</p>
     */
    protected C get(final C theLookupValue) {
        try {
            return mData.get(theLookupValue);
        } catch (IndexException e) {
            // Lookup failures are logged and treated as absent, so contains() and count() never
            // throw on them.
            LOGGER.warn("Problem querying " + theLookupValue, e);
            return null;
        }
    }

    @Override
    public IndexUpdater<C> update(Options theOptions) throws IOException {
        // Every update uses this index's own update function, replacing any FUNCTION the caller
        // put in the options.
        return mData.update(theOptions.set(IndexUpdateOptions.FUNCTION, mUpdateFunc));
    }
}
