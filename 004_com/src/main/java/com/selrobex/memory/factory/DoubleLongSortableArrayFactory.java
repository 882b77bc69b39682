/*
 * Marks the CollectionFactory that produces DoubleLongSortableArray instances and adds nothing
 * else.
 */
package com.selrobex.memory.factory;

import com.selrobex.memory.structure.sort.DoubleLongSortableArray;

public interface DoubleLongSortableArrayFactory extends CollectionFactory<DoubleLongSortableArray> {
}
