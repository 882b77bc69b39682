package com.selrobex.drasator.index;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;

import java.io.IOException;
import java.util.Comparator;

/**
 * <p>Base implementation for all indexed collections.  Responsible for sorting changes to be applied
 * before outputting to the index.</p>
 */
public abstract class AbstractIndexedCollection<T> implements IndexedCollection<T> {

    /**
     * The comparator for the elements of this collection
     */
    protected final Comparator<T> mComparator;

    /**
     * Create a new {@link AbstractIndexedCollection} using the specified comparator to sort
     * entries.
     */
    protected AbstractIndexedCollection(final Comparator<T> theComparator) {
        mComparator = theComparator;

        // Paired with markReleased in close().
        Disposables.markCreated(this);
    }

    @Override
    public final Comparator<T> comparator() {
        return mComparator;
    }


    @Override
    public IndexUpdater<T> insert() throws IOException {
        return update(IndexUpdateOptions.insert());
    }

    @Override
    public IndexUpdater<T> delete() throws IOException {
        return update(IndexUpdateOptions.delete());
    }

    @Override
    public IndexUpdater<T> update(final Options theOptions) throws IOException {


        // The sorter is wrapped last, making it the outermost layer. Values are therefore sorted
        // before they reach the monitor and the base updater.
        IndexUpdater<T> aUpdater = sortedUpdater(theOptions);

        ProgressMonitor aMonitor = theOptions.get(IndexUpdateOptions.MONITOR);

        if (aMonitor != null) {
            aUpdater = IndexUpdaters.monitoring(aUpdater, aMonitor);
        }

        // If the incoming values should be sorted, wrap the updater so it sorts them before writing.
        if (theOptions.is(IndexUpdateOptions.SORT)) {
            aUpdater = IndexUpdaters.sorting(aUpdater, sorter(theOptions));
        }

        return aUpdater;
    }

    @Override
    public void close() throws IndexException {
        Disposables.markReleased(this);
    }

    /**
     * Receives elements that are already in comparator order when SORT is set.
     */
    protected abstract IndexUpdater<T> sortedUpdater(Options theOptions) throws IOException;
}
