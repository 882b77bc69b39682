package com.selrobex.memory.structure.impl.array.sorted.multiple.context;

/**
 * Mutable holder for a long
 */
public interface LongContext {
    /**
     * Single mutable long. Subinterfaces add further values on top.
     */
    long longValue();
    void setLongValue(long theLongValue);
}
