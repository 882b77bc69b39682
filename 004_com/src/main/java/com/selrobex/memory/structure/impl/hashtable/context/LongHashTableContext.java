/*
 * Extends the hash-table context with one cached long value.
 */
package com.selrobex.memory.structure.impl.hashtable.context;

public interface LongHashTableContext extends HashTableContext {
    long getLongValue();

    void setLongValue(long theCachedLongValue);
}
