/*
 * Marks the CollectionFactory that produces LongOptimizedSortableArray instances and adds nothing
 * else.
 */
package com.selrobex.memory.factory;

import com.selrobex.memory.structure.sort.LongOptimizedSortableArray;

public interface LongOptimizedSortableArrayFactory extends CollectionFactory<LongOptimizedSortableArray> {

}
