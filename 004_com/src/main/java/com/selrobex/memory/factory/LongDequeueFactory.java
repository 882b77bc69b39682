/*
 * Creates LongDeque collections.
 */
package com.selrobex.memory.factory;

import com.selrobex.memory.structure.LongDeque;

public interface LongDequeueFactory extends CollectionFactory<LongDeque> {

    @Override
    LongDeque create(CollectionFactory<LongDeque> theFactory);

    /**
     * Overrides the inherited default so the no-argument create passes null instead of this
     * factory.
     */
    @Override
    default LongDeque create() {
        return create(null);
    }

}
