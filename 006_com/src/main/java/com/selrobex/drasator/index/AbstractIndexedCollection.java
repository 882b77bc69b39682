/*
 * Holds the comparator and the insert and delete logic shared by indexed collections. Both
 * variadic forms go through the updater from insert() or delete(), which pass the stock insert or
 * delete function from IndexUpdateFunctions to update().
 */
package com.selrobex.drasator.index;

import java.util.Comparator;

/**
 * <p>Base class for {@link com.selrobex.drasator.index.IndexedCollection} implementations.</p>
 *
 */
public abstract class AbstractIndexedCollection<T> implements IndexedCollection<T> {
    protected final Comparator<T> mComparator;

    protected AbstractIndexedCollection(Comparator<T> theComparator) {
        mComparator = theComparator;
    }

    @Override
    public final Comparator<T> comparator() {
        return mComparator;
    }

    @Override
    public final boolean insert(T... theValues) throws IndexException {
        // Change is found by comparing size before and after, so the call returns false when every
        // value was already present (insert) or already absent (delete).
        long aSize = size();
        insert().values(theValues).finish();
        return aSize != size();
    }

    @Override
    public final boolean delete(T... theValues) throws IndexException {
        long aSize = size();
        delete().values(theValues).finish();
        return aSize != size();
    }

    @Override
    public IndexUpdater<T> insert() {
        return update(IndexUpdateFunctions.<T>insert());
    }

    @Override
    public IndexUpdater<T> delete() {
        return update(IndexUpdateFunctions.<T>delete());
    }
}
