package com.selrobex.drasator.pack.replication.backoff;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.ClusterOptions;
import com.selrobex.drasator.pack.replication.SyncStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the cluster to lock strategy instance for the entire node.
 */
public class SyncWithJoinLockStrategyFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(SyncWithJoinLockStrategyFactory.class);
    /**
     * The active strategy for each node id.
     */
    private static Map<String, SyncWithJoinLockStrategyBase> mActiveStrategies = new HashMap<>();

    /**
     * Names of all the selectable strategies in the strategy enum.
     */
    static List<String> getAllStrategyNames() {
        // Skips index 0 on the assumption that NONE is declared first. Reordering the enum would
        // drop a different name.
        SyncWithJoinLockStrategyId[] aStratValues = SyncWithJoinLockStrategyId.values();
        List<String> aNames = new ArrayList<>();

        // start with 1 because of NONE
        for (int i = 1; i < aStratValues.length; i++) {
            aNames.add(aStratValues[i].name());
        }
        return aNames;
    }

    /**
     * Later setNewStrategy calls for any node build fresh instances with empty sync history.
     * Instances already handed out stay with their holders.
     */
    public static synchronized void forceReset() {
        // force all strategies to reset
        mActiveStrategies = new HashMap<>();
    }

    /**
     * Null when no strategy has been set for the node since startup or the last forceReset.
     */
    public static synchronized SyncWithJoinLockStrategyBase getCurrentStrategy(String theNodeId) {
        return mActiveStrategies.get(theNodeId);
    }

    /**
     * Return the strategy with the name of the requested id.  If theForceRefresh is false, and the  strategy has not
     * changed, return the existing strategy.  If the strategy does not exist, create it.
     */
    public static synchronized SyncWithJoinLockStrategyBase setNewStrategy(Options theOptions, String theNodeId, SyncStrategy theSyncStrategy, Cluster theCluster, String theStrategyName, boolean theForceRefresh) {
        // Names must match a constant exactly, case included. A null name makes valueOf throw
        // NullPointerException, which the catch below does not handle.
        try {
            // an unknown name throws IllegalArgumentException
            SyncWithJoinLockStrategyId aRequestedId = SyncWithJoinLockStrategyId.valueOf(theStrategyName);

            SyncWithJoinLockStrategyBase aJoinLockStrategy = mActiveStrategies.get(theNodeId);
            // Reusing keeps the node's sync-time history. A different id or a forced refresh
            // replaces the instance and starts the history empty.
            if (aJoinLockStrategy != null &&  aJoinLockStrategy.getJoinStrategyId() == aRequestedId && !theForceRefresh) {
                // right requested strategy
                aJoinLockStrategy.updateBase(theSyncStrategy, theCluster);

            } else {
                // strategy does not exist or has to be replaced
                switch (aRequestedId) {
                    case NEVER_JOIN_UNDER_LOCK:
                        aJoinLockStrategy = new SyncWithSyncWithJoinLockStrategyNeverLock(aRequestedId, theNodeId, theSyncStrategy, theCluster);
                        break;
                    case ALWAYS_JOIN_UNDER_LOCK:
                        aJoinLockStrategy = new SyncWithJoinLockStrategyAlwaysLock(aRequestedId, theNodeId, theSyncStrategy, theCluster);
                        break;
                    case UNDER_LOCK_AFTER_N:
                        aJoinLockStrategy = new SyncWithSyncWithJoinLockStrategyLockAfterN(aRequestedId, theNodeId, theSyncStrategy, theCluster, theOptions.get(ClusterOptions.JOIN_RETRY_COUNT));
                        break;
                    case DELAY_JOIN_LOCK:
                        // START is the activate threshold and END the final threshold of the delay
                        // calculation.
                        DelayJoinStrategy aDelayJoinStrategy = new DelayJoinStrategySimple(theOptions.get(ClusterOptions.JOIN_LOCK_THRESHOLD_START), theOptions.get(ClusterOptions.JOIN_LOCK_THRESHOLD_END));
                        aJoinLockStrategy = new SyncWithSyncWithJoinLockStrategyDelayUnlock(aRequestedId, theNodeId, theSyncStrategy, theCluster, aDelayJoinStrategy);
                        break;
                    default:
                        // NONE is accepted by valueOf but has no case, so it fails here.
                        throw new DrasatorException(String.format("%s is not a valid strategy", aRequestedId.name()));

                }
                mActiveStrategies.put(theNodeId, aJoinLockStrategy);
                LOGGER.info("{} Using the Join with lock strategy {}", theNodeId, aJoinLockStrategy.getJoinStrategyId().name());
            }
            return aJoinLockStrategy;

        } catch (IllegalArgumentException aBadName){
            // The listed names leave out NONE, which is rejected above anyway.
            String aGoodValues = String.join(", ", getAllStrategyNames());
            throw new DrasatorException(String.format("%s is not a valid strategy name.  Must be one of %s", theStrategyName, aGoodValues));
        }
    }
}
