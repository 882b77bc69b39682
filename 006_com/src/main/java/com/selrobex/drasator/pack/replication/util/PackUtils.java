package com.selrobex.drasator.pack.replication.util;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.Pack;
import com.selrobex.drasator.security.DrasatorSecurityUtils;
import com.google.common.base.Throwables;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * <p>Common utilities for {@link com.selrobex.drasator.pack.replication.Pack} instances</p>
 *
 */
public final class PackUtils {

    /**
     * The logger is named after Pack, so output appears under Pack's category rather than
     * PackUtils.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Pack.class);

    private PackUtils() {
        // Static helpers only. Creating an instance through reflection throws.
        throw new AssertionError();
    }

    /**
     * Given the {@link com.selrobex.drasator.pack.replication.Pack#isEnabled enabled} status of the {@code pack}, and
     * whether the current node {@link #isCoordinator(Pack) is the coordinator}, assert
     * that the Pack can be updated.  If the pack is not enabled, this returns false.  If the current node is the
     * coordinator, this returns true.  Otherwise, the caller is checked to see if it's the current coordinator of the
     * cluster - if so, this function returns false and the update proceeds. If it's not the coordinator, this
     * shouldn't be committed and a {@link com.selrobex.drasator.DrasatorException} is raised.
     *
     * @param thePack
     * @throws com.selrobex.drasator.DrasatorException
     */
    public static boolean assertCanPerform(final Pack thePack) throws DrasatorException {
        // A disabled pack returns false before any cluster state is read. Such calls never throw,
        // even on a non-coordinator.
        if (!thePack.isEnabled()) {
            return false;
        }

        if (!isCoordinator(thePack)) {
            // A null username makes the comparison below throw. That exception is then wrapped as
            // a DrasatorException.
            final String aAuthenticateUser = DrasatorSecurityUtils.getAuthenticatedUsername();
            try {
                // The caller passes if its username, or any String principal of the current Shiro
                // subject, equals the coordinator's id. Returning false means this node applies
                // the change without driving the cluster update itself.
                if (aAuthenticateUser.equals(thePack.getClusterState().getCoordinator().id())
                    || SecurityUtils.getSubject().getPrincipals().byType(String.class).contains(thePack.getClusterState().getCoordinator().id())) {
                    return false;
                }
            } catch (Exception e) {
                // DrasatorExceptions pass through unchanged, and anything else is wrapped once.
                Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                throw new DrasatorException(e);
            }

            // Reached only on a non-coordinator when the caller is not the coordinator.
            throw new DrasatorException("Nodes in Drasator Pack cannot be updated directly by users: " + aAuthenticateUser);
        } else {
            return true;
        }
    }

    /**
     * Utility function for determining whether the current node is the pack coordinator
     */
    public static boolean isCoordinator(final Pack thePack) throws DrasatorException {
        try {
            // The node asks the cluster state whether its own participant id is the coordinator's.
            return thePack.getClusterState().isCoordinator(thePack.getClusterState().getParticipantID());
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * Obtain the admin lock for DB metadata.
     */
    public static boolean acquireAdminWriteLock(final Pack thePack, final String theObtainer) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("{} obtaining admin write lock, waiting up to {} {}", theObtainer, thePack.getWriteLockTimeout(), TimeUnit.MILLISECONDS);
        }
        try {
            InterProcessLock aInterProcessLock = thePack.getClusterState().adminLock();
            // The timeout is in milliseconds. Returns true only when the lock was taken, so
            // callers must release it only then. Timeouts and errors are logged, not thrown, and
            // both yield false.
            if (aInterProcessLock.acquire(thePack.getWriteLockTimeout(), TimeUnit.MILLISECONDS)) {
                LOGGER.debug("{} obtained admin write lock", theObtainer);
                return true;
            } else {
                LOGGER.debug("Could not obtain admin write lock, likely held by another action such as node entrance");
            }
        } catch (Exception e) {
            LOGGER.error("There was an error obtaining the admin write lock", e);
        }
        return false;
    }
}
