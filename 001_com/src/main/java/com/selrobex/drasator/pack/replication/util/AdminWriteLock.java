package com.selrobex.drasator.pack.replication.util;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.ClusterMember;
import com.selrobex.drasator.pack.replication.ClusterOptions;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for obtaining and releasing the cluster database's admin lock.
 * <br>
 * Creating a new admin write lock obtains it, waiting up to the configured
 * {@link ClusterOptions#LOCK_TIMEOUTS} for {@link LockType#WRITE}. Nothing is locked when running inside a
 * replication operation.
 * <br>
 * throws DrasatorException When the lock could not be obtained
 */
public class AdminWriteLock implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(PackUtils.class);
    private final ClusterMember myNode;
    private final String mId;
    private final boolean isCoordinator;

    /**
     * Acquires the lock before returning, so use it in try-with-resources. If this constructor
     * throws, close is never called and nothing is left held.
     */
    public AdminWriteLock(ClusterMember myMembership, String theId) throws DrasatorException {
        myNode = myMembership;
        mId = theId;
        // Captured once so that close releases only what this constructor took, even if the
        // thread's subject changes in between.
        isCoordinator = !PackUtils.isReplication();

        if (isCoordinator) {
            long aWriteTimeout = myNode.getOwningCluster()
                .getClusterConfig()
                .get(ClusterOptions.LOCK_TIMEOUTS)
                .get(LockType.WRITE)
                .getMillis();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("{} obtaining admin write lock, waiting up to {} {}", mId, aWriteTimeout, TimeUnit.MILLISECONDS);
            }
            // The timeout exception thrown below is caught by this same handler and becomes the
            // cause of the wrapped exception.
            try {
                DistributedLock aInterProcessLock = myNode.getOwningCluster().getDatabase().adminLock();
                if (!aInterProcessLock.tryLock(aWriteTimeout, TimeUnit.MILLISECONDS)) {
                    throw new DrasatorException("Node " + mId + " cannot acquire admin write lock due to timeout, possibly a node is joining the cluster");
                }
                LOGGER.debug("{} obtained admin write lock", mId);
            }
            catch (Exception e) {
                throw new DrasatorException("Node " + mId + " cannot acquire admin write lock", e);
            }
        }

    }

    public boolean isCoordinator() {
        return isCoordinator;
    }

    /**
     * Release failures are logged, not thrown, so closing never fails the guarded work.
     */
    @Override
    public void close() {
        if (isCoordinator) {
            LOGGER.debug("{} releasing admin write lock", mId);
            try {
                myNode.getOwningCluster().getDatabase().adminLock().unlock();
            }
            catch (Exception e) {
                LOGGER.error("Could not release the admin write lock", e);
            }
        }
    }
}
