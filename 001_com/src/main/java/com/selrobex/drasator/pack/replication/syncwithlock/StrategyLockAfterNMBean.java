/*
 * JMX view adding lock threshold get and set to the base strategy view.
 */
package com.selrobex.drasator.pack.replication.syncwithlock;

public interface StrategyLockAfterNMBean extends StrategyBaseMBean {
    void setLockThreshold(final int theValue);
    int getLockThreshold();
}
