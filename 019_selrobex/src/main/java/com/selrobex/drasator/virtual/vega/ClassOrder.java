package com.selrobex.drasator.virtual.vega;

/**
 * An interface for classes in an ordering by {@link Enum}.
 *
 */
public interface ClassOrder {
    /**
     * Returns the order of the class
     *
     * @return the class order which can be used to determine if the class is before/after the current value
     */
    Enum order();

    /**
     * Returns the ordinal of c minus this ordinal, so it is positive when c is ordered later.
     * Ordinals 1 and 3 give 2.
     */
    default int compareOrder(ClassOrder c) {
        return (c.order().ordinal()) - order().ordinal();
    }
}
