/*
 * Contract for testing equality between two stored hash-table elements, or between a key read from
 * a ByteReader and a stored element. It also covers uniqueness modes and lifecycle hooks, where
 * init, close and reset do nothing by default.
 */
package com.selrobex.memory.structure.impl.hashtable.comparator;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;

public interface HashComparator extends Disposable {

    boolean equal(long theLeftAddress, long theRightAddress);

    boolean equal(ByteReader theByteReader, long theAddress);

    HashTableTapeElementInput getActualInput();

    default void init() {

    }

    default void close() {

    }

    default void reset() {

    }

    void setUniquenessMode(boolean theKeyUniqueness);

    void setRightUniquenessMode(boolean theKeyUniqueness);
    
    boolean getUniquenessMode();
}
