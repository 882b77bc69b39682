/*
 * Adds a fourth mutable long, read by longValue3, to the triple holder.
 */
package com.selrobex.memory.structure.impl.array.sorted.multiple.context;

/**
 * Holder for four longs
 */
public interface QuadLongContext extends TripleLongContext {
    long longValue3();
    void setLongValue3(long theLongValue);
}
