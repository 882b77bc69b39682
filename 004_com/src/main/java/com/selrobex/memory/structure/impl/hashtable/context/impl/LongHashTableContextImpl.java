package com.selrobex.memory.structure.impl.hashtable.context.impl;

import com.selrobex.memory.structure.impl.hashtable.context.LongHashTableContext;

/**
 * <p>The implementation of the context for Long hash table.</p>
 *
 */
public final class LongHashTableContextImpl extends BaseHashTableContext implements LongHashTableContext {

    /**
     * The inherited reset does not clear this value. It stays from the previous operation until
     * setLongValue is called.
     */
    private long mLongValue;

    /**
     * {@inheritDoc}
     */
    public long getLongValue() {
        return mLongValue;
    }

    /**
     * {@inheritDoc}
     */
    public void setLongValue(final long theLongValue) {
        mLongValue = theLongValue;
    }

}
