/*
 * Keeps one long in a plain unsynchronized field, which the Double, Triple and Quad context
 * classes inherit as their first value.
 */
package com.selrobex.memory.structure.impl.array.sorted.multiple.context.impl;

import com.selrobex.memory.structure.impl.array.sorted.multiple.context.LongContext;

public class LongContextImpl implements LongContext {
    private long mLongValue;

    @Override
    public long longValue() {
        return mLongValue;
    }

    @Override
    public void setLongValue(long theLongValue) {
        this.mLongValue = theLongValue;
    }
}
