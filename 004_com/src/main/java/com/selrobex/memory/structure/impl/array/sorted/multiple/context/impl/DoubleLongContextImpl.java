/*
 * Stores the second long in its own field mLongValue2 behind longValue1, while the first stays in
 * the inherited LongContextImpl field.
 */
package com.selrobex.memory.structure.impl.array.sorted.multiple.context.impl;

import com.selrobex.memory.structure.impl.array.sorted.multiple.context.DoubleLongContext;

public class DoubleLongContextImpl extends LongContextImpl implements DoubleLongContext {
    private long mLongValue2;

    @Override
    public long longValue1() {
        return mLongValue2;
    }

    @Override
    public void setLongValue1(long theLongValue2) {
        this.mLongValue2 = theLongValue2;
    }
}
