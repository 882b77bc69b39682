/*
 * Orders records of three longs: the arguments ending in 0 form one record and those ending in 1
 * form the other.
 */
package com.selrobex.memory.structure.sort;

public interface TripleLongComparator {
    int compare(final long theFirstValue0, final long theSecondValue0, final long theThirdValue0,
                final long theFirstValue1, final long theSecondValue1, final long theThirdValue1);
}
