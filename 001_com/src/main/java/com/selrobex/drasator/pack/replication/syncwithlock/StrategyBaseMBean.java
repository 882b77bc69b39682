package com.selrobex.drasator.pack.replication.syncwithlock;

/**
 * Base MBean that all join strategies must implement
 */
public interface StrategyBaseMBean {
    /**
     * reset the sync times
     */
    void reset();
}
