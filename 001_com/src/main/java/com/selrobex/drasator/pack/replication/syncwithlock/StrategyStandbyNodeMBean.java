/*
 * Exposes the standby strategy's sync interval, last sync time and sync count to management tools.
 */
package com.selrobex.drasator.pack.replication.syncwithlock;

public interface StrategyStandbyNodeMBean extends  StrategyBaseMBean {
    long getMinSyncTimeMS();

    void setMinSyncTimeMS(long theMinSyncTimeMS);

    long getLastTimeSync();

    void setLastTimeSync(long theLastTimeSync);

    long getSyncCount();
}
