/*
 * Builds one instance of each selectable sync strategy, keyed by its StrategyId, and registers the
 * manager and each strategy as JMX MBeans under the com.drasator.cluster domain. One strategy is
 * current at a time; switching it, by JMX name or directly, resets it and re-registers it under
 * the fixed SyncWithJoinLockStrategy object name so JMX clients see the active one. Callers then
 * go through updateStrategy, enforceLicense and getCurrentStrategyBase, which all act on that
 * current strategy, and close unregisters the names that jmxRegister recorded.
 */
package com.selrobex.drasator.pack.replication.syncwithlock;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.ClusterOptions;
import com.selrobex.drasator.pack.replication.SyncStrategy;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.common.primitives.Ints;

import java.io.File;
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

import org.apache.curator.retry.RetryNTimes;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StrategyManager implements StrategyManagerMBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(StrategyManager.class);
    private static final String mJMXNameSpace = "com.drasator.cluster";
    /**
     * Holds only names that jmxRegister registered successfully, so close unregisters only those;
     * a name already registered elsewhere is never added.
     */
    private final List<ObjectName> mRegisteredObjects = new ArrayList<>();

    private StrategyBase mCurrentStrategy;
    private final Options mClusterOptions;
    private final String mNodeId;
    private final String mBeanName;
    private final Map<StrategyId, StrategyBase> mStrategyMap;
    private final MBeanServer mBeanServer;
    private final DrasatorLicense mLicense;
    /**
     * True only when built through the three-argument constructor; enforceLicense uses it to skip
     * the license check when no license was given.
     */
    private boolean mTestEnv = false;
    private final File mHome;
    private final Kernel mKernel;

    public StrategyManager(final StrategyId theInitialStrategyId,
                           final Options theOptions,
                           final String theNodeId) {
        // Passes no kernel and no license, so the standby strategy gets a null home and license
        // checks are skipped once mTestEnv is set.
        this(theInitialStrategyId,
             theOptions,
             theNodeId,
             null,
             null);
        mTestEnv = true;
    }

    public StrategyManager(final StrategyId theInitialStrategyId,
                           final Options theOptions,
                           final String theNodeId,
                           final Kernel theKernel,
                           final DrasatorLicense theLicense ) {

        mKernel = theKernel;
        if (mKernel != null) {
            mHome = theKernel.getHome();
        } else {
            mHome = null;
        }
        mClusterOptions = theOptions;
        mNodeId = theNodeId;
        // Colons are replaced because they are not allowed in an unquoted ObjectName value; node
        // id "host:2181" gives SyncWithJoinLockRegistry_host_2181.
        mBeanName = String.format("SyncWithJoinLockRegistry_%s", mNodeId).replace(":", "_");

        LOGGER.debug("Setting up JMX for StrategyManager");
        mBeanServer = ManagementFactory.getPlatformMBeanServer();

        mLicense = theLicense;

        // Ints.checkedCast throws IllegalArgumentException if an option does not fit in an int;
        // one RetryNTimes built from these is shared by each strategy that takes a retry policy.
        int aCuratorRetryCount = Ints.checkedCast(theOptions.get(ClusterOptions.NODE_JOIN_RETRY_COUNT));
        int aCuratorRetryDelayMs = Ints.checkedCast(theOptions.get(ClusterOptions.NODE_JOIN_RETRY_DELAY).getMillis());

        RetryNTimes aRetryPolicy = new RetryNTimes(aCuratorRetryCount, aCuratorRetryDelayMs);

        jmxRegister(mBeanName, this);

        mStrategyMap = new HashMap<>();

        addStrategy(new StrategyNeverLock(aRetryPolicy, StrategyId.NEVER_JOIN_UNDER_LOCK, mNodeId));
        addStrategy(new StrategyAlwaysLock(aRetryPolicy, StrategyId.ALWAYS_JOIN_UNDER_LOCK, mNodeId));
        // JOIN_RETRY_COUNT becomes the number of attempts that sync after the lock is released
        // before syncing under the lock.
        addStrategy(new StrategyLockAfterN(aRetryPolicy, StrategyId.UNDER_LOCK_AFTER_N, mNodeId, mClusterOptions.get(ClusterOptions.JOIN_RETRY_COUNT)));
        addStrategy(new StrategyStandbyNode(mNodeId, mClusterOptions.get(ClusterOptions.STANDBY_NODE_SYNC_INTERVAL).getMillis(), mHome));

        DelayJoinUnlockTimeCalculator aDelayJoinUnlockTimeCalculator =
                new DelayJoinUnlockTimeCalculatorSimple(mClusterOptions.get(ClusterOptions.JOIN_LOCK_THRESHOLD_START),
                                                        mClusterOptions.get(ClusterOptions.JOIN_LOCK_THRESHOLD_END));

        // The max sync history is twice the end threshold, so an end value of 5 passes 10.
        addStrategy(new StrategyDelayUnlock(aRetryPolicy,
                                            StrategyId.DELAY_JOIN_LOCK,
                                            mNodeId,
                                            mClusterOptions.get(ClusterOptions.JOIN_LOCK_THRESHOLD_END) * 2,
                                            aDelayJoinUnlockTimeCalculator));

        // The id must be one of the strategies added above, because the map lookup result is reset
        // directly; as nothing is current yet, the strategy is always installed and registered.
        setCurrentStrategy(theInitialStrategyId, false);
    }

    public String getNodeId() {
        return this.mNodeId;
    }

    private void jmxRegister(String theJmxName, Object theBean) {
        try {
            // Gives names such as com.drasator.cluster:type=SyncWithJoinLockRegistry_host_2181.
            ObjectName aStrategyObjectName = new ObjectName(String.format("%s:type=%s", mJMXNameSpace, theJmxName));

            mBeanServer.registerMBean(theBean, aStrategyObjectName);
            mRegisteredObjects.add(aStrategyObjectName);
        } catch(final InstanceAlreadyExistsException iaee) {
            LOGGER.warn(String.format("%s is already registered.  This will not be available via JMX", theJmxName));
        } catch(final MBeanRegistrationException | MalformedObjectNameException | NotCompliantMBeanException theE) {
            LOGGER.error("There was an error setting up JMX", theE);
            throw new RuntimeException(theE);
        }
    }

    public void addStrategy(StrategyBase theStrategy) {
        // Keyed by the strategy's own id, so a second strategy with the same id replaces the first
        // in the map.
        mStrategyMap.put(theStrategy.getJoinStrategyId(), theStrategy);

        // Each strategy's JMX name is its name plus the node id with colons replaced, keeping
        // nodes in one JVM apart.
        String aJMXName = String.format("%s_%s", theStrategy.getName(), mNodeId.replace(":", "_"));

        jmxRegister(aJMXName, theStrategy);
    }

    @Override
    public List<String> getAllStrategyNames() {
        List<String> aNames = new ArrayList<>();

        // Names come from HashMap keys, so their order is not fixed.
        for(final StrategyId aStrategyId: mStrategyMap.keySet()) {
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

    /**
     * Set the current strategy with the given name.  If the strategy changes, it is reset.
     *
     * @param theStrategyName The name of the strategy to load.  This should be the canonical name without spaces
     */
    @Override
    public void setCurrentStrategyName(String theStrategyName) throws MBeanException {
        try {
            // valueOf throws IllegalArgumentException for an unknown name; a known id with no
            // strategy in the map is turned into the same exception so both cases yield one
            // MBeanException listing the valid names.
            StrategyId aRequestedId = StrategyId.valueOf(theStrategyName);
            if (!mStrategyMap.containsKey(aRequestedId)) {
                throw new IllegalArgumentException(theStrategyName);
            }

            setCurrentStrategy(aRequestedId, false);
        } catch (IllegalArgumentException aBadName) {
            String aGoodValues = String.join(", ", getAllStrategyNames());

            throw new MBeanException(new DrasatorException(String.format("%s is not a valid strategy name.  Must be one of %s", theStrategyName, aGoodValues)));
        }
    }

    /**
     * Set the strategy manager's current strategy to a new type.  The new type might be the same.
     * @param aRequestedId  The id of the strategy to use.
     * @param theForceRefresh  If true, set the current and reregister even if it's not changing.
     */
    public synchronized void setCurrentStrategy(StrategyId aRequestedId, boolean theForceRefresh) {
        // The same id without force does nothing, so the running strategy keeps its state, such as
        // a retry counter, instead of being reset.
        if (mCurrentStrategy == null ||
            mCurrentStrategy.getJoinStrategyId() != aRequestedId ||
            theForceRefresh) {

            mCurrentStrategy = mStrategyMap.get(aRequestedId);
            mCurrentStrategy.reset();

            registerCurrent();
        }
    }

    private synchronized void registerCurrent() {
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

        try {
            ObjectName aObjectName = new ObjectName(String.format("%s:type=SyncWithJoinLockStrategy", mJMXNameSpace));
            // Unregistering first lets the fixed name be reused for the new strategy; any failure
            // is only logged, so JMX can keep showing the previous strategy.
            if (mBeanServer.isRegistered(aObjectName)) {
                mBeanServer.unregisterMBean(aObjectName);
            }

            mBeanServer.registerMBean(mCurrentStrategy, aObjectName);
        } catch(final MalformedObjectNameException | InstanceAlreadyExistsException | MBeanRegistrationException | InstanceNotFoundException | NotCompliantMBeanException theEx) {
            LOGGER.error("Failed to update JMX with the new strategy MBean", theEx);
        }
    }

    /**
     * Update the current strategy with the cluster options in the given {Cluster}.
     *
     * @return  The current StrategyBase.
     */
    public synchronized StrategyBase updateStrategy(SyncStrategy theSyncStrategy, final Cluster theCluster) {
        // The strategy copies what it needs from the cluster and sync strategy, and the same
        // object is returned for the caller to use.
        mCurrentStrategy.updateBase(theSyncStrategy, theCluster);
        return mCurrentStrategy;
    }

    /**
     * Check with the current strategy to see if the current license allows use of the current strategy.
     */
    public synchronized void enforceLicense(Cluster theCluster) {
        // The check is skipped only when both the license is missing and the test constructor was
        // used.
        if (mLicense == null && mTestEnv) {
            LOGGER.warn("The license is not being checked. This should only happen in tests");
            return;
        }

        // The strategy's license check runs as a super user subject named zkadmin built from the
        // kernel's security manager, wrapped so it is not logged out.
        Subject aSuperUser = ShiroUtils.createSuperUser(mKernel.getSecurityManager(), "zkadmin");
        ShiroUtils.executeAs(ShiroUtils.withoutLogout(aSuperUser), () -> {mCurrentStrategy.enforceLicense(theCluster, mLicense);});
    }

    public synchronized StrategyBase getCurrentStrategyBase() {
        return mCurrentStrategy;
    }

    public synchronized void close() {
        // A failure for one name is logged and the loop goes on, so the remaining names are still
        // unregistered.
        for(final ObjectName aName: mRegisteredObjects) {
            try {
                mBeanServer.unregisterMBean(aName);
            } catch (Exception aEx) {
                LOGGER.error("Failed to unregister {}", aName.toString(), aEx);
            }
        }
    }
}
