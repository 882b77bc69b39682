package com.selrobex.drasator.pack.replication.syncwithlock;

/**
 * Sync but never lock the join lock or block a write from occurring.  All syncing is done in parallel
 * with writes to data.
 */
public interface StrategyNeverLockMBean extends StrategyBaseMBean {
}
