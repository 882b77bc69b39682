/*
 * Creates LongHashSet collections sized by an estimated range.
 */
package com.selrobex.memory.factory;

import com.selrobex.memory.structure.LongHashSet;

public interface LongHashSetFactory extends CollectionFactory<LongHashSet> {

    LongHashSet create(CollectionFactory<LongHashSet> theFactory, int theEstimatedRange);

    /**
     * Passes a null factory, unlike the inherited create(), which passes this.
     */
    default LongHashSet create(int theEstimatedRange) {
        return create(null, theEstimatedRange);
    }

}
