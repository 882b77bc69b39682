/*
 * Process-wide sync flags that can be changed at runtime through JMX. The three volatile statics
 * in the nested class hold the only state. The MXBean default getters and setters and the static
 * accessors all read or write those same fields, so a change made over JMX is seen at once by code
 * calling the static methods. registerJMX can be called repeatedly, since a second registration is
 * ignored.
 */
package com.selrobex.drasator.pack.replication;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MXBean;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

@MXBean
public interface ClusterSyncFlags {

    class ClusterSyncFlagsInstance implements ClusterSyncFlags {
        /**
         * Volatile lets a write from a JMX thread be seen by every reader without locking. All
         * three flags start false.
         */
        static volatile boolean FORCE_FULL_SYNCS = false;
        static volatile boolean FORCE_LOCKED_SYNC = false;
        static volatile boolean LOG_LOCK_ACQUISITION_TRACES = false;
    }

    static void registerJMX() {
        final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        try {
            // The object name is fixed, so any call after the first raises
            // InstanceAlreadyExistsException, and the catch below makes repeated calls do nothing.
            mBeanServer.registerMBean(new ClusterSyncFlagsInstance(), new ObjectName("cluster-options:type=ClusterSyncFlags"));
        }
        catch (InstanceAlreadyExistsException ignored) {
            // don't need to re-register
        }
        catch (MBeanRegistrationException | MalformedObjectNameException | NotCompliantMBeanException theE) {
            // Any other registration failure is rethrown unchecked, so registerJMX declares no
            // checked exceptions.
            throw new RuntimeException(theE);
        }
    }

    default boolean isForceFullSyncs() {
        return ClusterSyncFlagsInstance.FORCE_FULL_SYNCS;
    }

    default boolean isForceLockedSync() {
        return ClusterSyncFlagsInstance.FORCE_LOCKED_SYNC;
    }

    default boolean isLogLockAcquisitionTraces() {
        return ClusterSyncFlagsInstance.LOG_LOCK_ACQUISITION_TRACES;
    }

    default void setForceFullSyncs(boolean value) {
        ClusterSyncFlagsInstance.FORCE_FULL_SYNCS = value;
    }

    default void setForceLockedSync(boolean theValue) {
        ClusterSyncFlagsInstance.FORCE_LOCKED_SYNC = theValue;
    }

    default void setLogLockAcquisitionTraces(boolean theValue) {
        ClusterSyncFlagsInstance.LOG_LOCK_ACQUISITION_TRACES = theValue;
    }

    static boolean forceFullSyncs() {
        return ClusterSyncFlagsInstance.FORCE_FULL_SYNCS;
    }

    static boolean forcedLockedSyncs() {
        return ClusterSyncFlagsInstance.FORCE_LOCKED_SYNC;
    }

    static boolean logLockAcquisitionTraces() {
        return ClusterSyncFlagsInstance.LOG_LOCK_ACQUISITION_TRACES;
    }

    /**
     * This is the inverse of FORCE_LOCKED_SYNC: unlocked syncs are allowed until an operator sets
     * that flag.
     */
    static boolean allowUnlockedSyncs() {
        return !ClusterSyncFlags.forcedLockedSyncs();
    }
}
