/*
 * Forwards every write to the wrapped DataOutput and also records which data ids have been marked;
 * containsData reports whether markData was called for an id. The set of ids is guarded by this
 * object's lock.
 */
package com.selrobex.tx.api.logging.impl;

import com.selrobex.common.io.ForwardingDataOutput;
import com.selrobex.tx.api.logging.io.LogDataOutput;
import com.google.common.collect.Sets;

import java.io.DataOutput;
import java.util.Set;

/**
 * <p>A decorator around an OutputStream that augments the underlying behavior to include mark/reset logic</p>
 *
 */
public final class DefaultLogDataOutput extends ForwardingDataOutput implements LogDataOutput {


    private final Set<Long> mData = Sets.newHashSet();

    public DefaultLogDataOutput(DataOutput theOutput){
        super(theOutput);
    }

    @Override
    public synchronized boolean containsData(long theId) {
        return mData.contains(theId);
    }

    @Override
    public synchronized void markData(long theId) {
        mData.add(theId);
    }
}
