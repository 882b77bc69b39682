package com.drasator.starrocks.index;

import com.selrobex.mvcc.api.Txn;

/**
 * A native index whose elements carry counts (binary, unary or context counts): it counts the
 * occurrences of an element as of a transaction and is vacuumed in steps.
 *
 * @param <T> the elements of the index
 */
public interface NativeCountIndex<T> extends NativeIndex<T> {

    /**
     * @return the count of the element as of the transaction's begin timestamp, 0 if it is absent
     */
    long count(T theElement, Txn theTxn);

    /**
     * @return a vacuumer that removes the index's obsolete versions step by step
     */
    DirectCountVacuumer openVacuum();
}
