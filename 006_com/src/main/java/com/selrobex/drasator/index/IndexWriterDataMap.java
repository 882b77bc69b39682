package com.selrobex.drasator.index;

/**
 * 
 * An interface that describes the contents of an index data set
 * 
 */
public interface IndexWriterDataMap {

    /**
     * Returns true if a clear operation is required.
     */
    boolean isCleared();

    /**
     * Return the data to either add-to or delete-from the index
     * 
     * @param theOrder the index order
     */
    Iterable<IndexWriterData> getData(IndexOrder theOrder);

    /**
     * Return the net number of changes.
     */
    long getNetChanges();

    /**
     * Return the total number of changes.
     */
    long getTotalChanges();
}
