/*
 * Creates HashTable collections sized by an estimated key count.
 */
package com.selrobex.memory.factory;

import com.selrobex.memory.structure.HashTable;

public interface HashTableFactory extends CollectionFactory<HashTable> {

    HashTable create(CollectionFactory<HashTable> theFactory, int theEstimatedKeysCount);

    /**
     * Passes a null factory, unlike the inherited no-argument create(), which passes this.
     */
    default HashTable create(int theEstimatedKeysCount) {
        return create(null, theEstimatedKeysCount);
    }

}
