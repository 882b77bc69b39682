package com.selrobex.memory.structure.impl.array.sorted.multiple.context;

/**
 * Mutable holder for three longs
 */
public interface TripleLongContext extends DoubleLongContext {
    /**
     * Third long. The first two come from DoubleLongContext and LongContext.
     */
    long longValue2();
    void setLongValue2(long theLongValue);
}
