/*
 * Names each sync-with-join-lock strategy the manager can select and report.
 */
package com.selrobex.drasator.pack.replication.syncwithlock;

public enum StrategyId {
    NONE,
    UNDER_LOCK_AFTER_N,
    ALWAYS_JOIN_UNDER_LOCK,
    NEVER_JOIN_UNDER_LOCK,
    DELAY_JOIN_LOCK,
    TEST,
    STANDBY_NODE,
}
