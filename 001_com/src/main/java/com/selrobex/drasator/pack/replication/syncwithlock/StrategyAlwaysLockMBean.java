package com.selrobex.drasator.pack.replication.syncwithlock;

/**
 * The MBean interface for the Strategy Always Lock join strategy
 */
public interface StrategyAlwaysLockMBean extends StrategyBaseMBean {
}
