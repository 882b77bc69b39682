/*
 * Creates LongQueue collections.
 */
package com.selrobex.memory.factory;

import com.selrobex.memory.structure.LongQueue;

public interface LongQueueFactory extends CollectionFactory<LongQueue> {

    @Override
    LongQueue create(CollectionFactory<LongQueue> theFactory);

    /**
     * Overrides the inherited default so the no-argument create passes null instead of this
     * factory.
     */
    @Override
    default LongQueue create() {
        return create(null);
    }

}
