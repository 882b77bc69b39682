package com.selrobex.drasator.virtual.vega;

/**
 * Format of a query explanation.
 */
public enum ExplainFormat {
    /**
     * Show the translated native query
     */
    NATIVE_QUERY,

    /**
     * Show the relational algebra expressions
     */
    REL_QUERY,
}
