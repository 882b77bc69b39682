/*
 * Wraps an indexed collection of count-carrying elements. Each lookup goes through get, which
 * returns null both when the element is absent and when the query fails, so contains then gives
 * false and count gives 0. update() hands out updaters that apply the function given at
 * construction.
 */
package com.selrobex.drasator.index;

/**
 * <p>Base class for N-ary indexes which store count information with each element.</p>
 *
 */
class AbstractNaryCountIndex<C extends IndexCount> extends AbstractNaryIndex<C>
        implements MutableCountIndex<C> {

    private final IndexUpdateFunction<C> mUpdateFunc;

    AbstractNaryCountIndex(IndexedCollection<C> theData, IndexOrder theOrder,
                           IndexUpdateFunction<C> theUpdateFunc) {
        super(theData, theOrder);
        mUpdateFunc = theUpdateFunc;
    }

    @Override
    public boolean contains(C theElement) {
        return get(theElement) != null;
    }

    @Override
    public long count(C theElement) {
        C theValue = get(theElement);
        return theValue == null ? 0 : theValue.getCount();
    }

    protected C get(C theLookupValue) {
        try {
            // An IndexException is logged as a warning and not rethrown; the caller just sees
            // null.
            return mData.get(theLookupValue);
        } catch (IndexException e) {
            // Eat the exception
            LOGGER.warn("Problem querying " + theLookupValue, e);
        }
        return null;
    }

    @Override
    public IndexUpdater<C> update() {
        return mData.update(mUpdateFunc);
    }

}
