/*
 * Describes one aggregation: a comparator and key uniqueness are required, while by default there
 * is no functor, the value position is -1 and input is not already aggregated.
 */
package com.selrobex.memory.structure.impl.aggregator;

import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.impl.aggregator.functor.Functor;

public interface AggregationStrategy {

    default Functor getFunctor() {
        return null;
    }

    default int getValuePosition() {
        return -1;
    }

    Comparator getComparator();

    boolean isKeyUnique();

    default boolean isInputAggregated() {
        return false;
    }

}
