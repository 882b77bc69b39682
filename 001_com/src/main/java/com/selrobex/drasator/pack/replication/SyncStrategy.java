/*
 * Contract for a cluster sync strategy: needsSync tests a Cluster, synchronize acts on it, and
 * metrics reports. SyncChooser picks one ClusterMember, and in SyncStrategies only round-robin
 * supports resetPosition.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.impl.SystemSyncMetrics;

public interface SyncStrategy {

    void synchronize(final Cluster theCluster) throws DrasatorException, InterruptedException;

    boolean needsSync(final Cluster theCluster) throws DrasatorException, InterruptedException;

    SystemSyncMetrics metrics();

    interface SyncChooser {

        void resetPosition(int toValue) throws Exception;

        ClusterMember chooseNode(Cluster theCluster) throws DrasatorException;
    }

    enum SyncAction {
        INIT,
        SYNC_FULL,
        SYNC,
        DROP,
        NOOP
    }
}
