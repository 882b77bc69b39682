package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.collect.BufferList;
import com.selrobex.drasator.index.IndexCount;
import com.selrobex.drasator.index.IndexException;

/**
 * Receives values together with their conflict counts and updates them
 */

public interface ConflictCountUpdater<T extends IndexCount> extends IndexFlushable {

    /**
     * Receive a value to be updated
     */
    public void value(T t, ConflictCounterSet c) throws IndexException;

    /**
     * Receive multiple values to be updated
     */
    public void values(BufferList<T> values, BufferList<ConflictCounterSet> cs) throws IndexException;
}
