/*
 * Holds the string key of the hint that selects a union strategy.
 */
package com.selrobex.drasator.virtual.vega;

public class VegaHints {
    public static final String UNION_STRATEGY = "vg.union.strategy";
}
