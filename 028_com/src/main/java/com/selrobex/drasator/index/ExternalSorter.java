package com.selrobex.drasator.index;

import com.selrobex.common.collect.SkippingIterator;

import java.util.Iterator;

/**
 * An {@link Indexer} which sorts incoming objects and returns results.
 *
 */
public interface ExternalSorter<T> extends Indexer<T, Void>, AutoCloseable {

    Iterator<T> sort() throws IndexException;
    
    /**
     * Like sort, but the result iterator can skip ahead.
     */
    SkippingIterator<T> skippableSort() throws IndexException;
    
    void close() throws IndexException;

}
