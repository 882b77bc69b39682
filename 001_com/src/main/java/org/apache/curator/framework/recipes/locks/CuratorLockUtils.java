package org.apache.curator.framework.recipes.locks;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;

/**
 * Small class to get access to certain Curator internals.
 */
public class CuratorLockUtils {
    /**
     * Declared in Curator's own package so it can reach package-private lock internals.
     */
    private CuratorLockUtils() {}

    /**
     * Create a new {@link LockInternals} instance with child nodes prefixed with the given name
     *
     * @param framework the client
     * @param driver lock driver
     * @param path the path for the new nodes
     * @param lockName lock node name
     * @param maxLeases max number of leases
     * @return the new LockInternals instance
     */
    public static LockInternals newLockInternals(CuratorFramework framework, LockInternalsDriver driver, String path, String lockName, int maxLeases) {
        return new LockInternals(framework, driver, path, lockName, maxLeases);
    }

    public static void releaseLock(String lockPath, LockInternals internals) throws Exception {
        internals.releaseLock(lockPath);
    }

    /**
     * The argument order differs from LockInternals.attemptLock, which takes the node data last.
     */
    public static String attemptLock(LockInternals internals, byte[] lockNodeBytes, long waitTime, TimeUnit unit) throws Exception {
        return internals.attemptLock(waitTime, unit, lockNodeBytes);
    }

    /**
     * Throws when ourIndex is negative, meaning our sequence node is no longer among the children.
     */
    public static void validateOurIndex(String sequenceNodeName, int ourIndex) throws KeeperException {
        StandardLockInternalsDriver.validateOurIndex(sequenceNodeName, ourIndex);
    }
}
