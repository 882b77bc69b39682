/*
 * Marks the CollectionFactory that produces QuadLongSortableArray instances and adds nothing else.
 */
package com.selrobex.memory.factory;

import com.selrobex.memory.structure.sort.QuadLongSortableArray;

public interface QuadLongSortableArrayFactory extends CollectionFactory<QuadLongSortableArray> {
}
