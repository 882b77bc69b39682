/*
 * Holds the per-operation state for a partitioned hash table whose keys are read as bytes. It
 * keeps a key reader and two cached hash values, on top of the partition, partition id and
 * overflow block kept by the base context. reset clears the key reader and then the base's
 * partition and overflow block. It leaves both cached hash codes and the partition id untouched,
 * so callers must set those again for each operation.
 */
package com.selrobex.memory.structure.impl.hashtable.context.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;

/**
 * <p>Implementation of the conventional partitioned hash table context.</p>
 *
 */
public final class ConventionalHashTableContextImpl extends BaseHashTableContext implements ConventionalHashTableContext {

    private ByteReader mKeyReader;

    private int mCachedHashCode;

    private int mCachedPartitionHashCode;

    /**
     * {@inheritDoc}
     */
    public ByteReader getKeyReader() {
        return mKeyReader;
    }

    /**
     * {@inheritDoc}
     */
    public int getCachedHashCode() {
        return mCachedHashCode;
    }

    /**
     * {@inheritDoc}
     */
    public int getCachedPartitionHashCode() {
        return mCachedPartitionHashCode;
    }

    /**
     * {@inheritDoc}
     */
    public void setPartitionHashCode(final int thePartitionHashCode) {
        mCachedPartitionHashCode = thePartitionHashCode;
    }

    /**
     * {@inheritDoc}
     */
    public void setCachedHashCode(final int theCachedHashCode) {
        mCachedHashCode = theCachedHashCode;
    }

    /**
     * {@inheritDoc}
     */
    public void setKeyReader(final ByteReader theKeyReader) {
        mKeyReader = theKeyReader;
    }

    @Override
    public void reset() {
        // The key reader is cleared before the base state, so a reset context no longer refers to
        // the previous key's reader.
        setKeyReader(null);
        super.reset();
    }

}
