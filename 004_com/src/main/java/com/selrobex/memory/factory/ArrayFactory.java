/*
 * Marks the CollectionFactory that produces Array instances and adds no methods.
 */
package com.selrobex.memory.factory;

import com.selrobex.memory.structure.Array;

public interface ArrayFactory extends CollectionFactory<Array> {



}
