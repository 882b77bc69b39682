/*
 * Adds the fourth long, stored in mLongValue4 and exposed as longValue3, on top of the three
 * values inherited from TripleLongContextImpl.
 */
package com.selrobex.memory.structure.impl.array.sorted.multiple.context.impl;

import com.selrobex.memory.structure.impl.array.sorted.multiple.context.QuadLongContext;

public class QuadLongContextImpl extends TripleLongContextImpl implements QuadLongContext {
    private long mLongValue4;

    @Override
    public long longValue3() {
        return mLongValue4;
    }

    @Override
    public void setLongValue3(long theLongValue4) {
        this.mLongValue4 = theLongValue4;
    }
}
