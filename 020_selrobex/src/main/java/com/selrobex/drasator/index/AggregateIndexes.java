/*
 * Three named modes, with the whole enum deprecated since 12.0.
 */
package com.selrobex.drasator.index;

@Deprecated(since = "12.0")
public enum AggregateIndexes {
     @Deprecated(since = "12.0")
     On,
     @Deprecated(since = "12.0")
     Context,
    /**
     * Off has no deprecation tag of its own, only the enum's.
     */
    Off;

}
