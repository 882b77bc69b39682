/*
 * Adds to the hash-table context a key reader and cached full and partition hash codes for a key.
 */
package com.selrobex.memory.structure.impl.hashtable.context;

import com.selrobex.common.io.ByteReader;

public interface ConventionalHashTableContext extends HashTableContext {

    ByteReader getKeyReader();

    int getCachedHashCode();

    int getCachedPartitionHashCode();

    void setPartitionHashCode(int thePartitionHashCode);

    void setCachedHashCode(int theHashCode);

    void setKeyReader(ByteReader theKeyReader);
}
