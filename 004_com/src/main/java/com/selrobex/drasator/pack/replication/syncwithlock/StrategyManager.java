/*
 * Keeps one set of strategy objects per node id and selects which one is current for join
 * synchronization. The per-node map lives in a static registry, so a later manager for the same
 * node id reuses the same instances, along with their counters and sync history. The constructor
 * picks the strategy named by the JOIN_STRATEGY_NAME option and registers the manager and each
 * strategy as platform MBeans. setCurrentStrategyName lets JMX switch strategies at runtime.
 * updateStrategy passes the sync strategy and cluster to the current strategy and returns it for
 * the lock, synchronizeCheck and unlock sequence.
 */
package com.selrobex.drasator.pack.replication.syncwithlock;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.ClusterOptions;
import com.selrobex.drasator.pack.replication.SyncStrategy;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StrategyManager implements StrategyManagerMBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(StrategyManager.class);
    private static final String mJMXNameSpace = "com.drasator.cluster";
    /**
     * Keyed by node id and shared by every manager in the class loader.
     */
    private static Map<String, Map<StrategyId, StrategyBase>> mActiveStrategies = new HashMap<>();
    private StrategyBase mCurrentStrategy;
    private final Options mClusterOptions;
    private final String mNodeId;
    private final String mBeanName;
    private final Map<StrategyId, StrategyBase> mStrategyMap;

    public StrategyManager(
            final Options theOptions,
            final String theNodeId
    ) {
        mClusterOptions = theOptions;
        mNodeId = theNodeId;
        // Colons are replaced because an unquoted ObjectName value may not contain them; node
        // host:9000 gives SyncWithJoinLockRegistry_host_9000.
        mBeanName = String.format("SyncWithJoinLockRegistry_%s", mNodeId).replace(":", "_");
        // Reuse keeps each strategy's state, including the LockAfterN counter and sync times,
        // across managers for the same node.
        if (mActiveStrategies.containsKey(theNodeId)){
            LOGGER.debug("{} re-using the map object", theNodeId);
            mStrategyMap = mActiveStrategies.get(theNodeId);
        } else {
            LOGGER.debug("{} creating a new map object", theNodeId);
            mStrategyMap = new HashMap<>();
            mStrategyMap.put(StrategyId.NEVER_JOIN_UNDER_LOCK, new StrategyNeverLock(StrategyId.NEVER_JOIN_UNDER_LOCK, mNodeId));
            mStrategyMap.put(StrategyId.ALWAYS_JOIN_UNDER_LOCK, new StrategyAlwaysLock(StrategyId.ALWAYS_JOIN_UNDER_LOCK, mNodeId));
            // JOIN_RETRY_COUNT becomes the number of synchronizeCheck calls that defer the sync
            // before joining under the lock.
            mStrategyMap.put(StrategyId.UNDER_LOCK_AFTER_N,
                             new StrategyLockAfterN(StrategyId.UNDER_LOCK_AFTER_N, mNodeId,
                                                    (int) mClusterOptions.get(ClusterOptions.JOIN_RETRY_COUNT)
                             ));
            // The start and end thresholds configure the calculator that turns recorded sync times
            // into a delay.
            final DelayJoinUnlockTimeCalculator aDelayJoinUnlockTimeCalculator = new DelayJoinUnlockTimeCalculatorSimple(
                    (int) mClusterOptions.get(ClusterOptions.JOIN_LOCK_THRESHOLD_START),
                    (int) mClusterOptions.get(ClusterOptions.JOIN_LOCK_THRESHOLD_END)
            );
            mStrategyMap.put(StrategyId.DELAY_JOIN_LOCK,
                             new StrategyDelayUnlock(StrategyId.DELAY_JOIN_LOCK, mNodeId, aDelayJoinUnlockTimeCalculator)
            );
            mActiveStrategies.put(theNodeId, mStrategyMap);
        }

        // valueOf throws IllegalArgumentException for an unknown name and setCurrentStrategy
        // throws it for NONE, so construction fails in both cases before any JMX registration.
        StrategyId aRequestedId = StrategyId.valueOf(mClusterOptions.get(ClusterOptions.JOIN_STRATEGY_NAME));
        setCurrentStrategy(aRequestedId, false);

        LOGGER.debug("Setting up JMX for StrategyManager");
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        try {
            // If this name is already registered, for example by an earlier manager for the same
            // node, the catch below logs a warning and the strategy MBeans in the loop are skipped
            // as well.
            mBeanServer.registerMBean(this, new ObjectName(String.format("%s:type=%s",
                                                                         mJMXNameSpace,
                                                                         mBeanName
                                      )));
            for (final StrategyId aStrategyId : mStrategyMap.keySet()){
                final StrategyBase aStrategy = mStrategyMap.get(aStrategyId);
                // DELAY_JOIN_LOCK on node host:9000 is registered as
                // com.drasator.cluster:type=DELAY_JOIN_LOCK_host_9000.
                final String aJMXName = String.format("%s_%s", aStrategy.getName(), mNodeId.replace(":", "_"));
                final ObjectName aStrategyObjectName = new ObjectName(String.format("%s:type=%s", mJMXNameSpace, aJMXName));
                mBeanServer.registerMBean(aStrategy, aStrategyObjectName);
            }
        } catch (InstanceAlreadyExistsException iaee) {
            LOGGER.warn(String.format("%s is already registered.  This will not be available via JMX", mBeanName));
        } catch (MBeanRegistrationException | MalformedObjectNameException | NotCompliantMBeanException theE) {
            LOGGER.error("There was an error setting up JMX", theE);
            // Other registration errors abort construction as an unchecked exception.
            throw new RuntimeException(theE);
        }
    }

    @Override
    public List<String> getAllStrategyNames() {
        final List<String> aNames = new ArrayList<>();
        // The order follows HashMap iteration and is not fixed.
        for (final StrategyId aStrategyId : mStrategyMap.keySet()){
            aNames.add(aStrategyId.name());
        }
        return aNames;
    }

    @Override
    public StrategyBaseMBean getCurrentStrategy() {
        return mCurrentStrategy;
    }

    @Override
    public String getCurrentStrategyName() {
        if (mCurrentStrategy == null) {
            return null;
        }
        return mCurrentStrategy.getName();
    }

    @Override
    public void setCurrentStrategyName(final String theStrategyName) throws MBeanException {
        try {
            final StrategyId aRequestedId = StrategyId.valueOf(theStrategyName);
            // Without force, naming the strategy that is already current changes nothing, not even
            // a reset.
            setCurrentStrategy(aRequestedId, false);
        } catch (IllegalArgumentException aBadName){
            final String aGoodValues = String.join(", ", getAllStrategyNames());
            throw new MBeanException( new DrasatorException(
                    String.format("%s is not a valid strategy name.  Must be one of %s", theStrategyName, aGoodValues)));
        }
    }

    public void setCurrentStrategy(
            final StrategyId aRequestedId,
            final boolean theForceRefresh
    ){
        // A switch or a forced refresh resets the chosen strategy, which clears its sync history
        // in StrategyBase.reset and, for StrategyLockAfterN, its retry counter.
        if (mCurrentStrategy == null || mCurrentStrategy.getJoinStrategyId() != aRequestedId || theForceRefresh) {
            // A null entry, for NONE, is rejected before it can become the current strategy.
            final StrategyBase aStrategy = mStrategyMap.get(aRequestedId);
            if (aStrategy == null) {
                throw new IllegalArgumentException(String.format("No strategy for %s", aRequestedId));
            }
            mCurrentStrategy = aStrategy;
            mCurrentStrategy.reset();
            registerCurrent();
        }
    }

    private synchronized void registerCurrent() {
        final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        try {
            // This one fixed name is shared by all managers in the JVM, so it shows the strategy
            // most recently selected by any node.
            final ObjectName aObjectName = new ObjectName(String.format("%s:type=SyncWithJoinLockStrategy", mJMXNameSpace));
            if (mBeanServer.isRegistered(aObjectName)) {
                mBeanServer.unregisterMBean(aObjectName);
            }
            mBeanServer.registerMBean(mCurrentStrategy, aObjectName);
        } catch (final MalformedObjectNameException |
                InstanceAlreadyExistsException |
                MBeanRegistrationException |
                InstanceNotFoundException |
                NotCompliantMBeanException theEx
        ) {
            // Failures here are only logged; the in-memory current strategy has already changed.
            LOGGER.error("Failed to update JMX with the new strategy MBean", theEx);
        }
    }

    public synchronized  StrategyBase updateStrategy(
            SyncStrategy theSyncStrategy,
            Cluster theCluster
    ) {
        // could check to see if the strategy has changed
        // if it doesn't, there's no reset
        mCurrentStrategy.updateBase(theSyncStrategy, theCluster);
        // The caller drives the returned object through lock, synchronizeCheck and unlock; a later
        // switch does not replace a strategy that was already returned.
        return mCurrentStrategy;
    }
}
