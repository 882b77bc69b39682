/*
 * Marks the CollectionFactory that produces TripleLongSortableArray instances and adds nothing
 * else.
 */
package com.selrobex.memory.factory;

import com.selrobex.memory.structure.sort.TripleLongSortableArray;

public interface TripleLongSortableArrayFactory extends CollectionFactory<TripleLongSortableArray> {
}
