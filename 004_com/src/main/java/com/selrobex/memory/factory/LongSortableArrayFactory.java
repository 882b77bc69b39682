/*
 * Marks the CollectionFactory that produces LongSortableArray instances and adds nothing else.
 */
package com.selrobex.memory.factory;

import com.selrobex.memory.structure.sort.LongSortableArray;

public interface LongSortableArrayFactory extends CollectionFactory<LongSortableArray>  {
}
