/*
 * Groups one factory per collection kind behind a single Disposable: plain and general sortable
 * arrays, long sortable arrays of one to four longs plus an optimized long variant, hash tables
 * and sets, aggregators, and long queues and deques. Callers get every factory from one object.
 */
package com.selrobex.memory.factory;

import com.selrobex.common.base.Disposable;

public interface CollectionFactoryContext extends Disposable {

    ArrayFactory arrayFactory();

    SortableArrayFactory sortableArrayFactory();

    LongSortableArrayFactory longSortableArrayFactory();

    DoubleLongSortableArrayFactory doubleLongSortableArrayFactory();

    TripleLongSortableArrayFactory tripleLongSortableArrayFactory();

    QuadLongSortableArrayFactory quadLongSortableArrayFactory();

    LongOptimizedSortableArrayFactory longOptimizedSortableArrayFactory();

    HashTableFactory hashTableFactory();

    HashSetFactory hashSetFactory();

    LongHashSetFactory longHashSetFactory();

    AggregatorFactory aggregatorFactory();

    LongQueueFactory  longQueueFactory();

    LongDequeueFactory longDequeueFactory();

}
