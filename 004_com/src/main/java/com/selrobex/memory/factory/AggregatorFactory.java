/*
 * Creates Aggregator collections sized by one or two estimated key counts.
 */
package com.selrobex.memory.factory;

import com.selrobex.memory.structure.Aggregator;
import com.selrobex.memory.util.Utilities;

public interface AggregatorFactory extends CollectionFactory<Aggregator> {

    Aggregator create(CollectionFactory<Aggregator> theFactory, int theEstimatedKeysCount, int theSKEstimatedKeysCount);

    /**
     * With only one count, passes a null factory and Utilities.DUMMY_INDEX as the second estimate.
     */
    default Aggregator create(int theEstimatedKeysCount) {
        return create(null, theEstimatedKeysCount, Utilities.DUMMY_INDEX);
    }

    /**
     * Same as the three-argument create, but with a null factory.
     */
    default Aggregator create(int theEstimatedKeysCount, int theSKEstimatedKeysCount) {
        return create(null, theEstimatedKeysCount, theSKEstimatedKeysCount);
    }

}
