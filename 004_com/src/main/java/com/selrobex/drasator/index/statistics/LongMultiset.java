/*
 * Multiset of long keys with long counts that can be persisted, read by key, iterated as pairs and
 * sized.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.procedures.LongLongProcedure;
import com.selrobex.common.io.Persistable;

public interface LongMultiset extends Persistable {

    void add(long theKey, long theCount);

    long count(long theKey);

    long[] elements();

    int size();

    void forEach(LongLongProcedure theProcedure);

    int sizeInBytes();
}
