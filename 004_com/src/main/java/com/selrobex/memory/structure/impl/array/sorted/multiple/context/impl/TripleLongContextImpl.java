/*
 * Adds the third long, stored in mLongValue3 and exposed as longValue2, on top of the two values
 * inherited from DoubleLongContextImpl.
 */
package com.selrobex.memory.structure.impl.array.sorted.multiple.context.impl;

import com.selrobex.memory.structure.impl.array.sorted.multiple.context.TripleLongContext;

public class TripleLongContextImpl extends DoubleLongContextImpl implements TripleLongContext {
    private long mLongValue3;

    @Override
    public long longValue2() {
        return mLongValue3;
    }

    @Override
    public void setLongValue2(long theLongValue3) {
        this.mLongValue3 = theLongValue3;
    }
}
