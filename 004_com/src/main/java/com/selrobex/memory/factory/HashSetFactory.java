/*
 * Creates HashSet collections sized by an estimated key count.
 */
package com.selrobex.memory.factory;

import com.selrobex.memory.structure.HashSet;

public interface HashSetFactory extends CollectionFactory<HashSet> {

    HashSet create(CollectionFactory<HashSet> theFactory, int theEstimatedKeysCount);

    /**
     * Passes a null factory, unlike the inherited create(), which passes this.
     */
    default HashSet create(int theEstimatedKeysCount) {
        return create(null, theEstimatedKeysCount);
    }

}
