/*
 * Join strategy identifiers; StrategyManager maps every value except NONE.
 */
package com.selrobex.drasator.pack.replication.syncwithlock;

public enum StrategyId {
    NONE,
    UNDER_LOCK_AFTER_N,
    ALWAYS_JOIN_UNDER_LOCK,
    NEVER_JOIN_UNDER_LOCK,
    DELAY_JOIN_LOCK
}
