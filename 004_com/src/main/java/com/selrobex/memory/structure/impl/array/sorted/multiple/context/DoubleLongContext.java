package com.selrobex.memory.structure.impl.array.sorted.multiple.context;

/**
 * Holder for two different long values
 */
public interface DoubleLongContext extends LongContext {
    /**
     * Second long. The first comes from LongContext.longValue.
     */
    long longValue1();
    void setLongValue1(long theLongValue);

}
