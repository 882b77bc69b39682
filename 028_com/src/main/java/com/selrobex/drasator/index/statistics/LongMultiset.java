package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.procedures.LongLongProcedure;
import com.selrobex.common.io.Persistable;

/**
 * A multiset which contains long primitive values with integral counters.
 */
public interface LongMultiset extends Persistable {

    void add(long theElement, long theCount);

    void increment(long theElement);

    long count(long theElement);

    long[] elements();

    int size();

    void forEach(LongLongProcedure theProcedure);

    /**
     * The serialized footprint, added to the fixed 16 bytes in
     * LeanCharacteristicSet.valueSizeInBytes.
     */
    int sizeInBytes();

    void clear();
}
