package com.selrobex.drasator.virtual.vega;

/**
 * Selects what an explain prints: native query, relational plan, or both.
 */
public enum ExplainFormat {
    NATIVE_QUERY,
    REL_QUERY,
    REL_AND_NATIVE
}
