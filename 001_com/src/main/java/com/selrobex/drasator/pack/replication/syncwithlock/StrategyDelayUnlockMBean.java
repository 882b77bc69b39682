package com.selrobex.drasator.pack.replication.syncwithlock;

/**
 * This strategy uses {mDelayUnlockStrategy} to calculate how long to delay unlocking and doing a full sync
 * instead of holding the join lock (stopping additional writes to data) during an entire sync.  The goal is to
 * only lock so long as the sync takes acceptably long to run and then start allowing writes in and letting the
 * sync run in parallel.
 */
public interface StrategyDelayUnlockMBean extends StrategyBaseMBean {
}
