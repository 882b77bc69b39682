/*
 * Marks the CollectionFactory that produces SortableArray instances and adds nothing else.
 */
package com.selrobex.memory.factory;

import com.selrobex.memory.structure.sort.SortableArray;

public interface SortableArrayFactory extends CollectionFactory<SortableArray> {

}
