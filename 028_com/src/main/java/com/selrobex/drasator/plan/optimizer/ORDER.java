package com.selrobex.drasator.plan.optimizer;

/**
 * A plan node can only be ordered with respect to a single variable. This
 * enumeration describes the three possible orderings with respect to a variable.
 *
 */
enum ORDER implements Comparable<ORDER> {

    /**
     * The result of this operation is ordered after the last variable.
     */
    AFTER,

    /**
     * The result of this operation is ordered the same as the last variable.
     */
    SAME,

    /**
     * This operation breaks order (either because no order exists or if it is changed in
     * the midst of this operation).
     */
    UNKNOWN
}
