package com.selrobex.drasator.virtual.vega;

/**
 * An interface that can assign an order to instances
 * for usage in class hierarchies
 *
 */
public interface ClassOrder {

    int order();

    /**
     * A class with a larger order should be sorted first.
     * @param c another object to be ordered
     * @return positive value if this object has a smaller order, 0 if equal order, negative value if this object has a larger order
     */
    default int compareOrder(ClassOrder c){
        // Orders are compared by subtraction, so their difference must fit in an int. Example:
        // orders 3 and 5 give 2, which sorts the 5 first.
        return c.order() - order();
    }
}
